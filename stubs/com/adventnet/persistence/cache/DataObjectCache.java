// Stand-in for the persistence framework's DataObjectCache: at most maxSize entries, the least
// recently used dropped first, values held softly when asked.
package com.adventnet.persistence.cache;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataObjectCache {

    private final boolean useSoftReference;
    private final LinkedHashMap<Object, Object> entries;

    public DataObjectCache(int maxSize, boolean useSoftReference) {
        this.useSoftReference = useSoftReference;
        this.entries = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                return size() > maxSize;
            }
        };
    }

    /** Returns the value held before, or null. */
    public synchronized Object put(Object key, Object value) {
        return unwrap(entries.put(key, useSoftReference ? new SoftReference<>(value) : value));
    }

    public synchronized Object get(Object key) {
        return unwrap(entries.get(key));
    }

    private Object unwrap(Object held) {
        return held instanceof SoftReference ? ((SoftReference) held).get() : held;
    }
}
