/*
 * Measures free space on the data partition and classifies it. Environment methods are found by
 * reflection, looked up by name in a map built once and shared by all callers. Free bytes are
 * always available blocks times block size from StatFs, multiplied as long. Levels use thresholds
 * of 1 MiB and 10 MiB. Any failure is logged and turned into a default: null for paths and state,
 * 0 bytes, false for isMemoryLow, or SYSYTE_MMEMORY_NORMAL.
 */
package com.android.emailcommon.utility;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

public class StorageUtilities {
    private static Environment mEnv = null;
    private static HashMap<String, Method> mEnvironmentMethod = null;

    /**
     * 1,048,576 bytes; at or below this getSystemMemoryStatus reports SYSYTE_MMEMORY_LOWEST.
     */
    private static final int PROTECT_SYSYTE_MMEMORY_LOWEST_SIZE = 1024 * 1024;//1M

    //protect system memory low at the level that email can receive emails,
    //but attachments in the more than 10M can not be downloaded.
    private static final int PROTECT_SYSYTE_MMEMORY_LOW_SIZE = 1024 * 1024 * 10;//10M
    //no room, cant receive emails
    public static final int SYSYTE_MMEMORY_LOWEST = 1;
    //email can receive emails, but cannot download big attachments
    public static final int SYSYTE_MMEMORY_LOW = 2;
    public static final int SYSYTE_MMEMORY_NORMAL = 3;

    /**
     * Synchronized so concurrent first calls share one Environment instance.
     */
    private synchronized static Environment getEnv() {
        if (mEnv == null) {
            mEnv = new Environment();
        }
        return mEnv;
    }

    /**
     * Cached on first use and keyed by name only; for overloaded names the no-argument method is
     * kept, since getMethods() gives overloads in no fixed order. Only zero-argument public
     * methods can be invoked through reflectGetStorageMethod.
     */
    private synchronized static void getAllEnvironmentMethod(Environment env) {
        if (mEnvironmentMethod == null) {
            Method[] mets = env.getClass().getMethods();
            mEnvironmentMethod = new HashMap<String, Method>();
            for (Method met : mets) {
                if (met.getParameterTypes().length == 0
                        || !mEnvironmentMethod.containsKey(met.getName())) {
                    mEnvironmentMethod.put(met.getName(), met);
                }
            }
        }
    }

    /**
     * Returns null when the name is not in the map or the call throws; the exception is logged
     * rather than passed to the caller.
     */
    private static Object reflectGetStorageMethod(Environment env, String method) {
        Object ret = null;
        try {
            getAllEnvironmentMethod(env);
            if (mEnvironmentMethod != null && mEnvironmentMethod.containsKey(method)) {
                Method met = (Method) mEnvironmentMethod.get(method);
                // The Environment methods looked up here are static, and Method.invoke ignores the
                // receiver for static methods, so env only serves to find the class.
                ret = met.invoke(env);
            }

        } catch (Exception e) {
            Log.e("Email", "Storage reflect Get Method error:" + method, e);
            e.printStackTrace();
        }
        return ret;

    }

    public static String getICSPhysicalStorageState(Context context) {
        String str = null;
        Object obj = reflectGetStorageMethod(getEnv(), "getExternalStorageState");
        if (obj != null) {
            str = (String) obj;
        }
        Log.d("Email", "getICSPhysicalStorageState = " + str);
        return str;
    }

    public static String getICSPhysicalStorageDirectory(Context context) {
        String str = null;
        // The cast to File happens outside the try in reflectGetStorageMethod, so a result of
        // another type would throw here.
        File file = (File) reflectGetStorageMethod(getEnv(), "getExternalStorageDirectory");
        if (file != null) {
            str = file.getAbsolutePath();
        }
        Log.d("Email", "getICSPhysicalStorageDirectory = " + str);
        return str;
    }
    private static File getDataDirectory(){
        Environment env = getEnv();
        File filePath = null;

        try {
            // The try also catches a ClassCastException from the cast below, leaving filePath
            // null.
            Object obj = reflectGetStorageMethod(env, "getDataDirectory");
            if (obj != null) {
                filePath = (File) obj;
            }
        } catch (Exception e) {
            LogHelper.d("Email", "getDataDirectory", e);
        }
        return filePath;
    }
    public static File getPath(Context context) {
        File filePath = StorageUtilities.getDataDirectory();
        // For the builds matched by this test, a non-null virtual storage directory from Utility
        // replaces the data directory.
        if (Utility.testTargetCopy("P896A20", "P896A30", Utility.ZTE_P810D02_Telstra)) {
            String path = Utility.getICSVirtualStorageDirectory(context);
            if (path != null) {
                filePath = new File(path);
            }
        }
        return filePath;
    }

    /**
     * Example: 4096-byte blocks with 2,560 available give 10,485,760 bytes, exactly the limit,
     * which counts as low. A failed StatFs leaves the result false.
     */
    public static boolean isMemoryLow(File path) {
        boolean isLow = false;
        try {
            final StatFs stat = new StatFs(path.getPath());
            final long blockCount = stat.getBlockCount();
            final long blockSize = stat.getBlockSize();
            final long availableBlockSize = stat.getAvailableBlocks();
            final long availableBytes = availableBlockSize * blockSize;
            final long bytesTotal = blockCount * blockSize;

            if (availableBytes <= PROTECT_SYSYTE_MMEMORY_LOW_SIZE) {
                isLow = true;
            }
        } catch (Exception e) {
            LogHelper.d("Email", "isMemoryLow", e);
        }
        return isLow;
    }

    public static long getAvailableInternalMemorySize(Context context) {
        long availableInternalMemorySize = 0;
        try {
            File filePath = StorageUtilities.getPath(context);

            // Only logs; a null path is not handled here, so the getPath call below throws, the
            // catch logs it and the method returns 0.
            if (filePath != null && filePath.getPath() != null && filePath.getPath().length() != 0) {
                LogHelper.d("Email", "getDataDirectory:" + filePath.getPath());
            } else {
                LogHelper.d("Email", "getDataDirectory is illegal");
            }

            final StatFs stat = new StatFs(filePath.getPath());
            final long blockSize = stat.getBlockSize();
            final long availableBlocks = stat.getAvailableBlocks();
            availableInternalMemorySize = availableBlocks * blockSize;
        } catch (Exception ex) {
            LogHelper.d("Email", "getAvailableInternalMemorySize", ex);
        }
        return availableInternalMemorySize;
    }

    public static File getSystemPath(Context context) {
        // Always the data directory, without the build-specific override that getPath applies.
        return StorageUtilities.getDataDirectory();
    }

    public static long getAvailableSystemMemorySize(Context context) {
        long availableInternalMemorySize = 0;
        try {
            File filePath = StorageUtilities.getSystemPath(context);

            if (filePath != null && filePath.getPath() != null && filePath.getPath().length() != 0) {
                LogHelper.d("Email", "getDataDirectory:" + filePath.getPath());
            } else {
                LogHelper.d("Email", "getDataDirectory is illegal");
            }

            final StatFs stat = new StatFs(filePath.getPath());
            final long blockSize = stat.getBlockSize();
            final long availableBlocks = stat.getAvailableBlocks();
            availableInternalMemorySize = availableBlocks * blockSize;
        } catch (Exception ex) {
            LogHelper.d("Email", "getAvailableInternalMemorySize", ex);
        }
        return availableInternalMemorySize;
    }

    /*
     * @return remain system memory in 3 levels
     * normal, more than 10M left
     * low, email can receive emails, but attachments in the more than 10M can not be downloaded.
     * lowest, no room for email, cant receive emails any more
     * */
    public static int getSystemMemoryStatus() {

        // Stays NORMAL when the lookup or StatFs fails, so errors never report low storage.
        int currentSystemMemoryStatus = SYSYTE_MMEMORY_NORMAL;
        try {
            File filePath = StorageUtilities.getDataDirectory();

            final StatFs stat = new StatFs(filePath.getPath());
            final long blockSize = stat.getBlockSize();
            final long availableBlockSize = stat.getAvailableBlocks();
            final long availableBytes = availableBlockSize * blockSize;

            // Example: 5 MiB available is above 1 MiB and at most 10 MiB, so the result is
            // SYSYTE_MMEMORY_LOW; 512 KiB gives SYSYTE_MMEMORY_LOWEST.
            if (availableBytes <= PROTECT_SYSYTE_MMEMORY_LOWEST_SIZE) {
                currentSystemMemoryStatus = SYSYTE_MMEMORY_LOWEST;
            } else if (availableBytes <= PROTECT_SYSYTE_MMEMORY_LOW_SIZE && availableBytes > PROTECT_SYSYTE_MMEMORY_LOWEST_SIZE) {
                currentSystemMemoryStatus = SYSYTE_MMEMORY_LOW;
            }

        } catch (Exception e) {
            LogHelper.d("Email", "isSystemProtectMemoryLow", e);
        }
        return currentSystemMemoryStatus;

    }

  //format size in byte, from 101 to "101 bytes", or KB, or MB, or GB
  public static String formatSize(Context context, float size) {
      // Units are powers of 1024. Example: 1536 gives "1.5 KB" and 1,572,864 gives "1.5 MB"; the
      // decimal separator follows the default locale.
      String formatted = "";
      long KB = 1024;
      long MB = KB * 1024;
      long GB = MB * 1024;

      if (size < KB) {
          // The cast drops any fraction, so 100.9 prints as "100 bytes".
          formatted = String.format("%d " + "bytes", (int) size);
      } else if (size < MB) {
          formatted = String.format("%.1f " + "KB", size / KB);
      } else if (size < GB) {
          formatted = String.format("%.1f " + "MB", size / MB);
      } else {
          formatted = String.format("%.1f " + "GB", size / GB);
      }
      return formatted;
  }

}
