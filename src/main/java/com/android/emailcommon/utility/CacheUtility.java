/*
 * Keeps one shared cache, created on the first getInstance call. That method is synchronized on
 * the class, so concurrent first calls get the same object.
 */
package com.android.emailcommon.utility;

import java.util.HashMap;

/**
 * Process-wide name-to-object map. Reads and writes lock the map itself.
 */
public class CacheUtility {
    private CacheUtility() {
        mCache = new HashMap<String, Object>();
    }

    HashMap<String, Object> mCache = null;

    private static CacheUtility mInstance = null;

    public static synchronized CacheUtility getInstance() {
        if (null == mInstance) {
            mInstance = new CacheUtility();
        }
        return mInstance;

    }

    public void set(String name, Object data) {
        synchronized (mCache) {
            mCache.put(name, data);
        }
    }

    /**
     * Returns null both for an absent name and for a name stored with a null value.
     */
    public Object get(String name) {
        synchronized (mCache) {
            Object result = null;
            if (mCache.containsKey(name)) {
                result = mCache.get(name);
            }
            return result;
        }
    }
}
