/*
 * Reads the application name and the active environment from the Spring Environment.
 */
package com.af.v4.system.common.core.utils;

import com.af.v4.system.common.core.enums.EnvType;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * @Description: 应用信息
 */
@Component
public class ApplicationUtils {

    private final Environment environment;

    public ApplicationUtils(Environment environment) {
        this.environment = environment;
    }

    /**
     * 获取应用名称
     */
    public String getApplicationName() {
        return environment.getProperty("spring.application.name");
    }

    /**
     * 获取运行环境（激活的 profile）
     */
    public EnvType getEnvType() {
        // Only the first active profile counts, upper-cased so "test" gives TEST; with no active
        // profile the index throws, and a profile other than dev, test or prod makes valueOf
        // throw.
        return EnvType.valueOf(environment.getActiveProfiles()[0].toUpperCase());
    }
}
