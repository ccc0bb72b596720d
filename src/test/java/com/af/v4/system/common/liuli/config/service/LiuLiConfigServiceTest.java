/*
 * Integration tests for LiuLiConfigService against the cloud at liuli.cloud-url, Redis through
 * RedisService, and the af-system logic service called through Feign. Each test first sets
 * LiuLiUtil's cloud URL. It then calls get, addCache, addDatabase or removeCache and checks what
 * ends up in the Redis key that cacheKey builds, with keys checked under environment test.
 */
package com.af.v4.system.common.liuli.config.service;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.ApplicationUtils;
import com.af.v4.system.common.liuli.utils.LiuLiUtil;
import com.af.v4.system.common.redis.RedisService;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.env.MockEnvironment;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest
class LiuLiConfigServiceTest {

    private static final String NAMESPACE = "liuli-example";

    @Autowired
    private LiuLiConfigService configService;
    @Autowired
    private LiuLiUtil liuLiUtil;
    @Autowired
    private ApplicationUtils applicationUtils;
    @Autowired
    private RedisService redisService;
    @Autowired
    private DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory;
    @Value("${liuli.cloud-url}")
    private String cloudUrl;

    /**
     * The cloud URL is kept in Redis, so without this reset a value left by another test, such as
     * the unreachable one set in LiuLiUtilTest, would carry over.
     */
    @BeforeEach
    void pointAtCloudStandIn() {
        liuLiUtil.updateCloudUrl(cloudUrl);
    }

    /**
     * Mirrors the cache key layout the service is expected to use; for example, cacheKey("test",
     * "menu") gives LiuLiConfigCache@liuli-example_test_menu.
     */
    private static String cacheKey(String environment, String configName) {
        return "LiuLiConfigCache@" + NAMESPACE + "_" + environment + "_" + configName;
    }

    private Object redis(String environment, String configName) {
        return redisService.get(cacheKey(environment, configName));
    }

    @Test
    void getLoadsCloudConfigAndCachesIt() {
        // Clears any earlier cached copy, so get has to load the config and write it back to
        // Redis.
        configService.removeCache(NAMESPACE, "test", "menu");
        JSONObject menu = configService.get("menu");
        assertEquals("菜单", menu.getString("title"));
        // similar compares JSON content rather than identity, since the value read from Redis is a
        // separate object.
        assertTrue(menu.similar(redis("test", "menu")));
    }

    @Test
    void configNotFoundGivesNullOrCloudError() {
        // With throwing off, a missing config gives null; with it on, the ServiceException carries
        // code 404 and the config name in its message.
        assertNull(configService.get("missing", false));
        ServiceException e = assertThrows(ServiceException.class, () -> configService.get("missing", true));
        assertEquals(404, e.getCode());
        assertEquals("配置不存在：missing", e.getMessage());
        // 云端给出未知类型时，即使不要求抛出也会拒绝
        assertThrows(ServiceException.class, () -> configService.get("report", false));
    }

    @Test
    void devUsesNeitherRedisNorDatabase() {
        // The dev service is built by hand over a mock environment with the same application name,
        // so only the environment differs from the test context.
        MockEnvironment dev = new MockEnvironment().withProperty("spring.application.name", NAMESPACE);
        dev.setActiveProfiles("dev");
        LiuLiConfigService devService = new LiuLiConfigService(liuLiUtil, new ApplicationUtils(dev), redisService, dynamicFeignClientFactory);
        try {
            assertEquals("开发菜单", devService.get("menu").getString("title"));
            // Nothing may be cached for dev, and the af-system call through Feign checks that the
            // database returned no content for the dev config either.
            assertNull(redis("dev", "menu"));
            JSONObject params = new JSONObject().put("namespaceName", NAMESPACE).put("environment", "dev").put("configName", "menu");
            assertFalse(dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, "af-system")
                    .run("getLiuLiConfig", params.toString(), "inner").parseResponseJson().getJSONObject("data").has("content"));
        } finally {
            // Runs in finally, so this follow-up construction with the test context's
            // ApplicationUtils happens even when an assertion above fails.
            new LiuLiConfigService(liuLiUtil, applicationUtils, redisService, dynamicFeignClientFactory);
        }
    }

    @Test
    void getFindsConfigSavedToDatabaseAgainAfterRemoveCache() {
        // The nanoTime suffix gives a fresh config name on each run, so entries left in Redis or
        // the database by earlier runs cannot satisfy the assertions.
        String configName = "saved-" + System.nanoTime();
        JSONObject content = new JSONObject().put("title", "保存的配置");
        configService.addDatabase(NAMESPACE, "test", configName, content);
        assertTrue(content.similar(configService.get(configName, true)));
        // After removeCache clears Redis, the next get can only succeed by finding the config in
        // the database, and the final assertion checks that it was cached again.
        configService.removeCache(NAMESPACE, "test", configName);
        assertNull(redis("test", configName));
        assertTrue(content.similar(configService.get(configName, true)));
        assertTrue(content.similar(redis("test", configName)));
    }

    @Test
    void getReturnsCachedConfig() {
        // Fresh name per run, for the same reason as in the database test.
        String configName = "cached-" + System.nanoTime();
        JSONObject content = new JSONObject().put("title", "缓存的配置");
        configService.addCache(NAMESPACE, "test", configName, content);
        assertTrue(content.similar(configService.get(configName, true)));
        assertTrue(content.similar(redis("test", configName)));
        // 另一进程写入 Redis 的缓存，本地缓存中没有
        redisService.set(cacheKey("test", configName + "-redis"), content);
        assertTrue(content.similar(configService.get(configName + "-redis", true)));
    }
}
