package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

/**
 * @Description: af-system 业务逻辑远程服务
 */
public interface RemoteLogicService {

    /**
     * 执行业务逻辑
     *
     * @param logicName 业务逻辑名称
     * @param params    参数（JSON 字符串）
     * @param source    调用来源，inner 表示系统内部调用
     * @return 执行结果
     */
    @PostMapping(value = "/logic/{logicName}", consumes = "application/json")
    R<Object> run(@PathVariable("logicName") String logicName, @RequestBody String params, @RequestHeader("from-source") String source);
}
