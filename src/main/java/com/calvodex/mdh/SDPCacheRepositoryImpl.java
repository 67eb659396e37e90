package com.calvodex.mdh;

import com.adventnet.persistence.cache.DataObjectCache;

import java.util.List;

/**
 * The shared cache of the persistence layer's cache repository.
 */
public class SDPCacheRepositoryImpl {

    private DataObjectCache dataObjectCache;

    public void initialize(int maxSize, boolean useSoftReference) {
        dataObjectCache = new DataObjectCache(maxSize, useSoftReference);
    }

    /** Returns the value held before under refId, or null. */
    public Object addToCache(Object refId, Object cachedData, List tablesList) {
        return dataObjectCache.put(refId, cachedData);
    }

    public Object getFromCache(Object refId, List tablesList, boolean cloneData) {
        return dataObjectCache.get(refId);
    }

    public Object getFromCache(Object refId) {
        return getFromCache(refId, null, false);
    }
}
