/*
 * Returns the shared Storage_Standard instance only when Utility.testTargetCopy accepts the
 * EMAIL_STORAGE_STANDARD key; otherwise it returns null, so callers must check.
 */
package com.android.emailcommon.storage;

import android.content.Context;

import com.android.emailcommon.utility.Utility;

public class StorageFactory {
    public static IStorage CreatStorage(Context contxt) {
        IStorage instance = null;
        if(Utility.testTargetCopy("EMAIL_STORAGE_STANDARD")){
            instance = Storage_Standard.getInstance(contxt);
        }
        return instance;
    }
}
