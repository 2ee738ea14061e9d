/*
 * Static accessors that fetch the AimReceive and AimConfig beans from the Spring context and throw
 * NullPointerException when a bean is absent.
 */
package xin.alum.aim;

import java.util.Objects;

import lombok.experimental.UtilityClass;

import xin.alum.aim.config.AimConfig;
import xin.alum.aim.handler.AimReceive;
import xin.alum.aim.util.ApplicationContextUtil;

@UtilityClass
public class AimUtil {

    public static AimReceive getReceive() {
        return Objects.requireNonNull(ApplicationContextUtil.getBean(AimReceive.class));
    }

    public static AimConfig getConfig() {
        return Objects.requireNonNull(ApplicationContextUtil.getBean(AimConfig.class));
    }
}
