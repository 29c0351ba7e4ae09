/*
 * Checks how StorageFactory and the standard storage pick storage volumes. The choice depends on
 * the build-target system property and on the volumes registered with the shadow StorageManager.
 * The static AbstractStorage.mAbstractStorage is reset before each test, so an instance from an
 * earlier test does not carry over its volume layout. Standard storage is returned only when the
 * target contains EMAIL_STORAGE_STANDARD. StorageUtilities.getPath also changes its answer when
 * the target lists the product value.
 */
package com.android.emailcommon.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import com.android.emailcommon.utility.StorageUtilities;
import com.android.emailcommon.utility.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void newStorage() {
        // Without this reset, a storage object built in an earlier test could be reused with that
        // test's volume layout.
        AbstractStorage.mAbstractStorage = null;
    }

    /**
     * Sets the target property to the standard-storage value before calling the factory, so the
     * factory returns a storage object, as the first test confirms.
     */
    private IStorage storage() {
        ShadowSystemProperties.override(Utility.BUILD_TARGET_PROPERTY, "EMAIL_STORAGE_STANDARD");
        return StorageFactory.CreatStorage(context);
    }

    /**
     * Registers a volume with the shadow StorageManager, giving its path, label, removability and
     * mount state for the system user.
     */
    private void volume(String path, String description, boolean removable, String state) {
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(manager).addStorageVolume(new StorageVolumeBuilder(path, new File(path),
                description, UserHandle.SYSTEM, state).setIsRemovable(removable).build());
    }

    @Test
    public void factoryMakesStandardStorageOnlyForItsTarget() {
        // With the property unset, and again with only the product value, the factory returns
        // null.
        assertNull(StorageFactory.CreatStorage(context));
        ShadowSystemProperties.override(Utility.BUILD_TARGET_PROPERTY, "P896A20");
        assertNull(StorageFactory.CreatStorage(context));
        assertTrue(storage() instanceof Storage_Standard);
    }

    @Test
    public void pathIsVirtualStorageOnListedProductWithStandardStorage() {
        volume("/storage/emmc", "Phone storage", false, Environment.MEDIA_MOUNTED);
        ShadowSystemProperties.override(Utility.BUILD_TARGET_PROPERTY, "P896A20");
        // The product value alone gives the data directory. Adding the standard-storage value to
        // the comma-separated target gives the built-in volume instead.
        assertEquals(Environment.getDataDirectory(), StorageUtilities.getPath(context));
        ShadowSystemProperties.override(Utility.BUILD_TARGET_PROPERTY,
                "P896A20,EMAIL_STORAGE_STANDARD");
        assertEquals(new File("/storage/emmc"), StorageUtilities.getPath(context));
    }

    @Test
    public void builtInVolumeOnly() {
        volume("/storage/emmc", "Phone storage", false, Environment.MEDIA_MOUNTED);
        // The removable card is removed, so only the built-in volume counts. It is both the
        // external directory and the only virtual one.
        volume("/storage/sdcard1", "SD card", true, Environment.MEDIA_REMOVED);
        IStorage storage = storage();
        assertEquals(Environment.MEDIA_MOUNTED, storage.getICSExternalStorageState());
        assertEquals("/storage/emmc", storage.getICSExternalStorageDirectory());
        assertTrue(storage.IsICSUsingVirtualSDcard());
        assertTrue(storage.IsICSOnlyVirtualSDcard());
        assertEquals("/storage/emmc", storage.getICSVirtualStorageDirectory());
        // The Utility wrapper is expected to report the same directory as the storage object.
        assertEquals("/storage/emmc", Utility.getICSVirtualStorageDirectory(context));
    }

    @Test
    public void mountedRemovableVolumeWins() {
        volume("/storage/emmc", "Phone storage", false, Environment.MEDIA_MOUNTED);
        // With the card mounted, it becomes the external directory, and IsICSOnlyVirtualSDcard
        // turns false because two volumes are usable.
        volume("/storage/sdcard1", "SD card", true, Environment.MEDIA_MOUNTED);
        IStorage storage = storage();
        assertEquals(Environment.MEDIA_MOUNTED, storage.getICSExternalStorageState());
        assertEquals("/storage/sdcard1", storage.getICSExternalStorageDirectory());
        assertTrue(storage.IsICSUsingVirtualSDcard());
        assertFalse(storage.IsICSOnlyVirtualSDcard());
        // A description replaces the volume's mount path with its label, and a path under no
        // registered volume gives an empty string.
        assertEquals("SD card/Download/a.txt",
                storage.getDescriptionByPath("/storage/sdcard1/Download/a.txt"));
        assertEquals("Phone storage/a.txt", storage.getDescriptionByPath("/storage/emmc/a.txt"));
        assertEquals("", storage.getDescriptionByPath("/data/a.txt"));
    }

    @Test
    public void noVolumeMounted() {
        volume("/storage/emmc", "Phone storage", false, Environment.MEDIA_UNMOUNTED);
        // Neither the volume nor Environment reports mounted media. The state matches the
        // Environment value, and the directory comes back as an empty string.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        IStorage storage = storage();
        assertEquals(Environment.MEDIA_REMOVED, storage.getICSExternalStorageState());
        assertEquals("", storage.getICSExternalStorageDirectory());
        assertFalse(storage.IsICSUsingVirtualSDcard());
        assertFalse(storage.IsICSOnlyVirtualSDcard());
    }
}
