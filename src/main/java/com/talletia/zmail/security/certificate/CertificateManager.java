/*
 * Imports X.509 certificates and PKCS#12 containers into app storage, exports stored ones back to
 * files, and passes queries and account links through to the certificate controller. Every import
 * goes through parserCertProcess(X509Certificate, String), which builds a Certificate record from
 * the subject, issuer, serial and validity dates. It rejects a serial ID that already exists and a
 * certificate with no email address in its subject. The save helpers then derive file names from
 * mSerialID, so that ID must be set before they run. Export rebuilds the same content resolver
 * URIs to read the files back.
 */
package com.talletia.zmail.security.certificate;

import android.net.Uri;

import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.utility.LogHelper;
import com.talletia.zmail.security.AccountAndCertificate;
import com.talletia.zmail.security.Certificate;
import com.talletia.zmail.security.ProviderApplication;
import com.talletia.zmail.security.ZMailUtility;
import com.talletia.zmail.security.controller.CertificateContorller;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.regex.Matcher;

public class CertificateManager {
    /**
     * Created lazily by getCertificateManager; the class keeps no other state, so all records and
     * files live behind the controller and the content resolver.
     */
    private static CertificateManager mInstance = null;

    // Prevents instantiation
    private CertificateManager() {
    }

    public static CertificateManager getCertificateManager() {
        if (mInstance == null) {
            mInstance = new CertificateManager();
        }
        return mInstance;
    }

    /**
     * Builds the record with no serial suffix, writes the DER encoding as <serial>.cer, then
     * stores the record. A duplicate or address-less certificate fails during parsing, before
     * anything is written. Any failure while writing or saving is logged and rethrown as a
     * CERTIFICATE_ERROR MessagingException.
     */
    public Certificate Import(X509Certificate cert) throws MessagingException {
        Certificate certInstance = parserCertProcess(cert, "");
        try {
            certInstance = saveCertificateFile(certInstance, cert.getEncoded());
            certInstance  = CertificateContorller.getInstance().saveCertificate(certInstance);
        } catch (Exception e) {
            LogHelper.e(ProviderApplication.TAG, "ImportCert(cert): ", e);
            throw new MessagingException(MessagingException.CERTIFICATE_ERROR, e);
        }
        return certInstance;
    }

    /**
     * Reads the whole file into an array sized from File.length() and hands the bytes to
     * parserCert. A missing file surfaces as FileNotFoundException from the stream constructor,
     * before any parsing.
     */
    public Certificate Import(String certFIlePath) throws IOException, MessagingException {
        File fi = new File(certFIlePath);
        FileInputStream fip = new FileInputStream(fi);
        long length = fi.length();
        byte[] bdata = new byte[(int) length];
        fip.read(bdata);
        fip.close();
        return parserCert(bdata);
    }

    /**
     * Takes the first alias in the store and recovers its private key with the same password that
     * opened the store. The "_pfr" suffix gives the container its own serial ID, e.g. serial 4660
     * becomes "4660_pfr". The method writes <id>.cer, <id>.key and an unchanged <id>.pfx copy,
     * then saves the record.
     */
    public Certificate Import(String fullPath, String password) throws MessagingException, IOException {
        FileInputStream certIs = null;
        FileInputStream pfxIs = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            certIs = new FileInputStream(fullPath);
            keyStore.load(certIs, password.toCharArray());
            // An empty store makes nextElement throw NoSuchElementException, which is unchecked
            // and not caught below, so it propagates as is.
            String priKey = keyStore.aliases().nextElement();
            PrivateKey key = (PrivateKey) keyStore
                    .getKey(priKey, password.toCharArray());
            // Element 0 of the chain is the end-entity certificate paired with the key.
            X509Certificate cert = (X509Certificate) keyStore
                    .getCertificateChain(priKey)[0];
            Certificate certInstance = parserCertProcess(cert, "_pfr");
            certInstance.mSerialID = certInstance.mSerialID;
            // The container's password is used here only; it is not kept on the record.
            certInstance.mKey = priKey;
            // mKey holds the alias name, not key material; Export treats a non-empty mKey as the
            // sign that a .pfx copy exists.
            certInstance.mPrivateKeyAlgorithm = key.getAlgorithm();
            certInstance = saveCertificateFile(certInstance, cert.getEncoded());
            certInstance = savePrivateKeyFile(certInstance, key);
            // Loading the store consumed this stream, so the container is reopened to copy it from
            // the start.
            certIs.close();

            pfxIs = new FileInputStream(fullPath);
            // The container is copied byte for byte, so an export returns it still protected by
            // its original password.
            certInstance = saveCertificateFilePfx(certInstance, pfxIs);
            certInstance  = CertificateContorller.getInstance().saveCertificate(certInstance);
            return certInstance;
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException e) {
            LogHelper.e(ProviderApplication.TAG, "ImportCert(Pfx): ", e);
            throw new MessagingException(MessagingException.CERTIFICATE_ERROR, e);
        } finally {
            if (pfxIs != null) {
                pfxIs.close();
            } else if (certIs != null) {
                certIs.close();
            }
        }
    }

    /**
     * Copies a stored certificate to a uniquely named file in the export directory and returns its
     * absolute path. The file name is the record's name made filename-safe. A record with a key
     * alias exports the <serial>.pfx copy as "<name>.pfx"; any other record exports the file named
     * in mFile as "<name>.cer".
     */
    public String Export(long id) throws MessagingException, IOException {
        Certificate certificate = CertificateContorller.getInstance().getCertificate(id);
        if (certificate == null) {

            throw new MessagingException(MessagingException.CERTIFICATE_NO_EXISTED,
                    "Certificate no existed");
        }
        String exportPath = ProviderApplication.EXPORT_CERT_FILE_PATH;
        String certFilePath = ProviderApplication.CERT_FILE_PATH_URI;
        String certName = ZMailUtility.normalizeFileName(certificate.mName);
        if (certificate.mKey != null && certificate.mKey.length() > 0) {
            certFilePath += certificate.mSerialID + ".pfx";
            certName += ".pfx";
        } else {
            certFilePath += certificate.mFile;
            certName += ".cer";
        }
        // Creates the parent first when needed, because mkdir makes only one directory level.
        File destDir = new File(exportPath);
        if (!destDir.exists()) {
            if (!destDir.getParentFile().exists()) {
                destDir.getParentFile().mkdir();
            }
            destDir.mkdir();
        }
        File destFile = ZMailUtility.createUniqueFile(destDir, certName);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = ProviderApplication.getInstance().getApplicationContext().getContentResolver()
                    .openInputStream(Uri.parse(certFilePath));
            out = new FileOutputStream(destFile);
            ZMailUtility.copy(in, out);
            out.flush();
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
        }
        return destFile != null ? destFile.getAbsolutePath() : null;
    }

    /**
     * Matching by address is done entirely by the controller.
     */
    public ArrayList<Certificate> query(String email) {
        return CertificateContorller.getInstance().getCertificatesByEmailAddress(email);
    }

    public void setEmailAddressDefaultCertificate(String emailAddress, long id) {
        CertificateContorller.getInstance().setEmailAddressDefaultCertificate(emailAddress, id);
    }

    public ArrayList<Certificate> getAll() {
        return CertificateContorller.getInstance().getAllCertificate();
    }

    public ArrayList<Certificate> getAllPrivateCert() {
        return CertificateContorller.getInstance().getAllPrivateCert();
    }

    public Certificate getAccountRelateCertificate(long id) {
        return CertificateContorller.getInstance().getAccountCertificate(id);
    }

    public AccountAndCertificate setAccountRelateCertificate(long accountId, long certId) {
        return CertificateContorller.getInstance().setAccountRelateCertificate(accountId, certId);
    }

    /**
     * isSaved chooses between inserting a new link and updating an existing one; the controller's
     * returned object is passed back.
     */
    public AccountAndCertificate setAccountRelateCertificate(AccountAndCertificate ac) {
        AccountAndCertificate accountAndCert;
        CertificateContorller cc = CertificateContorller.getInstance();
        if(!ac.isSaved()) {
            accountAndCert = cc.addAccountAndCertificate(ac);
        } else {
            accountAndCert = cc.updateAccountAndCertificate(ac);
        }
        return accountAndCert;
    }

    public AccountAndCertificate getAccountAndCertificate(long accountId) {
        return CertificateContorller.getInstance().getAccountAndCertificate(accountId);
    }

    public void deleteCertificate(long id) {
        CertificateContorller.getInstance().deleteCertificate(id);
    }

    public int deleteCertificate(Certificate certificate) {
        return CertificateContorller.getInstance().deleteCertificate(certificate);
    }

    /**
     * Null data yields null and saves nothing. Otherwise the steps match Import(X509Certificate):
     * parse, write the .cer file, save the record. Parsing and provider errors are wrapped as
     * CERTIFICATE_ERROR, while write errors propagate as IOException.
     */
    private Certificate parserCert(byte[] certData) throws IOException, MessagingException {
        Certificate certInstance = null;
        if (certData != null) {
            try {
                certInstance = parserCertProcess(certData);
                certInstance = saveCertificateFile(certInstance, certData);
                certInstance = CertificateContorller.getInstance().saveCertificate(certInstance);

            } catch (CertificateException e) {
                LogHelper.e(ProviderApplication.TAG, "parseCert(): ", e);
                throw new MessagingException(MessagingException.CERTIFICATE_ERROR, e);
            } catch (NoSuchProviderException e) {
                LogHelper.e(ProviderApplication.TAG, "parseCert(): ", e);
                throw new MessagingException(MessagingException.CERTIFICATE_ERROR, e);
            }
        }
        return certInstance;
    }

    /**
     * Sets mFile to "<serial>.cer" before writing, so the stored name and the written file match.
     * The bytes are written as given, with no re-encoding.
     */
    private Certificate saveCertificateFile(Certificate certInstance, byte[] certData) throws FileNotFoundException, IOException {
        certInstance.mFile = certInstance.mSerialID + ".cer";
        String certFile = ProviderApplication.CERT_FILE_PATH_URI + certInstance.mFile;
        OutputStream out = ProviderApplication.getInstance().getApplicationContext().getContentResolver()
                .openOutputStream(Uri.parse(certFile));
        out.write(certData);
        out.flush();
        out.close();
        return certInstance;
    }

    /**
     * Requests the X.509 factory from the BC provider by name, so NoSuchProviderException is
     * thrown if that provider is not registered.
     */
    private Certificate parserCertProcess(byte[] certData)
            throws CertificateException, NoSuchProviderException, MessagingException, IOException {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "BC");
        ByteArrayInputStream bas = new ByteArrayInputStream(certData);
        Certificate certInstance;
        try {
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(bas);
            // BC answers null, not an exception, for data that holds no certificate.
            if (cert == null) {
                throw new CertificateException("No certificate in the data");
            }
            certInstance = parserCertProcess(cert, "");
        } finally {
            bas.close();
        }
        return certInstance;
    }

    /**
     * Writes key.getEncoded() as <serial>.key under the private-key URI and records that name in
     * mPrivateKeyFile.
     */
    private Certificate savePrivateKeyFile(Certificate certInstance, PrivateKey key) throws IOException {
        certInstance.mPrivateKeyFile = certInstance.mSerialID + ".key";
        String keyFile = ProviderApplication.CERT_PRIVATE_KEY_FILE_PATH_URI + certInstance.mPrivateKeyFile;
        OutputStream out = ProviderApplication.getInstance().getApplicationContext().getContentResolver()
                .openOutputStream(Uri.parse(keyFile));
        out.write(key.getEncoded());
        out.flush();
        out.close();
        return certInstance;
    }

    /**
     * Unlike the other savers, this one does not store the file name on the record; Export
     * rebuilds "<serial>.pfx" from mSerialID.
     */
    private Certificate saveCertificateFilePfx(Certificate certInstance, FileInputStream pfxIs) throws IOException {
        String certFile = ProviderApplication.CERT_FILE_PATH_URI + certInstance.mSerialID + ".pfx";
        OutputStream out = ProviderApplication.getInstance().getApplicationContext().getContentResolver()
                .openOutputStream(Uri.parse(certFile));
        ZMailUtility.copy(pfxIs, out);
        out.flush();
        out.close();
        return certInstance;
    }

    /**
     * Maps certificate fields onto a new record; the version is prefixed with "V", so version 3
     * becomes "V3". The key argument is a serial suffix, not key data.
     */
    private Certificate parserCertProcess(X509Certificate cert, String key) throws MessagingException {
        Certificate certInstance = new Certificate();
        certInstance.mVersion = "V" + String.valueOf(cert.getVersion());
        certInstance.mValidBegin = cert.getNotBefore();
        certInstance.mValidateEnd = cert.getNotAfter();
        Principal prin = cert.getSubjectDN();
        if (prin != null) {
            certInstance.mSubject = prin.toString();
            Matcher m = ZMailUtility.EMAIL_ADDRESS_PATTERN.matcher(certInstance.mSubject);
            // Each match overwrites the last, so when the subject holds two addresses the later
            // one is kept.
            while (m.find()) {
                String emailUrl = m.group();
                certInstance.mAddress = emailUrl;
            }
            certInstance.mName = getCNName(certInstance.mSubject);
        }
        // The suffix keeps a PKCS#12 import apart from a plain import of the same certificate:
        // "4660" and "4660_pfr" are distinct IDs, so both can be stored.
        certInstance.mSerialID = cert.getSerialNumber().toString() + key;
        certInstance.mSignatureAlgorithm = cert.getSigAlgName();
        prin = cert.getIssuerDN();
        if (prin != null) {
            certInstance.mIssuer = prin.toString();
        }
        // The duplicate check runs before the address check, so a duplicate reports
        // CERTIFICATE_EXISTED even when it has no address.
        if (CertificateContorller.getInstance().CertificateIsExisted(certInstance.mSerialID)) {
            throw new MessagingException(MessagingException.CERTIFICATE_EXISTED,
                    "Certificate is existed!");
        }
        if (certInstance.mAddress == null || certInstance.mAddress.length() <= 0) {
            throw new MessagingException(
                    MessagingException.CERTIFICATE_NO_EMAIL_ADDRESS,
                    "Certificate no Email address");
        }
        return certInstance;

    }

    /**
     * Returns the text after the first component that starts with "cn=", ignoring case; "CN=Ann
     * Lee,O=Org" gives "Ann Lee". Components keep any space that follows a comma, so " CN=Ann" is
     * not matched. A CN value containing a comma is cut at that comma, and a subject with no CN
     * gives "".
     */
    private String getCNName(String subject) {
        String name = "";
        String[] items = subject.split(",");
        for (int i = 0; i < items.length; i++) {
            if (items[i].toLowerCase().startsWith("cn=")) {
                name = items[i].substring(3);
                break;
            }
        }
        return name;
    }
}
