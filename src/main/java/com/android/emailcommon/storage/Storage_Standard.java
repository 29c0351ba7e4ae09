/*
 * Answers storage queries by calling the system "storage" service through reflection. Its volume
 * list supplies volume objects, each asked by name for isRemovable, getPath and getDescription,
 * while the service's getVolumeState tells whether a path is mounted. The service handle and the
 * volume list are fetched once and kept, so the set of volumes is fixed for this instance, but
 * mount state is asked afresh on every check. getIsICSStorageEnable sorts mounted volumes into a
 * code that the state and directory queries branch on. Reflection failures are logged and become
 * false, null or an empty string.
 */
package com.android.emailcommon.storage;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.android.emailcommon.utility.LogHelper;

import java.io.File;

public class Storage_Standard extends AbstractStorage{

    /**
     * Volume objects from getVolumeList. The field is null until first needed and stays null if
     * that call fails, so callers retry the fetch.
     */
    private Object[] mStorageVolumeList = null;

    /**
     * Handle to the "storage" system service, shared by the volume-list fetch and every mount
     * check.
     */
    private Object mStorageManager = null;

    private Storage_Standard(Context contxt) {
        mAppContext = contxt;
    }

    /**
     * The context from the first call is kept for the life of the process; contexts passed to
     * later calls are ignored.
     */
    public static IStorage getInstance(Context contxt) {
        if (null == mAbstractStorage) {
            mAbstractStorage = new Storage_Standard(contxt);
        }
        return mAbstractStorage;
    }

    @Override
    public String getICSExternalStorageState() {
        String storageState = null;
        Environment environment = getEnv();
        int storageType = getIsICSStorageEnable();
        // Any mounted volume, removable or not, reports MEDIA_MOUNTED at once. Only code 0 reaches
        // Environment.getExternalStorageState, and a failed reflective call leaves the result
        // null.
        if (STORAGE_ICS_EMMC == storageType
                || STORAGE_EXTERNAL_ENABLE == storageType) {
            storageState = Environment.MEDIA_MOUNTED;
        } else {
            Object obj = reflectGetStorageMethod(environment,
                    "getExternalStorageState");
            if (obj != null) {
                storageState = (String) obj;
            }
        }
        Log.d("Email", "getStorageState = " + storageState);
        return storageState;
    }

    @Override
    public String getICSExternalStorageDirectory() {
        String storagePath = null;
        int storageType = getIsICSStorageEnable();
        if (null == mStorageVolumeList) {
            getStorageVolumeList();
        }
        // The loops run to the end, so the last matching volume wins: with non-removable volumes
        // /a and /b both mounted, /b is returned.
        if (STORAGE_ICS_EMMC == storageType) {
            for (int i = 0; i < mStorageVolumeList.length; i++) {
                if (!isVolumeRemoveble(mStorageVolumeList[i])) {
                    if (isVolumeMounted(mStorageVolumeList[i])) {
                        storagePath = getVolumePath(mStorageVolumeList[i]);
                    }
                }
            }
        } else {
            if (STORAGE_EXTERNAL_ENABLE == storageType) {
                for (int i = 0; i < mStorageVolumeList.length; i++) {
                    if (isVolumeRemoveble(mStorageVolumeList[i])) {
                        if (isVolumeMounted(mStorageVolumeList[i])) {
                            storagePath = getVolumePath(mStorageVolumeList[i]);
                        }
                    }
                }
            } else {
                // Nothing mounted gives an empty string rather than null.
                return "";
            }
        }
        if (storagePath != null) {
            Log.d("Email", "storagePath = " + storagePath.toString());
        } else {
            Log.d("Email", "storagePath is null");
        }
        return storagePath;

    }

    /**
     * Returns true as soon as one mounted non-removable volume is found, whether or not removable
     * ones are mounted too. This is where it differs from IsICSOnlyVirtualSDcard.
     */
    @Override
    public boolean IsICSUsingVirtualSDcard() {
        boolean isVirtualSDEnable = false;
        if (null == mStorageVolumeList) {
            getStorageVolumeList();
        }
        if (null == mStorageVolumeList) {
            return isVirtualSDEnable;
        }
        if (0 == mStorageVolumeList.length) {
            return isVirtualSDEnable;
        }
        for (int i = 0; i < mStorageVolumeList.length; i++) {
            if (isVolumeMounted(mStorageVolumeList[i])) {
                if (!isVolumeRemoveble(mStorageVolumeList[i])) {
                    isVirtualSDEnable = true;
                    break;
                }
            }
        }
        return isVirtualSDEnable;
    }

    @Override
    public String getICSVirtualStorageDirectory() {
        String storagePath = null;
        
        if (null == mStorageVolumeList) {
            getStorageVolumeList();
        }
        try {
            // Mount state is not checked here, so the last non-removable volume's path comes back
            // even when that volume is unmounted. If the list could not be fetched, the exception
            // is caught and null is returned.
            for (int i = 0; i < mStorageVolumeList.length; i++) {
                if (!isVolumeRemoveble(mStorageVolumeList[i])) {
                    storagePath = getVolumePath(mStorageVolumeList[i]);
                }
            }
        } catch (Exception e) {
            LogHelper.d("Email", "Storage_Standard.getICSVirtualStorageDirectory()", e);
        }
        return storagePath;
    }

    @Override
    protected int getIsICSStorageEnable() {
        boolean isExternalStorageEnabled = false;
        boolean isICSStorageEMMCEnabled = false;
        if (null == mStorageVolumeList) {
            getStorageVolumeList();
        }
        if (null == mStorageVolumeList) {
            return STORAGE_UNENABLE;
        }
        if (0 == mStorageVolumeList.length) {
            return STORAGE_UNENABLE;
        }
        // A mounted removable volume outranks built-in storage: internal and card both mounted
        // give 8, internal alone gives 1, and nothing mounted gives 0.
        for (int i = 0; i < mStorageVolumeList.length; i++) {
            if (isVolumeMounted(mStorageVolumeList[i])) {
                if (isVolumeRemoveble(mStorageVolumeList[i])) {
                    isExternalStorageEnabled = true;
                } else {
                    isICSStorageEMMCEnabled = true;
                }
            }
        }
        Log.d("Email", "isICSStorageEMMCEnabled = " + isICSStorageEMMCEnabled);
        Log.d("Email", "isExternalStorageEnabled = " + isExternalStorageEnabled);

        if (isExternalStorageEnabled) {
            return STORAGE_EXTERNAL_ENABLE;
        } else if (isICSStorageEMMCEnabled) {
            return STORAGE_ICS_EMMC;
        }
        return STORAGE_UNENABLE;
    }

    /**
     * Calls isRemovable by reflection; any failure, including a null volume, yields false.
     */
    private boolean isVolumeRemoveble(Object volume) {
        boolean ret = false;
        try {
            if (null == volume) {
                LogHelper.d("Email", "null == storageVolume failed in isVolumeRemoveble");
            }
            ret = (Boolean) volume.getClass().getMethod("isRemovable").invoke(volume);
        } catch (Exception e) {
            LogHelper.d("Email", "Storage_Standard.isVolumeRemoveble()", e);
        }
        return ret;
    }

    private boolean isVolumeMounted(Object volume) {
        boolean ret = false;
        try {
            if (null == volume) {
                LogHelper.d("Email", "null == storageVolume failed in isVolumeRemoveble");
            }
            if (null == mStorageManager) {
                mStorageManager = mAppContext.getSystemService("storage");
            }
            // State is read from the service on each call, so it follows current mounts. A volume
            // with no path counts as unmounted, and a state equal to MEDIA_MOUNTED in any letter
            // case counts as mounted.
            String path = (String) volume.getClass().getMethod("getPath").invoke(volume);
            if (null == path || 0 == path.length()) {
                return false;
            }
            String state = (String) mStorageManager.getClass().
                    getMethod("getVolumeState", String.class).
                    invoke(mStorageManager, path);
            ret = Environment.MEDIA_MOUNTED.equalsIgnoreCase(state);
        } catch (Exception e) {
            LogHelper.d("Email", "Storage_Standard.isVolumeRemoveble()", e);
        }
        return ret;
    }

    /**
     * Writes the list only on success; on failure the field keeps its old value.
     */
    private void getStorageVolumeList() {
        try {
            if (null == mStorageManager) {
                mStorageManager = mAppContext.getSystemService("storage");
            }
            mStorageVolumeList = (Object[]) mStorageManager.getClass().
                    getMethod("getVolumeList").
                    invoke(mStorageManager);
        } catch (Exception e) {
            LogHelper.d("Email", "Storage_standard getStorageVolumeList failed!", e);
        }
    }

    private String getVolumePath(Object volume) {
        String path = null;
        // A null volume gives an empty string, but a failed getPath gives null.
        if (null == volume) {
            return "";
        }
        try {
            path = (String) volume.getClass().getMethod("getPath").invoke(volume);
        } catch (Exception e) {
            LogHelper.d("Email", "Storage_Standard_getVolumePath", e);
        }
        return path;
    }
    
    private String getVolumeDescription(Object volume) {
        String description = null;
        if (null == volume) {
            return "";
        }
        try {
            // The Context-taking getDescription is tried first; if it is missing or throws, the
            // no-argument form is used instead.
            description = (String) volume.getClass().getMethod("getDescription", Context.class).invoke(volume , mAppContext);
        } catch (Exception e) {
            description = getICSVolumeDescription(volume);
            LogHelper.d("Email", "Storage_Standard_getVolumePath", e);
        }
        return description;
    }

    private String getICSVolumeDescription(Object volume) {
        String description = null;
        if (null == volume) {
            return "";
        }
        try {
            description = (String) volume.getClass().getMethod("getDescription").invoke(volume);
        } catch (Exception e) {
            LogHelper.d("Email", "Storage_Standard_getICSVolumeDescription", e);
        }
        return description;
    }
    
    @Override
    public String getDescriptionByPath(String destFilePath) {
        String path = null;
        String destFile = null;
        
        // Null or empty input, no matching volume, and any failure while scanning all give an
        // empty string.
        if(null == destFilePath || 0 == destFilePath.length()) {
            return "";
        }
        
        if (null == mStorageVolumeList) {
            getStorageVolumeList();
        }
        
        try {
            for (int i = 0; i < mStorageVolumeList.length; i++) {
                // The appended separator stops /mnt/sd from matching /mnt/sd2/x. The first volume
                // whose path prefixes the file wins, and that prefix is swapped for the
                // description: /mnt/sd/Download/a.txt with description Card becomes
                // Card/Download/a.txt.
                path = getVolumePath(mStorageVolumeList[i]) + File.separator;
                if (destFilePath.startsWith(path)) {
                    LogHelper.d("Email", "getVolumePath: " + path);
                    LogHelper.d("Email", "getVolumeDescription: " + getVolumeDescription(mStorageVolumeList[i]));
                    destFile = destFilePath.replaceFirst(path, getVolumeDescription(mStorageVolumeList[i]) + File.separator);
                    return destFile;
                }
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

}
