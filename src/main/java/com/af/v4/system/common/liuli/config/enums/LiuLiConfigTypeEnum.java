/*
 * Maps the type names the cloud sends to config types, and rejects any unknown name with a
 * ServiceException carrying code 500.
 */
package com.af.v4.system.common.liuli.config.enums;

import com.af.v4.system.common.core.exception.ServiceException;

/**
 * @Description: LiuLi 配置类型
 */
public enum LiuLiConfigTypeEnum {
    JSON;

    /**
     * 由云端给出的类型名获取配置类型
     *
     * @param type 类型名
     * @return 配置类型
     */
    public static LiuLiConfigTypeEnum toType(String type) {
        for (LiuLiConfigTypeEnum value : values()) {
            // Matching ignores case, so "json" and "Json" both give JSON; a null type matches
            // nothing and falls through to the exception.
            if (value.name().equalsIgnoreCase(type)) {
                return value;
            }
        }
        throw new ServiceException("不支持的配置类型：" + type, 500);
    }
}
