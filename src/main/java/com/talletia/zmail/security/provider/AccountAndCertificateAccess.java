/*
 * Reads and writes links between accounts and certificates through the content provider at
 * CONTENT_URI, using the application context from ProviderApplication in every method. Lookups
 * build a selection from a numeric id, keep only the first matching row and rebuild it with
 * restore. Inserts and updates send the object's toContentValues. An object must go through
 * saveAccountAndCertificate before updateAccountAndCertificate will accept it, and the insert
 * writes the new row id back into mId. Each cursor is closed in a finally block, so a failed read
 * still releases it.
 */
package com.talletia.zmail.security.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.talletia.zmail.security.AccountAndCertificate;
import com.talletia.zmail.security.ProviderApplication;

public class AccountAndCertificateAccess {
    public static final String AUTHORITY = "com.talletia.zmail.security.provider";
    public static final String TABLE_NAME = "AccountAndCertificate";
    public static final Uri CONTENT_URI_BASE = Uri
            .parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY);
    /**
     * Appends "/account_and_certificate" to the base URI; saveAccountAndCertificate relies on this
     * single path segment when it reads the new id from segment 1.
     */
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_BASE
            + "/account_and_certificate");

    /**
     * One shared instance, created lazily by getInstance; the class keeps no other state.
     */
    private static AccountAndCertificateAccess mInstance = null;

    /**
     * The first call creates the instance and every later call returns that same object.
     */
    public static AccountAndCertificateAccess getInstance() {
        if (mInstance == null) {
            mInstance = new AccountAndCertificateAccess();
        }
        return mInstance;
    }

    /**
     * get AccountAndCertificate for specified id
     * 
     * @param AccountAndCertificateID
     *            identity ID
     * @return AccountAndCertificate object, return null if no AccountAndCertificate founded.
     */
    public AccountAndCertificate getAccountAndCertificate(long AccountAndCertificateID) {
        Context context = ProviderApplication.getInstance().getApplicationContext();
        // The id is a long, so the concatenated selection holds only digits and an optional minus
        // sign, e.g. id 7 gives "_id=7".
        String where = BaseColumns._ID + "=" + Long.toString(AccountAndCertificateID);
        Cursor result = null;

        AccountAndCertificate accountAndCertificate = null;
        try {
            result = context.getContentResolver().query(CONTENT_URI,
                    AccountAndCertificate.CONTENT_PROJECTION, where, null, null);
            // Only the first row is used; when nothing matches the method returns null.
            if (result.moveToNext()) {
                accountAndCertificate = restore(result);
            }
        } finally {
            if (result != null) {
                result.close();
            }
        }

        return accountAndCertificate;
    }

    /**
     * get AccountAndCertificate for specified account id
     * 
     * @param accountID
     *            account id
     * @return AccountAndCertificate object, return null if no AccountAndCertificate founded.
     */
    public AccountAndCertificate getAccountAndCertificateByAccountID(long accountID) {
        Context context = ProviderApplication.getInstance().getApplicationContext();
        // Filters on the accountID column rather than _id, so the link is found by its account and
        // not by its own row id.
        String where = "accountID" + "=" + Long.toString(accountID);
        Cursor result = null;

        AccountAndCertificate accountAndCertificate = null;
        try {
            result = context.getContentResolver().query(CONTENT_URI,
                    AccountAndCertificate.CONTENT_PROJECTION, where, null, null);
            // If several rows share this account id, only the first one the provider returns is
            // restored.
            if (result.moveToNext()) {
                accountAndCertificate = restore(result);
            }
        } finally {
            if (result != null) {
                result.close();
            }
        }

        return accountAndCertificate;
    }

    /**
     * get certificate ID for specified Account ID
     * 
     * @param accountID
     *            Account ID
     * @return certificate ID
     */
    public long getCertificateIDByAccountID(long accountID) {
        Context context = ProviderApplication.getInstance().getApplicationContext();
        String where = "accountID" + "=" + Long.toString(accountID);
        Cursor result = null;

        // Stays 0 when no row matches, so callers get 0 when the account has no linked
        // certificate.
        long certificateID = 0;
        // Only the certID column is requested, so index 0 below is that column.
        String[] projection = { "certID" };
        try {
            result = context.getContentResolver().query(CONTENT_URI, projection, where, null, null);
            if (result.moveToNext()) {
                certificateID = result.getLong(0);
            }
        } finally {
            if (result != null) {
                result.close();
            }
        }

        return certificateID;
    }

    /**
     * save AccountAndCertificate into database
     * 
     * @param accountAndCertificate
     *            AccountAndCertificate object
     * @return saved AccountAndCertificate
     */
    public AccountAndCertificate saveAccountAndCertificate(AccountAndCertificate accountAndCertificate) {
        Context context = ProviderApplication.getInstance().getApplicationContext();

        // Objects that are already saved are refused with UnsupportedOperationException; they go
        // through updateAccountAndCertificate instead.
        if (accountAndCertificate.isSaved()) {
            throw new UnsupportedOperationException();
        } else {
            Uri res = context.getContentResolver().insert(CONTENT_URI,
                    accountAndCertificate.toContentValues());
            // The returned URI ends in "account_and_certificate/<id>", so path segment 1 is the
            // new row id, e.g. "account_and_certificate/12" sets mId to 12.
            accountAndCertificate.mId = Long.parseLong(res.getPathSegments().get(1));
        }

        return accountAndCertificate;
    }

    /**
     * update AccountAndCertificate into database
     * 
     * @param accountAndCertificate
     *            AccountAndCertificate object
     * @return updated object
     */
    public AccountAndCertificate updateAccountAndCertificate(AccountAndCertificate accountAndCertificate) {
        Context context = ProviderApplication.getInstance().getApplicationContext();

        // Unsaved objects are refused, because mId must hold a row id before the update URI can be
        // built.
        if (!accountAndCertificate.isSaved()) {
            throw new UnsupportedOperationException();
        } else {
            ContentValues cv = accountAndCertificate.toContentValues();
            // Appends mId to the URI to target one row, e.g. mId 12 gives
            // ".../account_and_certificate/12"; no extra selection is passed.
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, accountAndCertificate.mId);
            context.getContentResolver().update(uri, cv, null, null);
        }

        return accountAndCertificate;
    }

    /**
     * delete AccountAndCertificate
     * 
     * @param AccountAndCertificateID
     *            identity ID
     */
    public void deleteAccountAndCertificate(long AccountAndCertificateID) {
        Context context = ProviderApplication.getInstance().getApplicationContext();
        context.getContentResolver().delete(CONTENT_URI,
                BaseColumns._ID + "=" + String.valueOf(AccountAndCertificateID), null);
    }

    /**
     * Deletes every link whose accountID matches, unlike deleteAccountAndCertificate, which
     * selects by the row's own _id.
     */
    public void deleteAccountCertificate(long accountID) {
        Context context = ProviderApplication.getInstance().getApplicationContext();
        context.getContentResolver().delete(CONTENT_URI,
                "accountID" + "=" + String.valueOf(accountID), null);
    }

    /**
     * restore AccountAndCertificate object from cursor
     * 
     * @param c
     *            cursor
     * @return restored object
     */
    private AccountAndCertificate restore(Cursor c) {
        AccountAndCertificate accountAndCertificate = new AccountAndCertificate();

        // Columns are read by fixed position, so these indexes must match the column order of
        // AccountAndCertificate.CONTENT_PROJECTION used by the queries; reordering that projection
        // would shift every field.
        accountAndCertificate.mId = c.getLong(0);
        accountAndCertificate.mAccountID = c.getLong(1);
        accountAndCertificate.mCertID = c.getLong(2);
        accountAndCertificate.mContentEncryptionAlgorithm = c.getInt(6);
        accountAndCertificate.mContentSignatureAlgorithm = c.getInt(5);
        // Flags are stored as integers, and only the value 1 maps to true; 0 or any other number
        // gives false.
        accountAndCertificate.mDefaultClearSignature = c.getInt(9) == 1 ? true : false;
        accountAndCertificate.mDefaultEncryption = c.getInt(8) == 1 ? true : false;
        accountAndCertificate.mDefaultSignature = c.getInt(7) == 1 ? true : false;
        accountAndCertificate.mIsEncryption = c.getInt(4) == 1 ? true : false;
        accountAndCertificate.mIsSignature = c.getInt(3) == 1 ? true : false;

        return accountAndCertificate;
    }
}
