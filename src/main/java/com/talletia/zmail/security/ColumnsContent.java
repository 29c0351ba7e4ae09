package com.talletia.zmail.security;

import android.content.ContentValues;

/**
 * base class column value class
 *
 */
public abstract class ColumnsContent {

    /**
     * table field
     */
    public static final String RECORD_ID = "_id";

    /**
     * column field
     */
    public static final String FIELD_COLUMN_NAME = "field";

    /**
     * column add
     */
    public static final String ADD_COLUMN_NAME = "add";

    /**
     * Single-column projection for _id, which is read at ID_PROJECTION_COLUMN.
     */
    public static final String[] ID_PROJECTION = new String[] {
            RECORD_ID
    };
    public static final int ID_PROJECTION_COLUMN = 0;

    /**
     * record id; NOT_SAVED while the record is not stored in the database.
     */
    public long mId = NOT_SAVED;

    /**
     * the id field default value meaning the value does not comes from the certification database.
     */
    private static final int NOT_SAVED = -1;

    /**
     * returns whether this record has been saved to the local database.
     */
    public boolean isSaved() {
        // Any id other than -1 counts as saved, including 0.
        return (mId != NOT_SAVED);
    }


    /**
     * this interface describe the Account And Certificate Column.
     */
    public interface AccountAndCertificateColumns {

        /**
         * table field
         */
        public static final String ID = RECORD_ID;

        /**
         * table field,accountID is the ID filed of the Account table
         */
        public static final String ACCOUNT_ID = "accountID";

        /**
         * table field,certID is the ID field of the Certification table.
         */
        public static final String CERT_ID = "certID";

        /**
         * table field, whether the certificate is data signed certificate.
         */
        public static final String IS_SIGNATURE = "isSignature";

        /**
         * table field, whether the certificate is encrpted certificate.
         */
        public static final String IS_ENCRYPTION = "isEncryption";

        /**
         * table field, algorithm for singature
         */
        public static final String CONTENT_SIGNATURE_ALGORITHM = "contentSignatureAlgorithm";

        /**
         * table field, algorithm for encryption
         */
        public static final String CONTENT_ENCRYPTION_ALGORITHM = "contentEncryptionAlgorithm";

        /**
         * table field, whether the certificate is a default signature certificate
         */
        public static final String DEFAULT_SIGNATURE = "defaultSignature";

        /**
         * table field, whether the certificate is a default encryption certificate.
         */
        public static final String DEFAULT_ENCRYPTION = "defaultEncryption";

        /**
         * table field, whether the certificate is a default clear signature certificate
         */
        public static final String DEFAULT_CLEAR_SIGNATURE = "defaultClearSignature";

    }

    /**
     * this interface describes the Certificate Column.
     */
    public interface CertificateColumns {

        /**
         * table field
         */
        public static final String ID = RECORD_ID;

        /**
         * table field, email address of certificate.
         */
        public static final String ADDRESS = "address";

        /**
         * table field, validate begin date of certificate
         */
        public static final String VALIDATE_BEGIN = "validBegin";

        /**
         * Table field, validate end date of certificate
         */
        public static final String VALIDATE_END = "validateEnd";

        /**
         * table field, subject of certificate.
         */
        public static final String SUBJECT = "subject";

        /**
         * table field, version of the certificate
         */
        public static final String VERSION = "version";

        /**
         * table field, serial id of certificate.
         */
        public static final String SERTIAL_ID = "serialID";
    

        /**
         * table field, public key of certificate
         */
        public static final String KEY = "key";
    

        /**
         * table field, password of certificate
         */
        public static final String PASSWORD = "password";
    

        /**
         * table field, algorithm of certificate's signature
         */
        public static final String SIGNTURE_ALGORITHM = "signatureAlgorithm";
    

        /**
         * table field, the file which the certificate stored.
         */
        public static final String FILE = "file";
    

        /**
         * table field, the file name of the certificate
         */
        public static final String NAME = "name";


        /**
         * table field, issuer of certificate.
         */
        public static final String ISSUER = "issuer";


        /**
         * table field, private key file of certificate.
         */
        public static final String PRIVATE_KEY = "privateKey";


        /**
         * table field, the algorithm of the private key.
         */
        public static final String PRIVATE_KEY_ALGORITHM = "privateKeyAlgorithm";


        /**
         * table field, whether it is the default certificate
         */
        public static final String DEFAULT = "defaultCertificate";


    }

    /**
     * it returns the local database value of the ColumnsContent.
     */
    public abstract ContentValues toContentValues();
}
