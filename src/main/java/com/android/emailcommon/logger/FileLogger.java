package com.android.emailcommon.logger;

import android.os.Environment;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class FileLogger {
    /**
     * Both fields stay null unless the private constructor runs; the first log call runs it.
     */
    private static FileLogger LOGGER = null;
    private static FileWriter sLogWriter = null;
    /**
     * The file sits at the top of external storage, so logging needs that storage to be mounted
     * and writable. The path is read once, when the class loads.
     */
    public static String LOG_FILE_NAME = Environment.getExternalStorageDirectory() + "/emaillogSky.txt";
    
    private FileLogger() {
        try {
            // Opens in append mode so earlier log lines are kept; an open failure leaves the
            // writer null.
            sLogWriter = new FileWriter(LOG_FILE_NAME, true);
        } catch (IOException e) {
        }
    }

    /** Appends one line with the time, the tag and the message. */
    public static synchronized void log(String tag, String msg) {
        if (open()) {
            try {
                sLogWriter.write(new Date() + " " + tag + ": " + msg + "\n");
                // Each line is flushed at once so it is already in the file if the process dies
                // later.
                sLogWriter.flush();
            } catch (IOException e) {
            }
        }
    }

    /** Appends the throwable's stack trace. */
    public static synchronized void log(Throwable tr) {
        if (open()) {
            // The PrintWriter is flushed but not closed, because closing it would also close the
            // shared writer.
            PrintWriter pw = new PrintWriter(sLogWriter);
            tr.printStackTrace(pw);
            pw.flush();
        }
    }

    /**
     * The constructor runs at most once, so a failed open is never retried and later calls return
     * false. Both callers hold the class lock, so two threads never construct at the same time.
     */
    private static boolean open() {
        if (LOGGER == null) {
            LOGGER = new FileLogger();
        }
        return sLogWriter != null;
    }
}
