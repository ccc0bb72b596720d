package com.af.v4.system.common.plugins.http;

import com.af.v4.system.common.plugins.http.core.response.StandardAsyncResponse;

import java.net.http.HttpResponse;
import java.util.Map;

/**
 * @Description: 异步 HTTP 请求工具
 */
public class RestAsyncTools {

    /**
     * 发送异步 POST 请求，响应内容交给成功处理函数，任何失败交给错误处理函数
     *
     * @param url      请求地址
     * @param body     请求体
     * @param headers  请求头，可为 null
     * @param response 响应处理
     */
    public static void post(String url, String body, Map<String, String> headers, StandardAsyncResponse response) {
        try {
            RestTools.CLIENT.sendAsync(RestTools.request(url, body, headers), HttpResponse.BodyHandlers.ofString())
                    .thenAccept(reply -> response.success().accept(reply.body()))
                    .exceptionally(e -> {
                        response.error().accept(e);
                        return null;
                    });
        } catch (RuntimeException e) {
            response.error().accept(e);
        }
    }
}
