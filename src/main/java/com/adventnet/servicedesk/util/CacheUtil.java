/*
 * Keeps one DataObjectCache of 100 entries per key, created on the first add for that key. Reads
 * for a key that was never added return null.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.DataObjectCache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LRU caches, one per key, for entries kept apart by account.
 */
public class CacheUtil {

    private static final int LRU_CACHE_SIZE = 100;
    private static final Map<String, DataObjectCache> LRU_CACHES = new ConcurrentHashMap<>();

    public static void addToLRUCache(String lruKey, String lruId, Object cachedData, List tablesList) {
        // computeIfAbsent creates at most one cache per key, even when threads add at the same
        // time.
        LRU_CACHES.computeIfAbsent(lruKey, key -> new DataObjectCache(LRU_CACHE_SIZE, false)).put(lruId, cachedData);
    }

    public static Object getFromLRUCache(String lruKey, String lruId) {
        DataObjectCache cache = LRU_CACHES.get(lruKey);
        return cache == null ? null : cache.get(lruId);
    }
}
