package xin.alum.aim.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

/**
 * 工具类：Spring上下文工具
 */
@Component
public class ApplicationContextUtil implements ApplicationContextAware {
  private static ApplicationContext Context;
  
  /**
   * 获取Bean
   * @param name 名称
   * @return 对象
   * @throws BeansException 获取bean发生异常
   */
  public static Object getBean(String name) throws BeansException {
    if (Context == null) { return null; }
    return Context.getAutowireCapableBeanFactory().getBean(name);
  }
  
  /**
   * 获取Bean
   * @param clazz 类型
   * @param <T> 类型
   * @return 对象
   * @throws BeansException 获取bean发生异常
   */
  public static <T> T getBean(Class<T> clazz) throws BeansException {
    if (Context == null) { return null; }
    return Context.getAutowireCapableBeanFactory().getBean(clazz);
  }
  
  /**
   * 获取上下文
   * @return 上下文
   */
  public static ApplicationContext getApplicationContext() {
    return Context;
  }
  
  @Override
  public void setApplicationContext(@NonNull final ApplicationContext context) throws BeansException {
    Context = context;
  }
}
