/*
 * Maps a blacklist row, holding a display name and an address, between provider cursors and
 * ContentValues. restoreBlackListWithId queries one row by id and passes the cursor to the
 * inherited getContent; restore reads columns by fixed index, and toContentValues builds the
 * values for writes.
 */
package com.android.emailcommon.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class BlackList extends EmailContent implements BlackListColumns{

    public static final String TABLE_NAME = "BlackList";
    
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI
            + "/blacklist");
    
    public String mBlackListDiaplayName;
    public String mBlackListAddress;
    
    /**
     * These indexes must match the order of CONTENT_PROJECTION, or restore reads the wrong
     * columns.
     */
    public static final int CONTENT_ID_COLUMN = 0;
    public static final int CONTENT_BLACKLIST_DISPLAYNAME_COLUMN = 1;
    public static final int CONTENT_BLACKLIST_ADDRESS_COLUMN = 2;
    
    public static final String[] CONTENT_PROJECTION = new String[] {
        "_id", BlackList_DisplayName, BlackList_Adress
    };
    
    public BlackList() {
        mBaseUri = CONTENT_URI;
    }
    
    public static BlackList restoreBlackListWithId(Context context, long messageId) {
        Uri u = ContentUris.withAppendedId(CONTENT_URI, messageId);
        Cursor c = context.getContentResolver().query(u, CONTENT_PROJECTION, null, null, null);
        try {
            if (c.moveToFirst()) {
                return getContent(c, BlackList.class);
            }
            // No row with that id yields null rather than an empty object.
            return null;
        } finally {
            // Runs on both paths, and also if getContent throws.
            c.close();
        }
    }

    @Override
    public void restore(Cursor c) {
        mBaseUri = CONTENT_URI;
        mId = c.getLong(CONTENT_ID_COLUMN);
        mBlackListDiaplayName = c.getString(CONTENT_BLACKLIST_DISPLAYNAME_COLUMN);
        mBlackListAddress = c.getString(CONTENT_BLACKLIST_ADDRESS_COLUMN);
    }

    @Override
    public ContentValues toContentValues() {
        // Only the two text columns are written; the id stays out.
        ContentValues values = new ContentValues();
        values.put(BlackList_DisplayName, mBlackListDiaplayName);
        values.put(BlackList_Adress, mBlackListAddress);
        return values;
    }
    
    public static ContentValues toContentValues(String[] items){
        ContentValues values = new ContentValues();
        // Expects the display name at index 0 and the address at index 1; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        values.put(BlackList_DisplayName, items[0]);
        values.put(BlackList_Adress, items[1]);
        return values;
    }
}
