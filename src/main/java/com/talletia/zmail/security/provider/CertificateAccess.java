/*
 * Stores and looks up certificates through the content provider at CONTENT_URI, using the
 * application context from ProviderApplication in every method. Single-row lookups by serial ID or
 * row id return the first match or a null or 0 result. List queries, filtered by address, by a
 * present key or not at all, collect every matching row and rebuild each one with restore.
 * getSimpleCertificatesByEmailAddress instead fills only a few fields and orders default
 * certificates first. Save and update follow a saved-state rule: an object is inserted once and
 * only updated afterwards. setEmailAddressDefaultCertificate clears the default flag across an
 * address before setting it on one certificate.
 */
package com.talletia.zmail.security.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;

import com.talletia.zmail.security.Certificate;
import com.talletia.zmail.security.ProviderApplication;

import java.util.ArrayList;
import java.util.Date;

public class CertificateAccess {
    public static final String AUTHORITY = "com.talletia.zmail.security.provider";
    public static final String TABLE_NAME = "Certificate";
    public static final Uri CONTENT_URI_BASE = Uri
            .parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY);
    /**
     * Appends "/certificate" to the base URI; saveCertificate reads the new id from path segment 1
     * of URIs under this path.
     */
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_BASE + "/certificate");

    /**
     * One shared instance, created lazily by getInstance; the class keeps no other state.
     */
    private static CertificateAccess mInstance = null;

    /**
     * The first call creates the instance and every later call returns that same object.
     */
    public static CertificateAccess getInstance() {
        if (mInstance == null) {
            mInstance = new CertificateAccess();
        }
        return mInstance;
    }

    /**
     * get certificate for specified serial ID
     * 
     * @param serialID
     *            serial ID of certificate
     * @return certificate object
     */
    public Certificate getCertificate(String serialID) {
        Context context = ProviderApplication.getInstance().getApplicationContext();
        // String.valueOf turns a null serialID into the text "null". sqlEscapeString wraps the
        // value in single quotes and doubles any quote inside, e.g. O'1 becomes 'O''1', so the
        // selection stays a single literal.
        String where = "serialID" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(serialID));
        Cursor result = null;

        Certificate certificate = null;
        try {
            result = context.getContentResolver().query(CONTENT_URI,
                    Certificate.CONTENT_PROJECTION, where, null, null);
            // Only the first row is used; when nothing matches the method returns null.
            if (result.moveToNext()) {
                certificate = restore(result);
            }
        } finally {
            if (result != null) {
                result.close();
            }
        }

        return certificate;
    }

    /**
     * get certificate for specified ID
     * 
     * @param certificateID
     *            ID of certificate
     * @return certificate object
     */
    public Certificate getCertificate(long certificateID) {
        Context context = ProviderApplication.getInstance().getApplicationContext();
        // The id is a long, so the concatenated selection holds only digits, e.g. "_id=42".
        String where = BaseColumns._ID + "=" + Long.toString(certificateID);
        Cursor result = null;

        Certificate certificate = null;
        try {
            result = context.getContentResolver().query(CONTENT_URI,
                    Certificate.CONTENT_PROJECTION, where, null, null);
            if (result.moveToNext()) {
                certificate = restore(result);
            }
        } finally {
            if (result != null) {
                result.close();
            }
        }

        return certificate;
    }

    /**
     * get certificates for specified email address
     * 
     * @param email
     *            email address
     * @return list of certificates
     */
    public ArrayList<Certificate> getCertificatesByEmailAddress(String email) {
        ArrayList<Certificate> certs = new ArrayList<Certificate>();
        Context context = ProviderApplication.getInstance().getApplicationContext();

        // The address is lowercased before escaping, so input such as "User" is compared as
        // "user". A null email throws NullPointerException here, before any query runs.
        String where = "address" + "=" + DatabaseUtils.sqlEscapeString(email.toLowerCase());
        Cursor result = null;

        try {
            result = context.getContentResolver().query(CONTENT_URI,
                    Certificate.CONTENT_PROJECTION, where, null, null);
            // Every matching row is added; when nothing matches the result is an empty list, not
            // null.
            while (result.moveToNext()) {
                Certificate certificate = restore(result);
                certs.add(certificate);
            }
        } finally {
            if (result != null) {
                result.close();
            }
        }

        return certs;
    }

    /**
     * Six columns that getSimpleCertificatesByEmailAddress reads by index 0 to 5; their order here
     * fixes those indexes.
     */
    private static final String[] CONTENT_PROJECTION_SIMPLE = new String[] { BaseColumns._ID,
            "address", "validBegin", "validateEnd",
            "file", "defaultCertificate" };

    /**
     * just get simple certificate information for specified email address
     * 
     * @param email
     *            email address
     * @return certificate info object
     */
    public ArrayList<Certificate> getSimpleCertificatesByEmailAddress(String email) {
        ArrayList<Certificate> certs = new ArrayList<Certificate>();
        Context context = ProviderApplication.getInstance().getApplicationContext();

        String where = "address" + "=" + DatabaseUtils.sqlEscapeString(email.toLowerCase());
        Cursor result = null;

        // Rows with defaultCertificate set come first, and ties fall back to ascending _id. For
        // example, id 3 as default with ids 1 and 5 not default come back as 3, 1, 5.
        String sort = "defaultCertificate" + " desc, " + BaseColumns._ID;
        Date now = new Date();
        try {
            result = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION_SIMPLE,
                    where, null, sort);
            while (result.moveToNext()) {
                Certificate certificate = new Certificate();
                certificate.mId = result.getLong(0);
                certificate.mAddress = result.getString(1);
                // The validity bounds are stored as milliseconds since the epoch and wrapped in
                // Date; this variant reads no serial, key or subject.
                certificate.mValidBegin = new Date(result.getLong(2));
                certificate.mValidateEnd = new Date(result.getLong(3));
                certificate.mFile = result.getString(4);
                // Only a stored 1 counts as default.
                certificate.mDefault = result.getLong(5) == 1;

                certs.add(certificate);
            }
        } finally {
            if (result != null) {
                result.close();
            }
        }

        return certs;
    }

    /**
     * get all private certificate stored.
     * 
     * @return all certificates list
     */
    public ArrayList<Certificate> getAllPrivateCert() {
        ArrayList<Certificate> certs = new ArrayList<Certificate>();
        Context context = ProviderApplication.getInstance().getApplicationContext();

        // Certificates count as private when their key column holds a value; rows with a null key
        // are skipped.
        String where = "key" + " is not NUll";
        Cursor result = null;

        try {
            result = context.getContentResolver().query(CONTENT_URI,
                    Certificate.CONTENT_PROJECTION, where, null, null);
            while (result.moveToNext()) {
                Certificate certificate = restore(result);
                certs.add(certificate);
            }
        } finally {
            if (result != null) {
                result.close();
            }
        }

        return certs;
    }

    /**
     * get all certificate stored.
     * 
     * @return all certificates list
     */
    public ArrayList<Certificate> getAllCertificate() {
        ArrayList<Certificate> certs = new ArrayList<Certificate>();
        Context context = ProviderApplication.getInstance().getApplicationContext();

        // A null selection makes the query return every row.
        String where = null;
        Cursor result = null;

        try {
            result = context.getContentResolver().query(CONTENT_URI,
                    Certificate.CONTENT_PROJECTION, where, null, null);
            while (result.moveToNext()) {
                Certificate certificate = restore(result);
                certs.add(certificate);
            }
        } finally {
            if (result != null) {
                result.close();
            }
        }

        return certs;
    }

    /**
     * save certificate into database
     * 
     * @param certificate
     *            certificate object
     * @return saved certificate
     */
    public Certificate saveCertificate(Certificate certificate) {
        Context context = ProviderApplication.getInstance().getApplicationContext();

        // Objects that are already saved are refused with UnsupportedOperationException; they go
        // through updateCertificate instead.
        if (certificate.isSaved()) {
            throw new UnsupportedOperationException();
        } else {
            Uri res = context.getContentResolver().insert(CONTENT_URI, certificate.toContentValues());
            // The returned URI ends in "certificate/<id>", so path segment 1 is the new row id,
            // e.g. "certificate/42" sets mId to 42.
            certificate.mId = Long.parseLong(res.getPathSegments().get(1));
        }

        return certificate;
    }

    /**
     * update certificate into database
     * 
     * @param certificate
     *            certificate object
     * @return updated certificate
     */
    public Certificate updateCertificate(Certificate certificate) {
        Context context = ProviderApplication.getInstance().getApplicationContext();

        // Unsaved objects are refused, because mId must hold a row id before the update URI can be
        // built.
        if (!certificate.isSaved()) {
            throw new UnsupportedOperationException();
        } else {
            ContentValues cv = certificate.toContentValues();
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, certificate.mId);
            context.getContentResolver().update(uri, cv, null, null);
        }

        return certificate;
    }

    /**
     * delete Certificate
     * 
     * @param CertificateID
     *            ID of certificate
     */
    public int deleteCertificate(long CertificateID) {
        Context context = ProviderApplication.getInstance().getApplicationContext();
        // Returns the number of rows the resolver reports as deleted for this _id.
        return context.getContentResolver().delete(CONTENT_URI,
                BaseColumns._ID + "=" + String.valueOf(CertificateID), null);
    }

    /**
     * delete all certificates
     */
    public void clearCertificates() {
        Context context = ProviderApplication.getInstance().getApplicationContext();

        // A null selection removes every certificate row.
        context.getContentResolver().delete(CONTENT_URI, null, null);
    }

    /**
     * get certificates count.
     * 
     * @return certificates count
     */
    public int getCertificatesCount() {
        Context context = ProviderApplication.getInstance().getApplicationContext();

        int mailCount = 0;
        // Without a context no query runs and the count stays 0.
        if (context != null) {
            Cursor c = null;
            try {
                // The aggregate count(*) is the only column requested, so the single result row
                // holds the total at index 0.
                String[] projection = { "count(*)" };
                c = context.getContentResolver().query(CONTENT_URI, projection, null, null, null);
                if (c.moveToFirst()) {
                    mailCount = c.getInt(0);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return mailCount;
    }

    /**
     * restore certificate object from cursor
     * 
     * @param c
     *            cursor
     * @return restored object
     */
    private Certificate restore(Cursor c) {
        Certificate certificate = new Certificate();

        // Columns are read by fixed position, so these indexes must match the column order of
        // Certificate.CONTENT_PROJECTION; reordering that projection would shift every field.
        certificate.mId = c.getLong(0);
        certificate.mAddress = c.getString(1);
        certificate.mFile = c.getString(10);
        certificate.mKey = c.getString(7);
        certificate.mName = c.getString(11);
        certificate.mPassword = c.getString(8);
        certificate.mSerialID = c.getString(6);
        certificate.mSignatureAlgorithm = c.getString(9);
        certificate.mSubject = c.getString(4);
        // The end bound comes from index 3 and the begin bound from index 2. Both hold
        // milliseconds since the epoch.
        certificate.mValidateEnd = new Date(c.getLong(3));
        certificate.mValidBegin = new Date(c.getLong(2));
        certificate.mVersion = c.getString(5);
        certificate.mPrivateKeyFile = c.getString(12);
        certificate.mIssuer = c.getString(13);
        certificate.mPrivateKeyAlgorithm = c.getString(14);
        // Only a stored 1 counts as default; any other value gives false.
        certificate.mDefault = c.getInt(15) == 1;

        return certificate;
    }

    /**
     * get certificate ID for serialID
     * 
     * @param serialID
     *            serial ID of certificate
     * @return certificate id, return 0 if not found any certificate
     */
    public long getCertificateID(String serialID) {
        Context context = ProviderApplication.getInstance().getApplicationContext();
        String where = "serialID" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(serialID));
        Cursor result = null;

        long certID = 0;
        try {
            // The column at index 0 of ID_PROJECTION is read as the id. certID stays 0 when no row
            // matches the serial.
            result = context.getContentResolver().query(CONTENT_URI, Certificate.ID_PROJECTION,
                    where, null, null);
            if (result.moveToNext()) {
                certID = result.getLong(0);
            }
        } finally {
            if (result != null) {
                result.close();
            }
        }

        return certID;
    }

    /**
     * set default certificate for email address
     * 
     * @param emailAddress
     *            email address, or null to just clear the default flag of the certificate
     * @param certificateID
     *            ID of certificate
     */
    public void setEmailAddressDefaultCertificate(String emailAddress, long certificateID) {
        Context context = ProviderApplication.getInstance().getApplicationContext();

        ContentValues cv = new ContentValues();
        // With an address, two updates run in this order: first every certificate of the
        // lowercased address is cleared, then the given one is flagged. Swapping them would clear
        // the flag that had just been set.
        if (emailAddress != null) {
            cv.put("defaultCertificate", false);
            String where = "address" + "=" + DatabaseUtils.sqlEscapeString(emailAddress.toLowerCase());
            context.getContentResolver().update(CONTENT_URI, cv, where, null);

            Uri uri = ContentUris.withAppendedId(CONTENT_URI, certificateID);
            cv = new ContentValues();
            cv.put("defaultCertificate", true);
            // The update targets the row URI for certificateID and also passes the same address
            // selection.
            context.getContentResolver().update(uri, cv, where, null);
        } else {
            // Without an address, only this certificate's default flag is cleared and no other row
            // is touched.
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, certificateID);
            cv = new ContentValues();
            cv.put("defaultCertificate", false);
            context.getContentResolver().update(uri, cv, null, null);
        }
    }
}
