/*
 * Holds one account's ActiveSync policy as public fields and moves item values in and out of them
 * by name through reflection. fillPolicyData and getPolicyData both put "m" in front of the key,
 * look up that public field and convert by the field's type, so the key constants, the field names
 * and the stored keys must agree letter for letter. AccountId has no "m" prefix, so no key reaches
 * it and it is set directly. clone gives an independent copy that can be changed without touching
 * the original.
 */
package com.android.emailcommon.provider;

import java.lang.reflect.Field;

/**
 * An account's ActiveSync policy. A new one holds the values of an account under no policy:
 * everything allowed, nothing required, no limits (0, or -1 where 0 would be a limit).
 * Each key names its field without the leading "m"; PolicyItem rows store the values as text:
 * booleans "1"/"0", numbers in decimal, the policy key as it is.
 */
public class EASPolicy implements Cloneable {
    /**
     * Each constant must equal its field's name without the "m", case included. A key that names
     * no field is ignored by fillPolicyData and reads as null from getPolicyData, with no error
     * raised.
     */
    public static final String POLICY_KEY = "PolicyKey";
    public static final String ALLOW_BLUETOOTH = "AllowBluetooth";
    public static final String ALLOW_BROWSER = "AllowBrowser";
    public static final String ALLOW_CAMERA = "AllowCamera";
    public static final String ALLOW_CONSUMER_EMAIL = "AllowConsumerEmail";
    public static final String ALLOW_DESKTOP_SYNC = "AllowDesktopSync";
    public static final String ALLOW_HTML_EMAIL = "AllowHTMLEmail";
    public static final String ALLOW_INTERNET_SHARING = "AllowInternetSharing";
    public static final String ALLOW_IRDA = "AllowIrDA";
    public static final String ALLOW_POP_IMAP_EMAIL = "AllowPOPIMAPEmail";
    public static final String ALLOW_REMOTE_DESKTOP = "AllowRemoteDesktop";
    public static final String ALLOW_SIMPLE_DEVICE_PASSWORD = "AllowSimpleDevicePassword";
    public static final String ALLOW_SMIME_ENCRYPTION_ALGORITHM_NEGOTIATION =
            "AllowSMIMEEncryptionAlgorithmNegotiation";
    public static final String ALLOW_SMIME_SOFT_CERTS = "AllowSMIMESoftCerts";
    public static final String ALLOW_STORAGE_CARD = "AllowStorageCard";
    public static final String ALLOW_TEXT_MESSAGING = "AllowTextMessaging";
    public static final String ALLOW_UNSIGNED_APPLICATIONS = "AllowUnsignedApplications";
    public static final String ALLOW_UNSIGNED_INSTALLATION_PACKAGES =
            "AllowUnsignedInstallationPackages";
    public static final String ALLOW_WIFI = "AllowWifi";
    public static final String ALPHA_NUMERIC_DEVICE_PASSWORD_REQUIRED =
            "AlphaNumericDevicePasswordRequired";
    public static final String ATTACHMENTS_ENABLED = "AttachmentsEnabled";
    public static final String DEVICE_PASSWORD_ENABLED = "DevicePasswordEnabled";
    public static final String DEVICE_PASSWORD_EXPIRATION = "DevicePasswordExpiration";
    public static final String DEVICE_PASSWORD_HISTORY = "DevicePasswordHistory";
    public static final String MAX_ATTACHMENT_SIZE = "MaxAttachmentSize";
    public static final String MAX_CALENDAR_AGE_FILTER = "MaxCalendarAgeFilter";
    public static final String MAX_DEVICE_PASSWORD_FAILED_ATTEMPTS =
            "MaxDevicePasswordFailedAttempts";
    public static final String MAX_EMAIL_AGE_FILTER = "MaxEmailAgeFilter";
    public static final String MAX_EMAIL_BODY_TRUNCATION_SIZE = "MaxEmailBodyTruncationSize";
    public static final String MAX_EMAIL_HTML_BODY_TRUNCATION_SIZE =
            "MaxEmailHTMLBodyTruncationSize";
    public static final String MAX_INACTIVITY_TIME_DEVICE_LOCK = "MaxInactivityTimeDeviceLock";
    public static final String MIN_DEVICE_PASSWORD_COMPLEX_CHARACTERS =
            "MinDevicePasswordComplexCharacters";
    public static final String MIN_DEVICE_PASSWORD_LENGTH = "MinDevicePasswordLength";
    public static final String PASSWORD_RECOVERY_ENABLED = "PasswordRecoveryEnabled";
    public static final String REQUIRE_DEVICE_ENCRYPTION = "RequireDeviceEncryption";
    public static final String REQUIRE_ENCRYPTED_SMIME_MESSAGES = "RequireEncryptedSMIMEMessages";
    public static final String REQUIRE_ENCRYPTION_SMIME_ALGORITHM =
            "RequireEncryptionSMIMEAlgorithm";
    public static final String REQUIRE_MANUAL_SYNC_WHEN_ROAMING = "RequireManualSyncWhenRoaming";
    public static final String REQUIRE_SIGNED_SMIME_ALGORITHM = "RequireSignedSMIMEAlgorithm";
    public static final String REQUIRE_SIGNED_SMIME_MESSAGES = "RequireSignedSMIMEMessages";
    public static final String REQUIRE_STORAGE_CARD_ENCRYPTION = "RequireStorageCardEncryption";
    public static final String REMOTE_WIPE = "RemoteWipe";

    /** The account this policy belongs to. */
    public long AccountId;

    /**
     * This is stored and read back as plain text; fillPolicyData sets it with Field.set because it
     * is neither a boolean nor an int.
     */
    public String mPolicyKey = "0";
    /** 0 disabled, 1 hands-free only, 2 allowed. */
    public int mAllowBluetooth = 2;
    public boolean mAllowBrowser = true;
    public boolean mAllowCamera = true;
    public boolean mAllowConsumerEmail = true;
    public boolean mAllowDesktopSync = true;
    public boolean mAllowHTMLEmail = true;
    public boolean mAllowInternetSharing = true;
    public boolean mAllowIrDA = true;
    public boolean mAllowPOPIMAPEmail = true;
    public boolean mAllowRemoteDesktop = true;
    public boolean mAllowSimpleDevicePassword = true;
    /** 0 no negotiation, 1 strong algorithms only, 2 any algorithm. */
    public int mAllowSMIMEEncryptionAlgorithmNegotiation = 2;
    public boolean mAllowSMIMESoftCerts = true;
    public boolean mAllowStorageCard = true;
    public boolean mAllowTextMessaging = true;
    public boolean mAllowUnsignedApplications = true;
    public boolean mAllowUnsignedInstallationPackages = true;
    public boolean mAllowWifi = true;
    public boolean mAlphaNumericDevicePasswordRequired = false;
    public boolean mAttachmentsEnabled = true;
    public boolean mDevicePasswordEnabled = false;
    public int mDevicePasswordExpiration = 0;
    public int mDevicePasswordHistory = 0;
    public int mMaxAttachmentSize = 0;
    public int mMaxCalendarAgeFilter = 0;
    public int mMaxDevicePasswordFailedAttempts = 0;
    public int mMaxEmailAgeFilter = 0;
    public int mMaxEmailBodyTruncationSize = -1;
    public int mMaxEmailHTMLBodyTruncationSize = -1;
    public int mMaxInactivityTimeDeviceLock = 0;
    public int mMinDevicePasswordComplexCharacters = 0;
    public int mMinDevicePasswordLength = 0;
    public boolean mPasswordRecoveryEnabled = false;
    public boolean mRequireDeviceEncryption = false;
    public boolean mRequireEncryptedSMIMEMessages = false;
    /** An algorithm of AccountAndCertificate's ENCRYPTION_ALGORITHM_*, or -1 for none. */
    public int mRequireEncryptionSMIMEAlgorithm = -1;
    public boolean mRequireManualSyncWhenRoaming = false;
    /** An algorithm of AccountAndCertificate's SIGNATURE_ALGORITHM_*, or -1 for none. */
    public int mRequireSignedSMIMEAlgorithm = -1;
    public boolean mRequireSignedSMIMEMessages = false;
    public boolean mRequireStorageCardEncryption = false;
    public boolean mRemoteWipe = false;

    /** A copy of this policy: every field is a primitive or a String, so none is shared. */
    @Override
    public EASPolicy clone() {
        try {
            // Object.clone copies each field as it is; the class implements Cloneable, so the
            // catch branch cannot be reached, and AssertionError marks that.
            return (EASPolicy) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String key) {
        try {
            // getField finds only public fields, inherited ones included; all items here are
            // public, and a key such as "PolicyKey" becomes "mPolicyKey".
            return EASPolicy.class.getField("m" + key);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /**
     * Sets the item key from its stored text; an unknown key is ignored.
     */
    public void fillPolicyData(String key, String value) {
        // The field is looked up again on every call; nothing is cached.
        Field field = field(key);
        if (field == null) {
            return;
        }
        try {
            // For example ("AllowCamera", "0") sets mAllowCamera to false; any text other than
            // "1", null included, also gives false.
            if (field.getType() == boolean.class) {
                field.setBoolean(this, "1".equals(value));
            } else if (field.getType() == int.class) {
                // For example ("MaxAttachmentSize", "1024") sets 1024. Null or non-decimal text
                // makes parseInt throw NumberFormatException, which is not caught here.
                field.setInt(this, Integer.parseInt(value));
            } else {
                // Only mPolicyKey reaches this branch, since every other item field is a boolean
                // or an int.
                field.set(this, value);
            }
        } catch (IllegalAccessException e) {
            // Fields found by getField are public, so this is not expected; the checked exception
            // is rethrown as an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The value of item key (a Boolean, an Integer or the policy key's String), or null for an
     * unknown key.
     */
    public Object getPolicyData(String key) {
        Field field = field(key);
        try {
            // Field.get boxes primitives, so a boolean item comes back as a Boolean and an int
            // item as an Integer; callers cast according to the key.
            return field == null ? null : field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
