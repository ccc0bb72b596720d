/*
 * Resolves named configuration objects through a layered lookup that stops at the first layer with
 * content: an in-process LRU cache, then Redis, then the "af-system" remote logic service, then a
 * cloud HTTP endpoint. Content found in a later layer is written back to the earlier ones, so a
 * cloud result lands in Redis, the local cache and the remote store. In the DEV environment Redis
 * and the remote store are skipped, leaving the local cache and the cloud request. The environment
 * type lives in a static field set by the constructor and shared by all instances.
 */
package com.af.v4.system.common.liuli.config.service;

import cn.hutool.cache.Cache;
import cn.hutool.cache.CacheUtil;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.ApplicationUtils;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.utils.LiuLiUtil;
import com.af.v4.system.common.plugins.http.RestTools;
import com.af.v4.system.common.redis.RedisService;

import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * @Description: LiuLi 配置服务
 */
@Service
public class LiuLiConfigService {

    private static final String GET_CONFIG_PATH = "/liuli/logic/getConfigByClient";

    /**
     * Holds at most 100 entries, evicting the least recently used, and uses the same key strings
     * as Redis so removeCache can clear both layers with one key.
     */
    private static final Cache<String, JSONObject> LIULI_CONFIG_LOCAL_CACHE = CacheUtil.newLRUCache(100);

    private static final Logger LOGGER = LoggerFactory.getLogger(LiuLiConfigService.class);

    private final LiuLiUtil liuLiUtil;
    private final ApplicationUtils applicationUtils;
    private final RedisService redisService;
    private final DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory;
    /**
     * Static, so it is shared by every instance and overwritten on each construction; the cache
     * and DEV checks below all read it.
     */
    private static EnvType envType = null;

    public LiuLiConfigService(LiuLiUtil liuLiUtil, ApplicationUtils applicationUtils, RedisService redisService, DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory) {
        this.liuLiUtil = liuLiUtil;
        this.applicationUtils = applicationUtils;
        this.redisService = redisService;
        this.dynamicFeignClientFactory = dynamicFeignClientFactory;
        LiuLiConfigService.envType = applicationUtils.getEnvType();
    }

    /**
     * 获取配置信息
     *
     * @param configName 配置名称
     * @return 配置内容
     */
    public JSONObject get(String configName) {
        return this.get(configName, false);
    }

    /**
     * 获取配置信息
     *
     * @param configName                       配置名称
     * @param isThrowExceptionOnConfigNotFound 是否在找不到配置时抛出异常
     * @return 配置内容
     */
    public JSONObject get(String configName, Boolean isThrowExceptionOnConfigNotFound) {
        // Double-checked fill: the outer cache check avoids taking the Redis lock on a hit, and
        // the repeated check inside the lock lets a caller that waited while another filled the
        // cache return that result instead of repeating the remote and cloud requests; the lock
        // key is the cache key passed in by getConfigByCache.
        return this.getConfigByCache(configName, key -> this.redisService.lock(key, () ->
                this.getConfigByCache(configName, innerKey ->
                        this.getConfigByDatabase(configName, () ->
                                this.getConfigByRequest(configName, result -> {
                                    // With the flag off, a cloud failure is logged and get returns
                                    // null; with it on, the response's message and code become a
                                    // ServiceException.
                                    if (!isThrowExceptionOnConfigNotFound) {
                                        LOGGER.warn("获取配置失败，相关信息：" + result);
                                        return null;
                                    }
                                    throw new ServiceException(result.getMsg(), result.getCode());
                                })))));
    }

    /**
     * 从缓存获取配置信息
     *
     * @param configName    配置名称
     * @param notFoundFun 找不到配置时的处理函数
     * @return 配置内容
     */
    private JSONObject getConfigByCache(String configName, Function<String, JSONObject> notFoundFun) {
        String namespaceName = this.applicationUtils.getApplicationName();
        String configCacheKey = getConfigCacheKey(namespaceName, envType.getValue(), configName);
        JSONObject configContent = LIULI_CONFIG_LOCAL_CACHE.get(configCacheKey);
        // In DEV Redis is never read, so only the local cache can produce a hit.
        if (configContent == null && envType != EnvType.DEV) {
            configContent = (JSONObject) this.redisService.get(configCacheKey);
            if (configContent != null) {
                // Copies a Redis hit into the local cache so the next lookup for this key stays
                // in-process.
                LIULI_CONFIG_LOCAL_CACHE.put(configCacheKey, configContent);
            }
        }
        // The fallback receives the computed cache key, which get uses as its lock key.
        return configContent != null ? configContent : notFoundFun.apply(configCacheKey);
    }

    /**
     * 从数据库获取配置信息
     *
     * @param configName           配置名称
     * @param notFoundFun 找不到配置时的处理函数
     * @return 配置内容
     */
    private JSONObject getConfigByDatabase(String configName, Supplier<JSONObject> notFoundFun) {
        if (envType == EnvType.DEV) {
            return notFoundFun.get();
        }
        String namespaceName = this.applicationUtils.getApplicationName();
        String environment = this.applicationUtils.getEnvType().getValue();
        JSONObject params = new JSONObject();
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("configName", configName);
        try {
            RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, "af-system");
            R<Object> result = remoteLogicService.run("getLiuLiConfig", params.toString(), "inner");
            // A non-200 code, or a 200 response without "content", falls through to the cloud
            // supplier rather than returning null.
            if (result.getCode() != 200) {
                LOGGER.error("服务请求出错，状态码：{}，错误原因：{}", result.getCode(), result.getMsg());
            } else {
                JSONObject content = result.parseResponseJson().getJSONObject("data").optJSONObject("content");
                if (content != null) {
                    // Only the caches are refilled here; the content already came from the remote
                    // store, so it is not saved back.
                    this.addCache(namespaceName, environment, configName, content);
                    return content;
                }
            }
        } catch (Throwable e) {
            // Any failure, including obtaining the client or parsing the response, is logged and
            // the cloud fallback still runs.
            LOGGER.error("服务请求失败:" + e.getMessage());
        }
        return notFoundFun.get();
    }

    /**
     * 从云端请求配置信息
     *
     * @param configName      配置名称
     * @param notFoundFun   找不到配置时的处理函数
     * @return 配置内容
     */
    private JSONObject getConfigByRequest(String configName, Function<R<JSONObject>, JSONObject> notFoundFun) {
        // The tenant UUID comes from Redis under a fixed key and is sent as is, even when absent.
        String tenantUUID = (String) this.redisService.get("System@tenantUUID");
        String namespaceName = this.applicationUtils.getApplicationName();
        String environment = this.applicationUtils.getEnvType().getValue();
        JSONObject params = new JSONObject();
        params.put("tenantUUID", tenantUUID);
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("configName", configName);
        String requestPath = liuLiUtil.getCloudUrl() + LiuLiConfigService.GET_CONFIG_PATH;
        // Nothing here catches errors, so a failed post or an unparseable body propagates out of
        // get.
        String cloudConfig = RestTools.post(requestPath, params);
        R<JSONObject> result = R.build(new JSONObject(cloudConfig));
        if (result.getCode() == 200) {
            JSONObject data = result.getData();
            // The response's "type" selects the parser that turns the raw "content" into the
            // object that is cached and returned.
            LiuLiConfigTypeEnum type = LiuLiConfigTypeEnum.toType(data.getString("type"));
            JSONObject content = ConfigParser.build(type).parse(data.getJSONObject("content"));
            this.addCache(namespaceName, environment, configName, content);
            // Saving to the remote store lets later cache misses, including those in other
            // processes, stop at the database layer instead of calling the cloud.
            this.addDatabase(namespaceName, environment, configName, content);
            return content;
        }
        // Only non-200 responses reach the handler, which receives the whole response.
        return notFoundFun.apply(result);
    }

    /**
     * 添加缓存
     *
     * @param namespaceName 命名空间名称
     * @param environment   环境
     * @param configName    配置名称
     * @param content       缓存内容
     */
    public void addCache(String namespaceName, String environment, String configName, JSONObject content) {
        String configCacheKey = getConfigCacheKey(namespaceName, environment, configName);
        // Outside DEV both Redis and the local cache are written; in DEV only the local cache is.
        if (envType != EnvType.DEV) {
            this.redisService.set(configCacheKey, content);
        }
        LIULI_CONFIG_LOCAL_CACHE.put(configCacheKey, content);
    }

    /**
     * 保存配置到数据库
     *
     * @param namespaceName 命名空间名称
     * @param environment   环境
     * @param configName    配置名称
     * @param content       配置内容
     */
    public void addDatabase(String namespaceName, String environment, String configName, JSONObject content) {
        // DEV has no remote store, matching the skip in getConfigByDatabase.
        if (envType == EnvType.DEV) {
            return;
        }
        JSONObject params = new JSONObject();
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("configName", configName);
        params.put("configContent", content);
        try {
            RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, "af-system");
            // The response is ignored and failures are only logged, so callers cannot tell whether
            // the save succeeded.
            remoteLogicService.run("addLiuLiConfig", params.toString(), "inner");
        } catch (Throwable e) {
            LOGGER.error("服务请求失败:" + e.getMessage());
        }
    }

    /**
     * 移除缓存
     *
     * @param namespaceName 命名空间名称
     * @param environment   环境
     * @param configName    配置名称
     */
    public void removeCache(String namespaceName, String environment, String configName) {
        String configCacheKey = getConfigCacheKey(namespaceName, environment, configName);
        // Uses the same lock key that get holds while filling, so removal cannot interleave with a
        // concurrent fill; only this process's local cache is cleared, since that cache is held in
        // memory per JVM.
        this.redisService.lock(configCacheKey, () -> {
            this.redisService.delete(configCacheKey);
            LIULI_CONFIG_LOCAL_CACHE.remove(configCacheKey);
        });
    }

    /**
     * 获取配置缓存键
     *
     * @param namespaceName 命名空间名称
     * @param environment   环境
     * @param configName    配置名称
     * @return 缓存键
     */
    private String getConfigCacheKey(String namespaceName, String environment, String configName) {
        // For example namespace "billing", environment "test" and name "pay" give
        // "LiuLiConfigCache@billing_test_pay".
        return "LiuLiConfigCache@" + namespaceName + "_" + environment + "_" + configName;
    }

}
