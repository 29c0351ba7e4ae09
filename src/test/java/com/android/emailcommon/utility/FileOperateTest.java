/*
 * Queues a shell mkdir into a temporary folder through the FileOperate singleton and checks that
 * the directory appears, which shows queued commands run asynchronously.
 */
package com.android.emailcommon.utility;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileOperateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void queuedCommandRuns() throws Exception {
        File made = new File(folder.getRoot(), "made-by-command");
        FileOperate.getInstance().addcommand("mkdir " + made.getAbsolutePath());
        // Polls up to 100 times at 50 ms, about five seconds, and stops early once the directory
        // exists.
        for (int i = 0; i < 100 && !made.isDirectory(); i++) {
            Thread.sleep(50);
        }
        assertTrue(made.isDirectory());
    }
}
