package xin.alum.aim.coder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.util.concurrent.PromiseCombiner;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

import org.springframework.scheduling.annotation.Async;
import org.springframework.util.StopWatch;

import xin.alum.aim.constant.AimAttr;
import xin.alum.aim.constant.AimConstant;
import xin.alum.aim.model.Aim;

/**
 * 通知编码
 */
abstract class BaseEncoder extends MessageToMessageEncoder<Aim.Packet> {

    protected InternalLogger logger = InternalLoggerFactory.getInstance(getClass());
    /**
     * The higher priority is polled first.
     */
    private final Comparator<Aim.Packet> comparator = (o1, o2) -> Integer.compare(o2.getPriority(), o1.getPriority());
    /**
     * 256 is only the initial capacity: the queue is unbounded and put() never blocks.
     */
    private final PriorityBlockingQueue<Aim.Packet> queue = new PriorityBlockingQueue<>(256, comparator);

    protected BaseEncoder() {
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Only packets go through the queue; any other message is encoded straight away.
        if (msg instanceof Aim.Packet p) {
            queue.put(p);
            send(ctx, promise);
        } else
            super.write(ctx, msg, promise);
    }

    /**
     * 异步写入数据,充分利用带宽
     *
     * @param ctx 连接上下文
     * @throws Exception 异常
     */
    @Async
    public void send(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
        int c_success = 0;
        StopWatch watch = new StopWatch();
        watch.start();
        // Drains until the queue is empty or the channel stops being writable; leftovers stay
        // queued until the next write calls send again. Each packet gets its own promise, and the
        // caller's promise completes once all of them have.
        PromiseCombiner combiner = new PromiseCombiner(ctx.executor());
        while (queue.iterator().hasNext()) {
            Aim.Packet p = queue.poll();
            ChannelPromise written = ctx.newPromise();
            combiner.add(written);
            super.write(ctx, p, written);
            c_success++;
            if (!ctx.channel().isWritable()) {
                break;
            }
        }
        combiner.finish(promise);
        watch.stop();
        // Warns only when more than 30 packets are still waiting after the drain.
        if (queue.size() > AimConstant.CHANNEL_MSG_COUNT) {
            logger.warn("{} 向用户【{}】写入【{}/{}】,用时【{}】", ctx.channel(), ctx.channel().attr(AimAttr.UID), c_success, queue.size(), watch.getTotalTimeMillis());
        }
    }

}
