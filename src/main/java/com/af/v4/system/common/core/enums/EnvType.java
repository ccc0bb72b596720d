/*
 * Lists the runtime environments, each mapped to its lower-case profile name.
 */
package com.af.v4.system.common.core.enums;

/**
 * @Description: 运行环境
 */
public enum EnvType {
    DEV, TEST, PROD;

    /**
     * 获取环境值，如 "test"
     */
    public String getValue() {
        return name().toLowerCase();
    }
}
