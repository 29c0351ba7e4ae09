/*
 * Exercises storage helpers against Robolectric's StatFs shadow. Free space on the data directory
 * is set in whole blocks, so each threshold can be hit exactly and then crossed by one block. The
 * tests check the memory-level bands, the byte count of free internal memory, size formatting, and
 * that the MemoryLow dialog keeps the texts it was given across activity recreation and closes on
 * its positive button.
 */
package com.android.emailcommon.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilitiesTest {
    /**
     * Number of shadow blocks in one mebibyte, so MB_BLOCKS free blocks means 1 MB free.
     */
    private static final int MB_BLOCKS = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
    private final Context context = RuntimeEnvironment.getApplication();
    private final File data = Environment.getDataDirectory();

    private void freeBlocks(int blocks) {
        // Registers a 100 MB volume whose free and available counts are both the given number of
        // blocks.
        ShadowStatFs.registerStats(data, 100 * MB_BLOCKS, blocks, blocks);
    }

    @Test
    public void memoryLevelsAroundOneAndTenMegabytes() {
        // Exactly 1 MB free is still the lowest level; one block more moves to low, so the lowest
        // bound is inclusive.
        freeBlocks(MB_BLOCKS);
        assertEquals(StorageUtilities.SYSYTE_MMEMORY_LOWEST, StorageUtilities.getSystemMemoryStatus());
        freeBlocks(MB_BLOCKS + 1);
        assertEquals(StorageUtilities.SYSYTE_MMEMORY_LOW, StorageUtilities.getSystemMemoryStatus());
        // Exactly 10 MB is still low, and isMemoryLow agrees; one more block crosses into normal.
        freeBlocks(10 * MB_BLOCKS);
        assertEquals(StorageUtilities.SYSYTE_MMEMORY_LOW, StorageUtilities.getSystemMemoryStatus());
        assertTrue(StorageUtilities.isMemoryLow(data));
        freeBlocks(10 * MB_BLOCKS + 1);
        assertEquals(StorageUtilities.SYSYTE_MMEMORY_NORMAL, StorageUtilities.getSystemMemoryStatus());
        assertFalse(StorageUtilities.isMemoryLow(data));
        // The expected size is block count times block size, taken in long so the product can't
        // overflow int.
        assertEquals((10L * MB_BLOCKS + 1) * ShadowStatFs.BLOCK_SIZE,
                StorageUtilities.getAvailableInternalMemorySize(context));
        // A null path is reported as not low.
        assertFalse(StorageUtilities.isMemoryLow(null));
    }

    @Test
    public void formatSizeUnits() {
        // Units step by 1024: 1536 bytes is 1.5 KB, 5242880 is 5 × 1024 × 1024 or 5.0 MB, and
        // 2147483648 is 2 × 1024³ or 2.0 GB.
        assertEquals("101 bytes", StorageUtilities.formatSize(context, 101));
        assertEquals("1.5 KB", StorageUtilities.formatSize(context, 1536));
        assertEquals("5.0 MB", StorageUtilities.formatSize(context, 5242880));
        assertEquals("2.0 GB", StorageUtilities.formatSize(context, 2147483648f));
    }

    @Test
    public void memoryLowDialogShowsWhatItWasGiven() {
        // 5 MB free lies in the low band and is the figure the dialog message is expected to show.
        freeBlocks(5 * MB_BLOCKS);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        MemoryLow.newInstance(null, "Storage is low. ", "Free: ", "Low storage", "OK")
                .show(activity.getFragmentManager(), MemoryLow.TAG);
        activity.getFragmentManager().executePendingTransactions();
        // the system recreates the shown dialog, e.g. on rotation
        activity = controller.recreate().get();

        // After recreation the latest dialog is the one the restored fragment rebuilt, so these
        // checks show that title, button text and message survive.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Low storage", shadowOf(dialog).getTitle().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        String free = Formatter.formatFileSize(activity, 5L * 1024 * 1024);
        // The message is the two given prefixes, the formatted free space and a closing period.
        assertEquals("Storage is low. Free: " + free + ".",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-thread work so the dismissal from the click has taken effect before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
