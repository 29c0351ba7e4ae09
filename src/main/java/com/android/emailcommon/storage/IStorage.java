/*
 * Storage queries an implementation answers: external storage state and directory, checks on
 * built-in storage and its directory, and a path's volume description.
 */
package com.android.emailcommon.storage;

public interface IStorage {
    public String getICSExternalStorageState();

    public String getICSExternalStorageDirectory();

    public boolean IsICSUsingVirtualSDcard();

    public boolean IsICSOnlyVirtualSDcard();

    public String getICSVirtualStorageDirectory();
    
    public String getDescriptionByPath(String path);

}
