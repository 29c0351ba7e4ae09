/*
 * Front-end for certificate storage: it forwards operations on certificate records and on
 * account-to-certificate links to the CertificateAccess and AccountAndCertificateAccess
 * singletons, and reads the certificate and private-key files stored behind content URIs. A
 * record's mFile and mPrivateKeyFile names are appended to ProviderApplication's URI prefixes, so
 * the same names tie a database row to its files for both loading and deletion. Loaded certificate
 * bytes are parsed as X.509 through the BC provider, and private-key bytes are tried as PKCS#8
 * first, then as X.509 encoding. The per-account encryption flag is read through
 * CertificationCache before the database.
 */
package com.talletia.zmail.security.controller;

import android.net.Uri;

import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.utility.LogHelper;
import com.talletia.zmail.security.AccountAndCertificate;
import com.talletia.zmail.security.Certificate;
import com.talletia.zmail.security.CertificationCache;
import com.talletia.zmail.security.ProviderApplication;
import com.talletia.zmail.security.provider.AccountAndCertificateAccess;
import com.talletia.zmail.security.provider.CertificateAccess;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Used through the one lazily created instance returned by getInstance; it holds no state of its
 * own besides that static field.
 */
public class CertificateContorller {
    private static CertificateContorller mInstance = null;

    public static CertificateContorller getInstance() {
        if (null == mInstance) {
            mInstance = new CertificateContorller();
        }

        return mInstance;
    }

    public Certificate getCertificate(long certID) {
        return CertificateAccess.getInstance().getCertificate(certID);
    }

    public Certificate getCertificate(String serialID) {
        return CertificateAccess.getInstance().getCertificate(serialID);
    }

    public boolean CertificateIsExisted(String serialID) {
        // Any ID of zero or below is treated as absent, so only a positive stored ID counts as
        // existing.
        return CertificateAccess.getInstance().getCertificateID(serialID) > 0;
    }

    public Certificate saveCertificate(Certificate cert) {
        // isSaved decides between inserting a new row and updating the stored one;
        // updateCertificate below makes the same choice, so either method accepts both new and
        // stored records.
        if (!cert.isSaved()) {
            return CertificateAccess.getInstance().saveCertificate(cert);
        } else {
            return CertificateAccess.getInstance().updateCertificate(cert);
        }
    }

    public Certificate updateCertificate(Certificate cert) {
        if (cert.isSaved()) {
            return CertificateAccess.getInstance().updateCertificate(cert);
        } else {
            return CertificateAccess.getInstance().saveCertificate(cert);
        }
    }

    public void deleteCertificate(long certID) {
        // A missing ID is skipped quietly, and the deleted-row count from the other overload is
        // dropped.
        Certificate cert = getCertificate(certID);
        if (cert != null) {
            deleteCertificate(cert);
        }
    }

    public int deleteCertificate(Certificate cert) {

        // The certificate file is removed before the row, using the URI formed from the fixed
        // prefix plus the stored file name.
        String certPath = ProviderApplication.CERT_FILE_PATH_URI + cert.mFile;
        ProviderApplication.getInstance().getApplicationContext().getContentResolver()
                .delete(Uri.parse(certPath), null, null);

        // Only records with a private-key name own a key file; a null or empty name skips this
        // second delete, so a public-only certificate never touches the key prefix.
        if (null != cert.mPrivateKeyFile && cert.mPrivateKeyFile.length() > 0) {
            certPath = ProviderApplication.CERT_PRIVATE_KEY_FILE_PATH_URI
                    + cert.mPrivateKeyFile;
            ProviderApplication.getInstance().getApplicationContext().getContentResolver()
                    .delete(Uri.parse(certPath), null, null);
        }

        // Returns the count reported by the row delete, keyed by the record's mId.
        return CertificateAccess.getInstance().deleteCertificate(cert.mId);
    }

    public int getCertificatesCount() {
        return CertificateAccess.getInstance().getCertificatesCount();
    }

    public void clearCertificates() {
        CertificateAccess.getInstance().clearCertificates();
    }

    public ArrayList<Certificate> getCertificatesByEmailAddress(String emailAddress) {
        return CertificateAccess.getInstance().getCertificatesByEmailAddress(emailAddress);
    }

    public ArrayList<Certificate> getAllCertificate() {
        return CertificateAccess.getInstance().getAllCertificate();
    }

    public ArrayList<Certificate> getAllPrivateCert() {
        return CertificateAccess.getInstance().getAllPrivateCert();
    }

    public Certificate getAccountCertificate(long accountID) {
        // Two steps: the account's link yields the certificate ID, which is then loaded through
        // getCertificate(long).
        long certId = AccountAndCertificateAccess.getInstance().getCertificateIDByAccountID(accountID);
        return getCertificate(certId);
    }

    public void deleteAccountCertificate(long accountID) {
        AccountAndCertificateAccess.getInstance().deleteAccountCertificate(accountID);
    }

    public AccountAndCertificate addAccountAndCertificate(AccountAndCertificate accountAndCertificate) {
        // Any link already stored for the same account ID is deleted, and the given record is then
        // saved as a new row, unlike setAccountRelateCertificate, which keeps and edits the
        // existing row.
        AccountAndCertificate accountAndCert = AccountAndCertificateAccess.getInstance().
                getAccountAndCertificateByAccountID(accountAndCertificate.mAccountID);
        if (accountAndCert != null) {
            AccountAndCertificateAccess.getInstance().deleteAccountAndCertificate(accountAndCert.mId);
        }

        return AccountAndCertificateAccess.getInstance().saveAccountAndCertificate(accountAndCertificate);
    }

    public AccountAndCertificate updateAccountAndCertificate(AccountAndCertificate accountAndCertificate) {

        return AccountAndCertificateAccess.getInstance().updateAccountAndCertificate(accountAndCertificate);
    }

    public void deleteAccountAndCertificate(long accountAndCertID) {
        AccountAndCertificateAccess.getInstance().deleteAccountAndCertificate(accountAndCertID);
    }

    public void deleteAccountAndCertificateByAccountID(long accountID) {
        // Makes the same call as deleteAccountCertificate; both remove links by account ID rather
        // than by link ID.
        AccountAndCertificateAccess.getInstance().deleteAccountCertificate(accountID);
    }

    // 设置账户对应的证书
    public AccountAndCertificate setAccountRelateCertificate(long accountId,
                                                             long certId) {

        AccountAndCertificate accountAndCert = AccountAndCertificateAccess
                .getInstance().getAccountAndCertificateByAccountID(accountId);
        // An existing link keeps its row and its other fields, such as mIsEncryption, and only
        // gets the new certificate ID; without one, a fresh link is built and the saved copy is
        // returned.
        if (accountAndCert != null) {
            accountAndCert.mCertID = certId;
            AccountAndCertificateAccess.getInstance()
                    .updateAccountAndCertificate(accountAndCert);
        } else {
            accountAndCert = new AccountAndCertificate();
            accountAndCert.mAccountID = accountId;
            accountAndCert.mCertID = certId;
            accountAndCert = AccountAndCertificateAccess.getInstance()
                    .saveAccountAndCertificate(accountAndCert);
        }
        return accountAndCert;
    }

    // 获取账户对应的证书
    public AccountAndCertificate getAccountAndCertificate(long accountId) {

        return AccountAndCertificateAccess
                .getInstance().getAccountAndCertificateByAccountID(accountId);
    }

    //判断账户是否加密，从account与certificate数据库表获取
    public boolean getIsEncryptedLocalMessage(long accountId) {
        boolean isEncryption = false;

        // Cache first; on a miss the database is read and the result is put into the cache, so
        // later calls for the same account skip the query.
        AccountAndCertificate accountAndCert = CertificationCache.getInstance().getAccountAndCertificate(accountId);
        if (null == accountAndCert) {
            accountAndCert = CertificateContorller.getInstance().getAccountAndCertificate(accountId);
            CertificationCache.getInstance().putAccountAndCertificate(accountId, accountAndCert);
        }

        if (null != accountAndCert) {
            // When no link is found the default stays, so an account without one reports false.
            isEncryption = accountAndCert.mIsEncryption;
        }

        return isEncryption;
    }

    public X509Certificate getX509CertificateFromAddress(String address) throws IOException, MessagingException {
        Certificate meta = null;
        X509Certificate cert = null;

        // Only the first match is used; with an empty list meta stays null and null is returned
        // without opening any file.
        ArrayList<Certificate> certs = CertificateAccess.getInstance().getSimpleCertificatesByEmailAddress(address);
        if (certs.size() >= 1) {
            meta = certs.get(0);
        }

        if (meta != null) {
            cert = getX509Certificate(meta);
        }

        return cert;
    }

    public X509Certificate getX509Certificate(Certificate cert) throws IOException, MessagingException {
        byte[] data;
        String path = ProviderApplication.CERT_FILE_PATH_URI + cert.mFile;
        // The file is read through the content resolver rather than a file path; a null stream is
        // turned into CERTIFICATE_NO_EXISTED.
        InputStream inputStream = ProviderApplication.getInstance().getApplicationContext().getContentResolver()
                .openInputStream(Uri.parse(path));

        if (inputStream == null) {
            throw new MessagingException(
                    MessagingException.CERTIFICATE_NO_EXISTED, "Certificate file no existed");
        } else {
            // The buffer is sized from available() and filled with a single read call before the
            // stream is closed.
            long length = inputStream.available();
            data = new byte[(int) length];
            inputStream.read(data);
            inputStream.close();
        }

        ByteArrayInputStream bas = new ByteArrayInputStream(data);
        X509Certificate X509Cert;
        try {
            // Needs the BC provider to be registered; without it NoSuchProviderException is
            // raised, and both that and a parse failure are logged and rethrown as
            // CERTIFICATE_ERROR.
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "BC");
            X509Cert = (X509Certificate) certFactory.generateCertificate(bas);
        } catch (CertificateException e) {
            LogHelper.e(ProviderApplication.TAG, "ImportCert(Pfx): ", e);
            throw new MessagingException(MessagingException.CERTIFICATE_ERROR, e);
        } catch (NoSuchProviderException e) {
            LogHelper.e(ProviderApplication.TAG, "ImportCert(Pfx): ", e);
            throw new MessagingException(MessagingException.CERTIFICATE_ERROR, e);
        } finally {
            // Closed whether parsing succeeds or fails.
            bas.close();
        }

        return X509Cert;
    }

    public
    PrivateKey getCertificatePrivateKey(Certificate cert) throws MessagingException, IOException {
        try {
            PrivateKey priKey = null;
            byte[] data;
            // Uses mPrivateKeyFile with the key URI prefix; a null stream gives
            // CERTIFICATE_NO_EXISTED, which the catch blocks below do not intercept, so it reaches
            // the caller unchanged.
            String path = ProviderApplication.CERT_PRIVATE_KEY_FILE_PATH_URI + cert.mPrivateKeyFile;
            InputStream inputStream = ProviderApplication.getInstance().getApplicationContext().getContentResolver()
                    .openInputStream(Uri.parse(path));

            if (inputStream == null) {
                throw new MessagingException(
                        MessagingException.CERTIFICATE_NO_EXISTED, "Certificate file no existed");
            } else {
                long length = inputStream.available();
                data = new byte[(int) length];
                inputStream.read(data);
                inputStream.close();
            }

            // The algorithm name is taken from the record; an unknown name raises
            // NoSuchAlgorithmException, which the outer catch wraps as CERTIFICATE_ERROR.
            KeyFactory keyFactory = KeyFactory.getInstance(cert.mPrivateKeyAlgorithm);
            KeySpec ks;
            try {
                ks = new PKCS8EncodedKeySpec(data);
                priKey = keyFactory.generatePrivate(ks);
            } catch (InvalidKeySpecException e) {
                // Clearing ks marks the PKCS#8 attempt as failed so that the X.509 branch below
                // runs.
                ks = null;
            }

            // Fall back to X.509 encoding when the key is not PKCS#8
            if (ks == null) {
                ks = new X509EncodedKeySpec(data);
                // If this second parse also fails, its InvalidKeySpecException reaches the outer
                // catch and becomes CERTIFICATE_ERROR, so the caller sees one error code for
                // either encoding failing.
                priKey = keyFactory.generatePrivate(ks);
            }

            return priKey;
        } catch (NoSuchAlgorithmException e) {
            LogHelper.e(ProviderApplication.TAG, "ImportCert(Pfx): ", e);
            throw new MessagingException(MessagingException.CERTIFICATE_ERROR, e);
        } catch (InvalidKeySpecException e) {
            LogHelper.e(ProviderApplication.TAG, "ImportCert(Pfx): ", e);
            throw new MessagingException(MessagingException.CERTIFICATE_ERROR, e);
        }
    }

    public void setEmailAddressDefaultCertificate(String address, long certID) {
        // Hands the choice of default certificate for the address to CertificateAccess without
        // checking that the ID exists.
        CertificateAccess.getInstance().setEmailAddressDefaultCertificate(address, certID);
    }
}
