/*
 * Base for storage queries: a subclass sorts mounted volumes into one of three codes in
 * getIsICSStorageEnable, and IsICSOnlyVirtualSDcard turns that code into a yes or no. The
 * reflection helpers call Environment methods by name. The first call fills a static
 * name-to-Method table from the Environment class, later calls reuse it, and any failure is logged
 * and yields null. The Environment object and the table are static, so all instances share them.
 */
package com.android.emailcommon.storage;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

public abstract class AbstractStorage implements IStorage {
    protected Context mAppContext;

    /**
     * Static slot for the single instance that a subclass's getInstance creates; it is shared
     * across every subclass of this type.
     */
    protected static AbstractStorage mAbstractStorage;

    private static Environment mEnv = null;

    private static HashMap<String, Method> mEnvironmentMethod = null;

    /**
     * Codes returned by getIsICSStorageEnable. In Storage_Standard, 8 means at least one removable
     * volume is mounted, 1 means only non-removable ones are, and 0 means none is mounted or the
     * volume list is unavailable.
     */
    protected final int STORAGE_UNENABLE = 0;

    protected final int STORAGE_EXTERNAL_ENABLE = 8;

    protected final int STORAGE_ICS_EMMC = 1;

    @Override
    public boolean IsICSOnlyVirtualSDcard() {
        // A device with both built-in and removable storage mounted yields code 8, so this returns
        // false.
        int storageType = getIsICSStorageEnable();
        return STORAGE_ICS_EMMC == storageType;
    }

    protected abstract int getIsICSStorageEnable();

    protected synchronized Environment getEnv() {
        if (mEnv == null) {
            mEnv = new Environment();
        }
        return mEnv;
    }

    protected void getAllEnvironmentMethod(Environment environment) {
        // Filled once and shared by all instances. Overloads share a name and getMethods() gives
        // them in no fixed order, so the no-argument one is kept where there is one.
        if (mEnvironmentMethod == null) {
            Method[] methods = environment.getClass().getMethods();
            mEnvironmentMethod = new HashMap<String, Method>();
            for (Method method : methods) {
                if (method.getParameterTypes().length == 0
                        || !mEnvironmentMethod.containsKey(method.getName())) {
                    mEnvironmentMethod.put(method.getName(), method);
                }
            }
        }
    }

    protected Object reflectGetStorageMethod(Environment environment, String method) {
        Object obj = null;
        try {
            getAllEnvironmentMethod(environment);
            if (mEnvironmentMethod != null && mEnvironmentMethod.containsKey(method)) {
                Method met = mEnvironmentMethod.get(method);
                obj = met.invoke(environment);
            }
        } catch (Exception e) {
            Log.e("Email", "Storage reflect Get Method error:" + method, e);
            e.printStackTrace();
        }
        return obj;
    }

    protected Object reflectGetStorageMethod(Environment environment, String method, Object para) {
        Object obj = null;
        try {
            getAllEnvironmentMethod(environment);
            if (mEnvironmentMethod != null && mEnvironmentMethod.containsKey(method)) {
                Method met = mEnvironmentMethod.get(method);
                obj = met.invoke(environment, para);
            }
        } catch (Exception e) {
            Log.e("Email", "Storage reflect Get Method error:" + method, e);
            e.printStackTrace();
        }
        return obj;
    }
    
    @Override
    public String getDescriptionByPath(String path) {
        return null;
    }

}
