/*
 * Sends JSON POST requests over one shared HTTP/1.1 client. The request method builds the request
 * sent both by the blocking post here and by the asynchronous post in RestAsyncTools.
 */
package com.af.v4.system.common.plugins.http;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.json.JSONObject;

/**
 * @Description: HTTP 请求工具
 */
public class RestTools {

    static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * 发送 POST 请求，网络错误以非受检异常抛出
     *
     * @param url    请求地址
     * @param params 请求参数（JSON 请求体）
     * @return 响应内容
     */
    public static String post(String url, JSONObject params) {
        // join blocks until the reply arrives and rethrows failures as an unchecked
        // CompletionException; the body is returned whatever the HTTP status is.
        return CLIENT.sendAsync(request(url, params.toString(), null), HttpResponse.BodyHandlers.ofString()).join().body();
    }

    static HttpRequest request(String url, String body, Map<String, String> headers) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        if (headers != null) {
            // Caller headers are added after Content-Type, and header() appends rather than
            // replaces, so a caller's Content-Type becomes a second value.
            headers.forEach(builder::header);
        }
        return builder.build();
    }
}
