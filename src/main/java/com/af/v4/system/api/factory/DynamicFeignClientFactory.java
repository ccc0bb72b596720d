package com.af.v4.system.api.factory;

import org.springframework.cloud.openfeign.FeignClientBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * @Description: 动态 Feign 客户端工厂
 */
@Component
public class DynamicFeignClientFactory<T> {

    private final FeignClientBuilder feignClientBuilder;

    public DynamicFeignClientFactory(ApplicationContext applicationContext) {
        this.feignClientBuilder = new FeignClientBuilder(applicationContext);
    }

    /**
     * 获取服务的 Feign 客户端，服务名由负载均衡解析
     *
     * @param type        客户端类型
     * @param serviceName 服务名称
     * @return 客户端
     */
    public T getFeignClient(Class<T> type, String serviceName) {
        return this.feignClientBuilder.forType(type, serviceName).build();
    }
}
