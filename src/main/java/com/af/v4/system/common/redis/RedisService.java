/*
 * Wraps a Redisson client. get, set and delete each act on the bucket for one key, while lock runs
 * a task under a distributed lock tied to that key but stored under a separate name.
 */
package com.af.v4.system.common.redis;

import java.util.function.Supplier;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.stereotype.Service;

/**
 * @Description: Redis 服务
 */
@Service
public class RedisService {

    private final RedissonClient redissonClient;

    public RedisService(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    /**
     * 获取值，不存在时为 null
     */
    public Object get(String key) {
        return redissonClient.getBucket(key).get();
    }

    /**
     * 设置值
     */
    public void set(String key, Object value) {
        redissonClient.getBucket(key).set(value);
    }

    /**
     * 删除值
     */
    public void delete(String key) {
        redissonClient.getBucket(key).delete();
    }

    /**
     * 持有该键的锁执行，返回执行结果
     */
    public <T> T lock(String key, Supplier<T> supplier) {
        // 锁本身是一个哈希，不能占用值所在的键
        RLock lock = redissonClient.getLock(key + "@Lock");
        // lock() blocks until the lock is held; unlock sits in finally, so the lock is released
        // even when the supplier throws.
        lock.lock();
        try {
            return supplier.get();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 持有该键的锁执行
     */
    public void lock(String key, Runnable runnable) {
        // The Runnable form goes through the Supplier form and returns null as a result that is
        // thrown away.
        lock(key, () -> {
            runnable.run();
            return null;
        });
    }
}
