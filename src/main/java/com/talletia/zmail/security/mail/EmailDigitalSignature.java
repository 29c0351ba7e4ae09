/*
 * Signs an .eml file as S/MIME with the account's certificate and private key, and reverses the
 * step by checking a signed .eml file and unwrapping it. Each result is written next to the input
 * as a new file, and its path is returned. encode loads signing material from CertificationCache,
 * falling back to CertificateContorller and filling the cache. It parses the file into a body part
 * and builds either a detached multipart/signed message or an encapsulated one, then copies the
 * original headers across. decode parses the signed message and passes it to receiveSignedMail,
 * whose isValid verifies the first signer, runs isTrusted to build a PKIX path, and records the
 * certificate id that names the output file.
 */
package com.talletia.zmail.security.mail;

import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EASPolicy;
import com.android.emailcommon.utility.LogHelper;
import com.android.exchange.provider.EASPolicyController;
import com.talletia.zmail.security.AccountAndCertificate;
import com.talletia.zmail.security.Certificate;
import com.talletia.zmail.security.CertificationCache;
import com.talletia.zmail.security.ProviderApplication;
import com.talletia.zmail.security.ZMailUtility;
import com.talletia.zmail.security.certificate.CertificateManager;
import com.talletia.zmail.security.controller.CertificateContorller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.asn1.smime.SMIMEEncryptionKeyPreferenceAttribute;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.bouncycastle.mail.smime.util.SharedFileInputStream;

public class EmailDigitalSignature {
    /**
     * Returns the absolute path of emlFile with "_sig" appended, which holds the signed message. A
     * file already at that path is overwritten. Parse failures surface as
     * MESSAGE_EML_FORMAT_ERROR, and signing or writing failures surface as
     * MESSAGE_SIGNATURE_ERROR.
     */
    public static String encode(long accountID, String emlFile) throws MessagingException, IOException {
        X509Certificate x509Cert = CertificationCache.getInstance().getX509Certificate(accountID);
        PrivateKey priKey = CertificationCache.getInstance().getPrivateKey(accountID);
        AccountAndCertificate accountAndCert = CertificationCache.getInstance().getAccountAndCertificate(accountID);

        // A miss on any one of the three cached items reloads all three from CertificateContorller
        // and stores them back, replacing this account's cached values together.
        if (x509Cert == null
                || priKey == null
                || accountAndCert == null) {
            Certificate cert = CertificateContorller.getInstance().getAccountCertificate(accountID);
            priKey = CertificateContorller.getInstance().getCertificatePrivateKey(cert);
            x509Cert = CertificateContorller.getInstance().getX509Certificate(cert);
            accountAndCert = CertificateContorller.getInstance().getAccountAndCertificate(accountID);

            CertificationCache.getInstance().putX509Certificate(accountID, x509Cert);
            CertificationCache.getInstance().putPrivateKey(accountID, priKey);
            CertificationCache.getInstance().putAccountAndCertificate(accountID, accountAndCert);
        }

        Session session = ZMailUtility.getSendMailSession();
        FileInputStream stream = null;
        SharedFileInputStream shareStream = null;
        File fileEml = new File(emlFile);
        // Files larger than LARGE_MIME_FILE bytes are read through SharedFileInputStream and
        // smaller ones through a plain FileInputStream, so exactly one of the two streams is
        // non-null below.
        if (fileEml.length() > ProviderApplication.LARGE_MIME_FILE) {
            shareStream = new SharedFileInputStream(fileEml);
        } else {
            stream = new FileInputStream(fileEml);
        }
        MimeBodyPart dataPart = null;
        // The whole file, headers included, becomes a single body part; a parse failure is
        // rethrown as the app's MessagingException with MESSAGE_EML_FORMAT_ERROR and the original
        // cause attached.
        try {
            if (stream != null) {
                dataPart = new MimeBodyPart(stream);
            }
            if (shareStream != null) {
                dataPart = new MimeBodyPart(shareStream);
            }
        } catch (javax.mail.MessagingException e) {
            MessagingException zMessageException = new MessagingException(
                    MessagingException.MESSAGE_EML_FORMAT_ERROR, e);
            e.printStackTrace();
            throw zMessageException;
        } finally {
            if (stream != null) {
                stream.close();
            }
            if (shareStream != null) {
                shareStream.close();
            }

        }

        MimeMessage mail = null;
        try {
            // mDefaultClearSignature picks the form. True yields a multipart/signed message whose
            // first part is the readable original and whose second part is the detached signature.
            // False yields one body that wraps the content inside the signed data.
            if (accountAndCert.mDefaultClearSignature) {
                MimeMultipart multiPart = createMultipartWithSignature(priKey, x509Cert, null,
                        dataPart, accountAndCert);
                // The multipart's own content type carries its boundary and signature parameters,
                // so it is passed along rather than a fixed type.
                mail = createMimeMessage(dataPart, multiPart, multiPart.getContentType(), session);
            } else {
                MimeBodyPart bodyPart = createMimeBodyWithSignature(priKey, x509Cert, null,
                        dataPart,
                        accountAndCert);
                // Only the content and content type of the generated part are kept; its headers
                // are replaced by the original ones that createMimeMessage copies.
                mail = createMimeMessage(dataPart, bodyPart.getContent(),
                        bodyPart.getContentType(), session);
            }
        } catch (Exception e) {
            // Any exception raised while building the signature, checked or unchecked, is wrapped
            // as MESSAGE_SIGNATURE_ERROR with the cause kept.
            MessagingException zMessageException = new MessagingException(
                    MessagingException.MESSAGE_SIGNATURE_ERROR, e);
            e.printStackTrace();
            throw zMessageException;
        }

        // The output sits beside the input: for /data/a.eml it is /data/a.eml_sig.
        File fileOutPut = new File(emlFile + "_sig");
        FileOutputStream fos = new FileOutputStream(fileOutPut);
        try {
            mail.writeTo(fos);
        } catch (javax.mail.MessagingException e) {
            MessagingException zMessageException = new MessagingException(
                    MessagingException.MESSAGE_SIGNATURE_ERROR, e);
            e.printStackTrace();
            throw zMessageException;
        } finally {
            fos.close();
        }
        return fileOutPut.getAbsolutePath();
    }

    /**
     * Verifies and unwraps the signed message in emlFile, writes the inner body part to a new file
     * and returns that file's absolute path. Any failure in parsing or verification becomes
     * MESSAGE_SIGNATURE_ERROR, and no output file is created in that case.
     */
    @SuppressWarnings("resource")
    public static String decode(String emlFile) throws IOException, MessagingException {
        Session session = ZMailUtility.getDefaultMailSession();
        FileInputStream stream = null;
        SharedFileInputStream shareStream = null;
        File fileEml = new File(emlFile);
        if (fileEml.length() > ProviderApplication.LARGE_MIME_FILE) {
            shareStream = new SharedFileInputStream(fileEml);
        } else {
            stream = new FileInputStream(fileEml);
        }

        // isValid fills this with the stored certificate id of an accepted signer; it stays empty
        // when no id could be recorded.
        StringBuilder stringBuilder = new StringBuilder("");
        MimeBodyPart bodyPart = null;
        try {
            MimeMessage mail = null;
            if (stream != null) {
                mail = new MimeMessage(session, stream);
            }

            if (shareStream != null) {
                mail = new MimeMessage(session, shareStream);
            }
            // receiveSignedMail throws when verification fails, so bodyPart is set only for a
            // signature that isValid accepted.
            bodyPart = receiveSignedMail(mail, stringBuilder);
        } catch (Exception e) {
            MessagingException zNetMsgException = new MessagingException(
                    MessagingException.MESSAGE_SIGNATURE_ERROR, e);
            e.printStackTrace();
            throw zNetMsgException;
        } finally {
            if (stream != null) {
                stream.close();
            }
            if (shareStream != null) {
                shareStream.close();
            }

        }

        // buildCertString turns the recorded id into the suffix, which ties the output file name
        // to the signer's stored certificate.
        String suffix = ZMailUtility.buildCertString(stringBuilder.toString(), "");
        File fileOutPut = new File(emlFile + "_unsig_" + suffix);
        LogHelper.w(ProviderApplication.TAG, "designature file name:" + fileOutPut.getAbsolutePath());
        FileOutputStream fos = new FileOutputStream(fileOutPut);
        try {
            // The outer signed message's headers are not written; only the extracted part is
            // written, with its own headers.
            bodyPart.writeTo(fos);
        } catch (javax.mail.MessagingException e) {
            MessagingException zNetMsgException = new MessagingException(
                    MessagingException.MESSAGE_SIGNATURE_ERROR, e);
            e.printStackTrace();
            throw zNetMsgException;
        } finally {
            fos.close();
        }
        return fileOutPut.getAbsolutePath();
    }

    /**
     * Chooses how to read the S/MIME structure from the top-level MIME type. multipart/signed is
     * read from its parts, and pkcs7-mime types are read from the message itself. Any other type
     * is handled as a multipart as well. The extracted content is returned only after isValid
     * accepts the signature, and record is passed through so the signer's certificate id reaches
     * decode.
     */
    private static MimeBodyPart receiveSignedMail(Message message, StringBuilder record)
            throws javax.mail.MessagingException, CMSException, IOException, SMIMEException,
            MessagingException {
        SMIMESigned signed = null;
        MimeBodyPart body = null;

        if (message.isMimeType("multipart/signed")) {
            signed = new SMIMESigned((MimeMultipart) message.getContent());
            body = signed.getContent();
        } else if (message.isMimeType("application/pkcs7-mime")
                || message.isMimeType("application/x-pkcs7-mime")) {
            signed = new SMIMESigned(message);
            body = signed.getContent();
        } else {
            signed = new SMIMESigned((MimeMultipart) message.getContent());
            body = signed.getContent();
        }

        if (signed != null) {
            boolean valid = isValid(signed, record);
            // A rejected signature raises the app's MessagingException here, which decode wraps
            // again with the same error code.
            if (!valid) {
                throw new MessagingException(
                        MessagingException.MESSAGE_SIGNATURE_ERROR,
                        "Validate signature validate error!");
            }
        }

        return body;
    }

    /**
     * Builds a detached signature. The returned multipart keeps dataPart readable as its first
     * part and adds the signature as a second part.
     */
    private static MimeMultipart createMultipartWithSignature(PrivateKey key, X509Certificate cert,
            CertStore certsAndCRLs, MimeBodyPart dataPart,
            AccountAndCertificate accountAndCert)
            throws GeneralSecurityException, SMIMEException {
        // The signed attributes announce the ciphers the sender accepts, in order of preference:
        // AES-256, triple DES, then 128-bit RC2. They also name cert by issuer and serial number
        // as the preferred key for encrypting replies.
        ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
        SMIMECapabilityVector caps = new SMIMECapabilityVector();

        caps.addCapability(SMIMECapability.aES256_CBC);
        caps.addCapability(SMIMECapability.dES_EDE3_CBC);
        caps.addCapability(SMIMECapability.rC2_CBC, 128);
        signedAttrs.add(new SMIMECapabilitiesAttribute(caps));
        signedAttrs.add(new SMIMEEncryptionKeyPreferenceAttribute(SMIMEUtil
                .createIssuerAndSerialNumberFor(cert)));

        SMIMESignedGenerator gen = new SMIMESignedGenerator();

        EASPolicy easPolicy = EASPolicyController.getInstance()
                .getAccountPolicy(accountAndCert.mAccountID);
        int algorithm = accountAndCert.mContentSignatureAlgorithm;
        // An account policy overrides the account's own choice only when it requires signed
        // messages and sets a non-negative algorithm. For example, a policy value of -1 leaves
        // mContentSignatureAlgorithm in effect.
        if (easPolicy != null &&
                easPolicy.mRequireSignedSMIMEMessages &&
                easPolicy.mRequireSignedSMIMEAlgorithm >= 0) {
            algorithm = easPolicy.mRequireSignedSMIMEAlgorithm;
        }
        // Only the SHA1 constant selects SHA-1; every other value, including unknown ones, selects
        // MD5 as the digest.
        if (algorithm == AccountAndCertificate.SIGNATURE_ALGORITHM_SHA1) {
            gen.addSigner(key, cert, SMIMESignedGenerator.DIGEST_SHA1,
                    new AttributeTable(signedAttrs), null);
        } else {
            gen.addSigner(key, cert, SMIMESignedGenerator.DIGEST_MD5,
                    new AttributeTable(signedAttrs), null);
        }

        // Only the signer's own certificate is embedded in the signature, with no intermediates.
        // The "BC" provider must be registered for CertStore.getInstance and generate to succeed.
        ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
        certList.add(cert);
        CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(
                certList), "BC");
        gen.addCertificatesAndCRLs(certs);
        return gen.generate(dataPart, "BC");
    }

    /**
     * Uses the same attributes and signer setup as createMultipartWithSignature, but
     * generateEncapsulated places the content inside the signed data and returns a single part.
     */
    private static MimeBodyPart createMimeBodyWithSignature(PrivateKey key, X509Certificate cert,
            CertStore certsAndCRLs, MimeBodyPart dataPart,
            AccountAndCertificate accountAndCert)
            throws GeneralSecurityException, SMIMEException {
        ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
        SMIMECapabilityVector caps = new SMIMECapabilityVector();

        caps.addCapability(SMIMECapability.aES256_CBC);
        caps.addCapability(SMIMECapability.dES_EDE3_CBC);
        caps.addCapability(SMIMECapability.rC2_CBC, 128);
        signedAttrs.add(new SMIMECapabilitiesAttribute(caps));
        signedAttrs.add(new SMIMEEncryptionKeyPreferenceAttribute(SMIMEUtil
                .createIssuerAndSerialNumberFor(cert)));

        SMIMESignedGenerator gen = new SMIMESignedGenerator();

        // The policy override and the digest choice follow the same rule as in
        // createMultipartWithSignature.
        EASPolicy easPolicy = EASPolicyController.getInstance()
                .getAccountPolicy(accountAndCert.mAccountID);
        int algorithm = accountAndCert.mContentSignatureAlgorithm;
        if (easPolicy != null &&
                easPolicy.mRequireSignedSMIMEMessages &&
                easPolicy.mRequireSignedSMIMEAlgorithm >= 0) {
            algorithm = easPolicy.mRequireSignedSMIMEAlgorithm;
        }
        if (algorithm == AccountAndCertificate.SIGNATURE_ALGORITHM_SHA1) {
            gen.addSigner(key, cert, SMIMESignedGenerator.DIGEST_SHA1,
                    new AttributeTable(signedAttrs), null);
        } else {
            gen.addSigner(key, cert, SMIMESignedGenerator.DIGEST_MD5,
                    new AttributeTable(signedAttrs), null);
        }

        ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
        certList.add(cert);
        CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(
                certList), "BC");
        gen.addCertificatesAndCRLs(certs);
        return gen.generateEncapsulated(dataPart, "BC");
    }

    /**
     * Copies every header line of dataPart so the new message keeps the original addressing and
     * subject; setContent then replaces the Content-Type with the given type. saveChanges updates
     * headers such as MIME-Version and Message-ID before the message is written.
     */
    private static MimeMessage createMimeMessage(MimeBodyPart dataPart, Object content,
            String type, Session session) throws javax.mail.MessagingException {
        MimeMessage newMessage = new MimeMessage(session);
        Enumeration headers = dataPart.getAllHeaderLines();
        while (headers.hasMoreElements()) {
            newMessage.addHeaderLine(headers.nextElement().toString());
        }

        newMessage.setContent(content, type);
        newMessage.saveChanges();
        return newMessage;
    }

    /**
     * Returns true only when two checks pass: the first signer's signature verifies against the
     * first carried certificate matching its signer id, and isTrusted accepts that certificate.
     * Every exception, including trust failures, is printed and yields false. For a valid
     * signature, the stored certificate id is appended to record. If no stored certificate has the
     * same serial number, the certificate is imported through CertificateManager first.
     */
    @SuppressWarnings({
            "unchecked", "rawtypes"
    })
    public static boolean isValid(CMSSignedData signedData, StringBuilder record) {
        boolean valid = false;
        try {
            // This store holds the certificates and CRLs carried inside the signed data, not those
            // stored locally.
            CertStore certsAndCRLs = signedData.getCertificatesAndCRLs("Collection", "BC");
            SignerInformation signer = null;
            SignerInformationStore signers = signedData.getSignerInfos();
            Iterator it = signers.getSigners().iterator();
            // Only the first signer is checked
            if (it.hasNext()) {
                signer = (SignerInformation) it.next();
                Collection certCollection = certsAndCRLs.getCertificates(signer.getSID());
                Iterator certIt = certCollection.iterator();

                // A signer whose certificate is not carried in the message cannot be verified, so
                // it counts as invalid.
                if (!certIt.hasNext()) {
                    valid = false;
                } else {
                    X509Certificate cert = (X509Certificate) certIt.next();
                    // The signature and the certificate's trust are checked first, so only the
                    // certificate of a valid, trusted signature is kept.
                    valid = signer.verify(cert.getPublicKey(), "BC") && isTrusted(cert, certsAndCRLs);
                    // The lookup key is the serial number's decimal string only; for serial 0x1F
                    // the key is "31".
                    if (valid && !CertificateContorller.getInstance().CertificateIsExisted(
                            cert.getSerialNumber().toString())) {
                        CertificateManager manager = CertificateManager.getCertificateManager();
                        // When Import returns null nothing is appended, so record stays empty and
                        // decode names the file with an empty id.
                        Certificate certInsatnce = manager.Import(cert);
                        if (null != certInsatnce) {
                            record.append(String.valueOf(certInsatnce.mId));
                        }
                    } else if (valid) {
                        Certificate certInsatnce = CertificateContorller.getInstance().getCertificate(
                                cert.getSerialNumber().toString());
                        if (null != certInsatnce) {
                            record.append(String.valueOf(certInsatnce.mId));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return valid;
    }

    /**
     * True when the certificate is in force and is, or chains through the certificates that the
     * message carries to, a system CA or a certificate stored here; otherwise it throws, which
     * isValid counts as invalid. Revocation is not checked.
     */
    private static boolean isTrusted(X509Certificate cert, CertStore certsAndCRLs)
            throws GeneralSecurityException, IOException, MessagingException {
        // checkValidity throws for a certificate outside its validity period at the current time,
        // which ends the check before any lookup.
        cert.checkValidity();
        Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
        // Each stored certificate serves both as an exact-match shortcut and as a trust anchor; an
        // exact match returns at once without building any chain.
        for (Certificate stored : CertificateContorller.getInstance().getAllCertificate()) {
            X509Certificate known = CertificateContorller.getInstance().getX509Certificate(stored);
            if (known.equals(cert)) {
                return true;
            }
            anchors.add(new TrustAnchor(known, null));
        }
        // The system's CAs are loaded only for a certificate not stored here.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default CA store.
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                for (X509Certificate ca : ((X509TrustManager) tm).getAcceptedIssuers()) {
                    anchors.add(new TrustAnchor(ca, null));
                }
            }
        }
        // The selector pins the end of the path to cert itself, while the carried certificates
        // added below supply any intermediates between it and an anchor.
        X509CertSelector target = new X509CertSelector();
        target.setCertificate(cert);
        // With an empty anchor set, this constructor throws InvalidAlgorithmParameterException,
        // which also reaches isValid as a failure.
        PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
        params.addCertStore(certsAndCRLs);
        params.setRevocationEnabled(false);
        CertPathBuilder.getInstance("PKIX").build(params);
        return true;
    }
}
