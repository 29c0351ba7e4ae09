/*
 * Keeps a process-wide map from string keys to cached certificate objects, reached through the
 * lazily created getInstance() singleton. One map holds three kinds of entries per account, told
 * apart by key prefix: cert for the X509Certificate, private for the PrivateKey and ac for the
 * AccountAndCertificate. Each single get, put, remove or clear is done while holding the map's
 * lock.
 */
package com.talletia.zmail.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * A class describing a cache for certificate's operation.
 */
public class CertificationCache {
    private static CertificationCache mInstance = null;
    HashMap<String, Object> mCache = null;

    public CertificationCache() {
        mCache = new HashMap<String, Object>();
    }

    /**
     * get the shared instance of certification cache.
     * @return the instance of CertificationCache
     */
    public static synchronized CertificationCache getInstance() {
        // Created on the first call; the synchronized method keeps two threads from each making an
        // instance.
        if (mInstance == null) {
            mInstance = new CertificationCache();
        }

        return mInstance;
    }

    public void register(String key, Object value) {
        synchronized (mCache) {
            // A second register with the same key replaces the earlier value.
            mCache.put(key, value);
        }
    }

    public void unregister(String key) {
        synchronized (mCache) {
            if (mCache.containsKey(key)) {
                mCache.remove(key);
            }
        }
    }

    public boolean containObject(String key) {
        synchronized (mCache) {
            return mCache.containsKey(key);
        }
    }

    public Object getObject(String key) {
        synchronized (mCache) {
            Object object = null;
            // Returns null both when the key is absent and when null was stored under it.
            if (mCache.containsKey(key)) {
                object = mCache.get(key);
            }

            return object;
        }
    }

    public void clear() {
        synchronized (mCache) {
            mCache.clear();
        }
    }

    public X509Certificate getX509Certificate(long accountID) {
        // For account 7 the key is cert7; a value of another type stored under that key would
        // throw ClassCastException on the cast below.
        Object object = getObject("cert" + String.valueOf(accountID));
        X509Certificate certificate = null;

        if (object != null) {
            certificate = (X509Certificate)object;
        }

        return certificate;
    }

    public void putX509Certificate(long accountID, X509Certificate certificate) {
        register("cert" + String.valueOf(accountID), certificate);
    }

    public  PrivateKey getPrivateKey(long accountID) {
        Object object = getObject("private" + String.valueOf(accountID));
        PrivateKey privateKey = null;

        if (object != null) {
            privateKey = (PrivateKey)object;
        }

        return privateKey;
    }

    public void putPrivateKey(long accountID, PrivateKey privateKey) {
        register("private" + String.valueOf(accountID), privateKey);
    }

    public AccountAndCertificate getAccountAndCertificate(long accountID) {
        Object object = getObject("ac" + String.valueOf(accountID));
        AccountAndCertificate ac = null;
        if (object != null) {
            ac = (AccountAndCertificate)object;
        }

        return ac;
    }

    public void putAccountAndCertificate(long accountID, AccountAndCertificate accountAndCertificate) {
        register("ac" + String.valueOf(accountID), accountAndCertificate);
    }

}
