/*
 * Carries the inputs of one change-folder request (mode, account id, account sync key, old and new
 * folder names) in public fields, which callers read directly after construction.
 */
package com.android.exchange;

/**
 * A wrapper for information about Change Folder {@link Request}.
 */
public class ChangeFolderRequest extends Request {
    public int mMode;
    public long mAccountId;
    public String mAccountSyncKey;
    public String mOldName;
    public String mNewName;

    public ChangeFolderRequest(int mode, long accountId, String accountSyncKey, String oldName,
            String newName) {
        super(-1L);
        mMode = mode;
        mAccountId = accountId;
        mAccountSyncKey = accountSyncKey;
        mOldName = oldName;
        mNewName = newName;
    }

    @Override
    public boolean equals(Object obj) {
        // Returns false for every argument, including this object itself.
        return false;
    }

    @Override
    public int hashCode() {
        // Every instance hashes to 0.
        return 0;
    }
}
