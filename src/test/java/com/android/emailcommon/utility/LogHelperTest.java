/*
 * Checks that LogHelper.e writes to the file log only while the static Logging.FILE_LOG flag is
 * set, and that a written entry holds the tag, the message and the exception's stack trace.
 */
package com.android.emailcommon.utility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.emailcommon.Logging;
import com.android.emailcommon.logger.FileLogger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogHelperTest {

    /**
     * Resets the static flag after each test so that other tests start with file logging off.
     */
    @After
    public void fileLogOff() {
        Logging.FILE_LOG = false;
    }

    private static String logText() throws Exception {
        File log = new File(FileLogger.LOG_FILE_NAME);
        // A log file that doesn't exist yet reads as empty text, so the first check can pass
        // before anything was written.
        return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
    }

    @Test
    public void fileLogGetsMessageAndStackTraceOnlyWhenOn() throws Exception {
        LogHelper.e("Tag", "quiet message", new IllegalStateException("quiet failure"));
        assertFalse(logText().contains("quiet message"));

        Logging.FILE_LOG = true;
        LogHelper.e("Tag", "loud message", new IllegalStateException("loud failure"));
        String text = logText();
        assertTrue(text, text.contains("Tag: loud message"));
        assertTrue(text, text.contains("java.lang.IllegalStateException: loud failure"));
        assertTrue(text, text.contains("at com.android.emailcommon.utility.LogHelperTest"));
        // Both the message and the exception text of the first call contain "quiet", so neither
        // may have been written then or later.
        assertFalse(text.contains("quiet"));
    }
}
