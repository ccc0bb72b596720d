package com.af.v4.system.common.core.domain;

import org.json.JSONObject;

/**
 * @Description: 服务响应结果 {code, msg, data}
 */
public class R<T> {

    private int code;
    private String msg;
    private T data;

    /**
     * 从响应 JSON 构建结果
     *
     * @param json 响应内容
     * @return 响应结果
     */
    @SuppressWarnings("unchecked")
    public static <T> R<T> build(JSONObject json) {
        R<T> result = new R<>();
        result.code = json.getInt("code");
        result.msg = json.optString("msg", null);
        result.data = (T) json.opt("data");
        return result;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    /**
     * 是否成功
     */
    public boolean isSuccess() {
        return code == 200;
    }

    /**
     * 获取完整响应 JSON
     *
     * @return {code, msg, data}
     */
    public JSONObject parseResponseJson() {
        return new JSONObject().put("code", code).put("msg", msg).put("data", JSONObject.wrap(data));
    }

    @Override
    public String toString() {
        return parseResponseJson().toString();
    }
}
