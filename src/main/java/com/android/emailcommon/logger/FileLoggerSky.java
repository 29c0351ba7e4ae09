package com.android.emailcommon.logger;

import android.os.Environment;

import java.io.FileWriter;
import java.io.IOException;

public class FileLoggerSky {
    /**
     * Both fields stay null unless the private constructor runs.
     */
    private static FileLoggerSky LOGGER = null;
    private static FileWriter sLogWriter = null;
    public static String LOG_FILE_NAME = Environment.getExternalStorageDirectory() + "/emaillogSky.txt";
    
    private FileLoggerSky() {
        try {
            // Opens in append mode so earlier log lines are kept; an open failure leaves the
            // writer null.
            sLogWriter = new FileWriter(LOG_FILE_NAME, true);
        } catch (IOException e) {
        }
    }
}
