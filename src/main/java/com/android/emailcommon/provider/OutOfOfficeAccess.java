/*
 * Reads, writes and deletes out-of-office setting rows through the ContentResolver, using the same
 * pattern as NoteAccess: selections built as strings, rows restored from CONTENT_PROJECTION, and
 * cursors closed in finally.
 */
package com.android.emailcommon.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class OutOfOfficeAccess {

	/**
	 * Returns the row whose _id matches, or null when none does.
	 */
	static public OutOfOfficeSetting getOutOfOfficeSetting(Context context, long oofId) {
        Cursor c = null;
        OutOfOfficeSetting oof = null;
        String sWhere = OutOfOfficeSetting.ID  + "=" ;
        sWhere += Long.toString(oofId);
        try {
            c = context.getContentResolver().query(OutOfOfficeSetting.CONTENT_URI,
            		OutOfOfficeSetting.CONTENT_PROJECTION,
            		sWhere, null, null);
            if (c.moveToNext()) {
            	oof = new OutOfOfficeSetting();
            	oof.restore(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return oof;
    }
	
	/**
	 * If several rows share the account id, only the first one the cursor returns is used.
	 */
	static public OutOfOfficeSetting getOutOfOfficeSettingByAccountId(Context context, long accountId) {
		Cursor c = null;
        OutOfOfficeSetting oof = null;
        String sWhere = OutOfOfficeSetting.ACCOUNT_ID  + "=" ;
        sWhere += Long.toString(accountId);
        try {
            c = context.getContentResolver().query(OutOfOfficeSetting.CONTENT_URI,
            		OutOfOfficeSetting.CONTENT_PROJECTION,
            		sWhere, null, null);
            if (c.moveToNext()) {
            	oof = new OutOfOfficeSetting();
            	oof.restore(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return oof;
	}

    /**
     * Throws for a setting that isSaved reports as stored, then sets mId from the second path
     * segment of the insert URI.
     */
    static public OutOfOfficeSetting saveOutOfOffice(Context context, OutOfOfficeSetting oof) {
        if (oof.isSaved()) {
            throw new UnsupportedOperationException();
        }
        Uri res = context.getContentResolver().insert(OutOfOfficeSetting.CONTENT_URI,
        		oof.toContentValues());
        oof.mId = Long.parseLong(res.getPathSegments().get(1));
        return oof;
    }

    /**
     * Throws unless the setting is stored; rewrites every column from toContentValues at the row
     * for mId.
     */
    static public OutOfOfficeSetting updateOutOfOffice(Context context, OutOfOfficeSetting oof) {
        if (!oof.isSaved()) {
            throw new UnsupportedOperationException();
        }
        ContentValues cv = oof.toContentValues();
        Uri uri = ContentUris.withAppendedId(OutOfOfficeSetting.CONTENT_URI, oof.mId);
        context.getContentResolver().update(uri, cv, null, null);
        
        return oof;
    }
    
    static public void deleteOutOfOffice(Context context, long oofID) {
        String where = OutOfOfficeSetting.ID + "=" + String.valueOf(oofID);
        context.getContentResolver().delete(OutOfOfficeSetting.CONTENT_URI, where, null);
    }
    
    /**
     * Deletes every row whose account id is at least baseId. OutOfOfficeController passes 100000
     * and stores its temporary copies at 100000 plus the real account id, so the copy for account
     * 3, stored as 100003, is removed.
     */
    static public void clearTempOutOfOffice(Context context, long baseId) {
    	String where = OutOfOfficeSetting.ACCOUNT_ID + ">=" + String.valueOf(baseId);
		context.getContentResolver().delete(OutOfOfficeSetting.CONTENT_URI, where, null);
    }
}
