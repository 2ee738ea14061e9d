/*
 * Shared constants: message codes, the cluster property prefix, the pipeline handler name, and
 * framing limits for text messages.
 */
package xin.alum.aim.constant;

public interface AimConstant {

    String CODE_PING = "ping";//over
    String CODE_PONG = "pong";//over
    String CODE_BIND = "join";//30X
    String CODE_TIP = "tip";//over
    String CODE_ERROR = "error";//42X

    String PROJECT_NAME = "AIM";


    String CLUSTER_PROPERTIES_PREFIX = "aim.cluster";
    String CLUSTER_PROPERTIES_MODE = "mode";

    /**
     * This is the name of the socket handler in the pipeline; Sessions.offline looks the handler
     * up by it.
     */
    String PIPELINE_SOCKET = "socket";

    int DATA_HEADER_LENGTH = 8;
    /**
     * 文本消息协议分隔符
     */
    String TEXT_FRAME_Delimiters = "\n";

    /**
     * 文本消息最大长度
     */
    int TEXT_FRAME_MAX_LENGTH = 8 * 1024;


    int CHANNEL_MSG_COUNT = 30;


}
