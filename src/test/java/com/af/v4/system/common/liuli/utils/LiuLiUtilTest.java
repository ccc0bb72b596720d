/*
 * Tests LiuLiUtil's version check and the cloud URL it stores in Redis under
 * LiuLiConfigCache@CloudUrl. The version check reports through the log instead of returning a
 * value, so the test captures console output and waits on it with Awaitility.
 */
package com.af.v4.system.common.liuli.utils;

import com.af.v4.system.common.redis.RedisService;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class LiuLiUtilTest {

    private static final String CLOUD_URL_KEY = "LiuLiConfigCache@CloudUrl";

    /**
     * stubs/start 启动云端替身时给的最新版本
     */
    private static final String NEWEST_VERSION = "4.2.0";

    @Autowired
    private LiuLiUtil liuLiUtil;
    @Autowired
    private RedisService redisService;
    @Value("${liuli.cloud-url}")
    private String cloudUrl;

    @Test
    void checkV4VersionWarnsOnlyForOlderVersion(CapturedOutput output) {
        liuLiUtil.updateCloudUrl(cloudUrl);
        // The newest version is expected to log no warning, while an older one logs a warning that
        // names its version.
        liuLiUtil.checkV4Version(NEWEST_VERSION);
        liuLiUtil.checkV4Version("4.1.0");
        // Waits up to five seconds for the older version's warning to appear.
        await().atMost(Duration.ofSeconds(5)).until(() -> output.getOut().contains("当前版本 4.1.0"));
        // during requires the condition to hold for the whole second, so a late warning naming the
        // newest version would still fail the test.
        await().during(Duration.ofSeconds(1)).until(() -> !output.getOut().contains("当前版本 " + NEWEST_VERSION));
        // 请求失败只记入日志，不抛给调用方
        liuLiUtil.updateCloudUrl("http://127.0.0.1:1");
        liuLiUtil.checkV4Version("4.1.0");
        await().atMost(Duration.ofSeconds(5)).until(() -> output.getOut().contains("检查SystemV4版本失败"));
    }

    @Test
    void getCloudUrlStoresDefaultAndFollowsUpdate() {
        // Deleting the stored entry makes getCloudUrl fall back to its default and store it as a
        // JSON object with a cloudUrl field.
        redisService.delete(CLOUD_URL_KEY);
        String defaultUrl = liuLiUtil.getCloudUrl();
        assertEquals(defaultUrl, ((JSONObject) redisService.get(CLOUD_URL_KEY)).getString("cloudUrl"));
        // updateCloudUrl then replaces the stored value, which getCloudUrl returns from then on;
        // this leaves the URL set to liuli.cloud-url for later tests.
        liuLiUtil.updateCloudUrl(cloudUrl);
        assertEquals(cloudUrl, liuLiUtil.getCloudUrl());
    }
}
