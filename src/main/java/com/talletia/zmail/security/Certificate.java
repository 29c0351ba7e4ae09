/*
 * Represents one stored certificate record: owner address, validity dates, subject, issuer,
 * version, serial, key and private key data, file names, password and a default flag.
 * CONTENT_PROJECTION lists the columns in the order given by the CONTENT_*_COLUMN indices, so
 * cursor values can be read by position. toContentValues turns the fields into a name-keyed row
 * for writing.
 */
package com.talletia.zmail.security;

import android.content.ContentValues;

import java.util.Date;

/**
 * A class describing the certificate.
 */
public class Certificate extends ColumnsContent implements ColumnsContent.CertificateColumns  {

    public String mAddress;

    public Date mValidBegin;

    public Date mValidateEnd;

    public String mSubject;

    public String mVersion;

    public String mSerialID;

    public String mKey;

    public String mPassword;

    public String mSignatureAlgorithm;

    public String mFile;

    public String mName;

    public String mIssuer;

    /**
     * Written to the PRIVATE_KEY column by toContentValues.
     */
    public String mPrivateKeyFile;

    public String mPrivateKeyAlgorithm;

    public boolean mDefault;

    /**
     * Each index equals its column's position in CONTENT_PROJECTION; for example, PRIVATE_KEY is
     * at 12 and ISSUER at 13, matching their order there.
     */
    public static final int CONTENT_ID_COLUMN = 0;

    public static final int CONTENT_ADDRESS_COLUMN = 1;

    public static final int CONTENT_VALIDATE_BEGIN_COLUMN = 2;

    public static final int CONTENT_VALIDATE_END_COLUMN = 3;

    public static final int CONTENT_SUBJECT_COLUMN = 4;

    public static final int CONTENT_VERSION_COLUMN = 5;

    public static final int CONTENT_SERTIAL_ID_COLUMN = 6;

    public static final int CONTENT_KEY_COLUMN = 7;

    public static final int CONTENT_PASSWORD_COLUMN = 8;

    public static final int CONTENT_SIGNTURE_ALGORITHM_COLUMN = 9;

    public static final int CONTENT_FILE_COLUMN = 10;

    public static final int CONTENT_NAME_COLUMN = 11;

    public static final int CONTENT_PRIVATE_KEY_COLUMN = 12;

    public static final int CONTENT_ISSUER_COLUMN = 13;

    public static final int CONTENT_PRIVATE_KEY_ALGORITHM_COLUMN = 14;

    public static final int CONTENT_DEFAULT_COLUMN = 15;

    public static final String[] CONTENT_PROJECTION = new String[] {
            RECORD_ID, CertificateColumns.ADDRESS, CertificateColumns.VALIDATE_BEGIN, CertificateColumns.VALIDATE_END,
            CertificateColumns.SUBJECT, CertificateColumns.VERSION, CertificateColumns.SERTIAL_ID,
            CertificateColumns.KEY, CertificateColumns.PASSWORD, CertificateColumns.SIGNTURE_ALGORITHM, CertificateColumns.FILE,
            CertificateColumns.NAME,
            CertificateColumns.PRIVATE_KEY, CertificateColumns.ISSUER, CertificateColumns.PRIVATE_KEY_ALGORITHM, CertificateColumns.DEFAULT
    };

    /**
     * Constructs and returns a ContentValues object with all of the data in this Certificate
     * object.
     *
     * @return a ContentValues object with all of Certificate data
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put(CertificateColumns.ADDRESS, mAddress.toLowerCase());
        values.put(CertificateColumns.FILE, mFile);
        values.put(CertificateColumns.KEY, mKey);
        values.put(CertificateColumns.NAME, mName);
        values.put(CertificateColumns.PASSWORD, mPassword);
        values.put(CertificateColumns.SERTIAL_ID, mSerialID);
        values.put(CertificateColumns.SIGNTURE_ALGORITHM, mSignatureAlgorithm);
        values.put(CertificateColumns.SUBJECT, mSubject);
        // getTime() gives milliseconds since the epoch, so both validity dates are stored as long
        // values rather than Date objects.
        values.put(CertificateColumns.VALIDATE_BEGIN, mValidBegin.getTime());
        values.put(CertificateColumns.VALIDATE_END, mValidateEnd.getTime());
        values.put(CertificateColumns.VERSION, mVersion);
        values.put(CertificateColumns.PRIVATE_KEY, mPrivateKeyFile);
        values.put(CertificateColumns.ISSUER, mIssuer);
        values.put(CertificateColumns.PRIVATE_KEY_ALGORITHM, mPrivateKeyAlgorithm);
        values.put(CertificateColumns.DEFAULT, mDefault);

        // mId is never put, so the _id column is left out of the returned values.
        return values;
    }
}
