package com.af.v4.system.common.plugins.http.core.response;

import java.util.function.Consumer;

/**
 * @Description: 异步响应处理：成功时得到响应内容，失败时得到异常
 */
public record StandardAsyncResponse(Consumer<String> success, Consumer<Throwable> error) {
}
