package com.af.v4.system.common.liuli.config;

import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import org.json.JSONObject;

/**
 * @Description: LiuLi 配置解析器
 */
public interface ConfigParser {

    /**
     * 获取配置类型对应的解析器
     *
     * @param type 配置类型
     * @return 解析器
     */
    static ConfigParser build(LiuLiConfigTypeEnum type) {
        // JSON 配置的内容即配置本身，原样返回
        return content -> content;
    }

    /**
     * 解析配置内容
     *
     * @param content 云端给出的配置内容
     * @return 配置
     */
    JSONObject parse(JSONObject content);
}
