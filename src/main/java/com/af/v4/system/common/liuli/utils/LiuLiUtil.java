/*
 * Keeps the cloud base URL in Redis, seeding a default on first read, and uses it to run a
 * non-blocking version check whose outcome is only logged. The config service calls getCloudUrl to
 * build its request path.
 */
package com.af.v4.system.common.liuli.utils;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.plugins.http.RestAsyncTools;
import com.af.v4.system.common.plugins.http.core.response.StandardAsyncResponse;
import com.af.v4.system.common.redis.RedisService;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LiuLiUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(LiuLiUtil.class);

    private static final String CLOUD_URL_KEY = "LiuLiConfigCache@CloudUrl";

    private static final String DEFAULT_CLOUD_URL = "http://config-cloud.example:31039";

    private static final String CHECK_V4_VERSION_PATH = "/liuli/logic/checkV4Version";

    private final RedisService redisService;

    public LiuLiUtil(RedisService redisService) {
        this.redisService = redisService;
    }

    /**
     * 检查版本
     */
    public void checkV4Version(String version) {
        String requestPath = getCloudUrl() + CHECK_V4_VERSION_PATH;
        // The post is asynchronous: the method returns immediately and the callbacks run when the
        // response or error arrives.
        RestAsyncTools.post(requestPath, new JSONObject()
                .put("version", version)
                .toString(), null, new StandardAsyncResponse(response -> {
            R<JSONObject> result = R.build(new JSONObject(response));
            // An update notice is logged only when the call succeeds and "hasUpdate" is true; an
            // unsuccessful result logs its message, and transport errors go to the error callback.
            if (result.isSuccess()) {
                if (result.getData().getBoolean("hasUpdate")) {
                    LOGGER.warn(result.getData().getString("msg"));
                }
            } else {
                LOGGER.warn("检查SystemV4版本失败:{}", result.getMsg());
            }
        }, e -> LOGGER.error("检查SystemV4版本失败:{}", e.getMessage())));
    }

    /**
     * 获取云端地址
     *
     * @return 云端地址
     */
    public String getCloudUrl() {
        JSONObject url = (JSONObject) redisService.get(CLOUD_URL_KEY);
        String cloudUrl;
        // The first read stores the default so later reads and other instances see one shared
        // value until updateCloudUrl replaces it.
        if (url == null) {
            cloudUrl = DEFAULT_CLOUD_URL;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cloudUrl", cloudUrl);
            redisService.set(CLOUD_URL_KEY, jsonObject);
        } else {
            cloudUrl = url.getString("cloudUrl");
        }
        return cloudUrl;
    }

    /**
     * 更新云端地址
     *
     * @param cloudUrl 云端地址
     */
    public void updateCloudUrl(String cloudUrl) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cloudUrl", cloudUrl);
        // The write is done under a Redis lock on the URL key; the default seeding in getCloudUrl
        // is not locked.
        redisService.lock(CLOUD_URL_KEY, () -> redisService.set(CLOUD_URL_KEY, jsonObject));
    }

}
