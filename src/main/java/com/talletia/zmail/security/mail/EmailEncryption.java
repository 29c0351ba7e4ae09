/*
 * Turns an .eml file on disk into an S/MIME encrypted (and optionally signed) copy, and decrypts
 * such a file back into its inner MIME part, writing each result next to the input and returning
 * the new path. Both encode overloads and decode first load the account's X509 certificate,
 * private key and AccountAndCertificate settings from CertificationCache, refilling the cache from
 * CertificateContorller when any of the three is missing, then parse the file into a MimeMessage.
 * Encoding adds each recipient's certificate to an SMIMEEnvelopedGenerator and hands off to
 * encryptEmail, which may sign through createMultipartWithSignature or createMimeBodyWithSignature
 * before enveloping and rebuilding the message with createMimeMessage. Decoding goes through
 * receiveEnveloped, which decrypts with the account key and checks any inner signature. Failures
 * surface as the project's MessagingException with a code that separates format, certificate,
 * encryption, decryption and signature errors.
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
import com.talletia.zmail.security.controller.CertificateContorller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.asn1.smime.SMIMEEncryptionKeyPreferenceAttribute;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.bouncycastle.mail.smime.util.SharedFileInputStream;

/**
 * Holds only static methods and no fields; the only state shared between calls is what
 * CertificationCache keeps per account ID.
 */
public class EmailEncryption {
    
    /**
     * Encrypt an eml-type email.
     * 
     * @param accountID, the account ID.
     * @param emlFile, the eml data file.
     * @param isSignature, true if sign the encrypt email, false if not
     * @return
     * @throws MessagingException
     * @throws IOException
     */
    public static String encode(long accountID, String emlFile, boolean isSignature)
    		throws MessagingException, IOException {
    	// Get the certificate from cache
    	X509Certificate x509Cert = CertificationCache.getInstance().getX509Certificate(accountID);
    	PrivateKey priKey = CertificationCache.getInstance().getPrivateKey(accountID);
    	AccountAndCertificate accountAndCert = CertificationCache.getInstance()
    			.getAccountAndCertificate(accountID);
    	// All three values must be present to skip the reload; if any one is null, the
    	// certificate, its private key and the account settings are all fetched again from
    	// CertificateContorller and written back, so a partial cache entry is replaced as a whole.
    	if (x509Cert == null || priKey == null || accountAndCert == null) {
    		// Unlike decode, this reload is not inside a try block, so whatever the controller
    		// throws reaches the caller unchanged.
    		Certificate cert = CertificateContorller.getInstance().getAccountCertificate(accountID);
    		priKey = CertificateContorller.getInstance().getCertificatePrivateKey(cert);
            x509Cert = CertificateContorller.getInstance().getX509Certificate(cert);
            accountAndCert = CertificateContorller.getInstance()
                    .getAccountAndCertificate(accountID);
            CertificationCache.getInstance().putX509Certificate(accountID, x509Cert);
            CertificationCache.getInstance().putPrivateKey(accountID, priKey);
            CertificationCache.getInstance().putAccountAndCertificate(accountID, accountAndCert);
		}
        // Encoding parses with the send session, while decode uses the default session.
        Session session = ZMailUtility.getSendMailSession();
        File fileEml = new File(emlFile);
        FileInputStream stream = null;
        SharedFileInputStream shareStream = null;
        // Files larger than ProviderApplication.LARGE_MIME_FILE are read through a
        // SharedFileInputStream, which lets MimeMessage refer to body content in the file instead
        // of copying it into memory; smaller files use a plain FileInputStream.
        if (fileEml.length() > ProviderApplication.LARGE_MIME_FILE) {
            shareStream = new SharedFileInputStream(fileEml);
        } else {
            stream = new FileInputStream(fileEml);
        }
        MimeMessage message = null;
        try {
            // get mail by inputstream or file
            if (stream != null) {
                message = new MimeMessage(session, stream);
            }
            if (shareStream != null) {
                message = new MimeMessage(session, shareStream);
            }
        } catch (javax.mail.MessagingException e) {
            // A parse failure is rethrown as MESSAGE_EML_FORMAT_ERROR with the original exception
            // kept as the cause.
            MessagingException ex = new MessagingException(
                    MessagingException.MESSAGE_EML_FORMAT_ERROR, e);
            e.printStackTrace();
            throw ex;
        } finally {
            // The finally block closes whichever stream was opened, on both the success and the
            // failure path.
            if (stream != null) {
                stream.close();
            }
            if (shareStream != null) {
                shareStream.close();
            }
        }
        
        // The generator collects one key-transport recipient per address; encryptEmail later
        // produces a single enveloped part that each listed recipient opens with their own private
        // key.
        SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
        
        // add all recipients to the encryptor.
        Address[] addressList = null;
        try {
            // getAllRecipients gathers the To, Cc and Bcc addresses from the parsed headers, so
            // Bcc recipients also get a key entry.
            addressList = message.getAllRecipients();
        } catch (javax.mail.MessagingException e) {
            MessagingException ex = new MessagingException(
                    MessagingException.MESSAGE_EML_FORMAT_ERROR, e);
            e.printStackTrace();
            throw ex;
        }
        
        if (addressList.length > 0) {
            // Each address's toString form is passed through ZMailUtility.getEmailAddress, and the
            // result is used to look up that recipient's certificate.
            for (Address address : addressList) {
                // Get the recipient's certificate.
                X509Certificate recipientCert =
                        CertificateContorller.getInstance()
                        .getX509CertificateFromAddress(
                                ZMailUtility.getEmailAddress(address.toString()));
                // Only recipient certificates are added here; the sender's own certificate is not,
                // so the account can open its own copy only if it is also among the recipients.
                gen.addKeyTransRecipient(recipientCert);
            }
        }
        
        // isUseSetting is false, so the caller's isSignature alone decides whether the message is
        // signed before encryption.
        MimeMessage mail = encryptEmail(x509Cert, priKey, accountAndCert,
                session, message, gen, isSignature, false);
        // The result goes next to the input under the same path plus _en, e.g. /x/mail.eml becomes
        // /x/mail.eml_en; FileOutputStream overwrites an existing file of that name.
        File fileOutPut = new File(emlFile + "_en");
        FileOutputStream fos = new FileOutputStream(fileOutPut);
        try {
            mail.writeTo(fos);
        } catch (javax.mail.MessagingException e) {
            MessagingException ex = new MessagingException(
                    MessagingException.MESSAGE_ENCYPTION_ERROR, e);
            e.printStackTrace();
            throw ex;
        } finally {
            // fos is closed whether or not writeTo fails.
            fos.close();
        }
        return fileOutPut.getAbsolutePath();
    }
    
    /**
     * Encrypt an eml-type email.
     * 
     * @param accountID, the account ID.
     * @param emlFile, the eml data file.
     * @return
     * @throws MessagingException
     * @throws IOException
     */
    public static String encode(long accountID, String emlFile)
    		throws MessagingException, IOException {
    	// Get the certificate from cache
    	X509Certificate x509Cert = CertificationCache.getInstance().getX509Certificate(accountID);
    	PrivateKey priKey = CertificationCache.getInstance().getPrivateKey(accountID);
    	AccountAndCertificate accountAndCert = CertificationCache.getInstance()
    			.getAccountAndCertificate(accountID);
    	// Same all-or-nothing cache check and refill as the signing overload above.
    	if (x509Cert == null || priKey == null || accountAndCert == null) {
    		Certificate cert = CertificateContorller.getInstance().getAccountCertificate(accountID);
    		priKey = CertificateContorller.getInstance().getCertificatePrivateKey(cert);
            x509Cert = CertificateContorller.getInstance().getX509Certificate(cert);
            accountAndCert = CertificateContorller.getInstance()
                    .getAccountAndCertificate(accountID);
            CertificationCache.getInstance().putX509Certificate(accountID, x509Cert);
            CertificationCache.getInstance().putPrivateKey(accountID, priKey);
            CertificationCache.getInstance().putAccountAndCertificate(accountID, accountAndCert);
		}
        Session session = ZMailUtility.getSendMailSession();
        File fileEml = new File(emlFile);
        FileInputStream stream = null;
        SharedFileInputStream shareStream = null;
        // Same size threshold choice between a shared file stream and a plain stream.
        if (fileEml.length() > ProviderApplication.LARGE_MIME_FILE) {
            shareStream = new SharedFileInputStream(fileEml);
        } else {
            stream = new FileInputStream(fileEml);
        }
        MimeMessage message = null;
        try {
            // get mail by inputstream or file
            if (stream != null) {
                message = new MimeMessage(session, stream);
            }
            if (shareStream != null) {
                message = new MimeMessage(session, shareStream);
            }
        } catch (javax.mail.MessagingException e) {
            MessagingException ex = new MessagingException(
                    MessagingException.MESSAGE_EML_FORMAT_ERROR, e);
            e.printStackTrace();
            throw ex;
        } finally {
            if (stream != null) {
                stream.close();
            }
            if (shareStream != null) {
                shareStream.close();
            }
        }
        
        // Recipients are added exactly as in the other overload; only the signing decision passed
        // to encryptEmail differs.
        SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
        
        // add all recipients to the encryptor.
        Address[] addressList = null;
        try {
            addressList = message.getAllRecipients();
        } catch (javax.mail.MessagingException e) {
            MessagingException ex = new MessagingException(
                    MessagingException.MESSAGE_EML_FORMAT_ERROR, e);
            e.printStackTrace();
            throw ex;
        }
        
        if (addressList.length > 0) {
            for (Address address : addressList) {
                // Get the recipient's certificate.
                X509Certificate recipientCert =
                        CertificateContorller.getInstance()
                        .getX509CertificateFromAddress(
                                ZMailUtility.getEmailAddress(address.toString()));
                gen.addKeyTransRecipient(recipientCert);
            }
        }
        
        // Passing isSignature false with isUseSetting true makes encryptEmail replace the flag
        // with accountAndCert.mDefaultSignature, so the account's default alone decides signing.
        MimeMessage mail = encryptEmail(x509Cert, priKey, accountAndCert,
                session, message, gen, false, true);
        // Same _en output naming as the other overload, so both write to the same file for the
        // same input.
        File fileOutPut = new File(emlFile + "_en");
        FileOutputStream fos = new FileOutputStream(fileOutPut);
        try {
            mail.writeTo(fos);
        } catch (javax.mail.MessagingException e) {
            MessagingException ex = new MessagingException(
                    MessagingException.MESSAGE_ENCYPTION_ERROR, e);
            e.printStackTrace();
            throw ex;
        } finally {
            fos.close();
        }
        return fileOutPut.getAbsolutePath();
    }

    /**
     * Decrypt an eml-type email.
     * 
     * @param accountID, the account ID.
     * @param emlFile, the eml data file.
     * @return
     * @throws MessagingException
     * @throws IOException
     */
    public static String decode(long accountID, String emlFile) throws MessagingException,
            IOException {
        // Get the certificate from cache
        X509Certificate x509Cert = CertificationCache.getInstance().getX509Certificate(accountID);
        PrivateKey priKey = CertificationCache.getInstance().getPrivateKey(accountID);
        AccountAndCertificate accountAndCert = CertificationCache.getInstance()
                .getAccountAndCertificate(accountID);
        // Here the certificate and key lookups are wrapped, so any exception from them becomes
        // CERTIFICATE_ERROR; the account settings lookup after the try block is not wrapped.
        if (x509Cert == null || priKey == null || accountAndCert == null) {
            try {
                Certificate cert = CertificateContorller.getInstance()
                        .getAccountCertificate(accountID);
                priKey = CertificateContorller.getInstance().getCertificatePrivateKey(cert);
                x509Cert = CertificateContorller.getInstance().getX509Certificate(cert);
            } catch (Exception e) {
                MessagingException ex = new MessagingException(
                        MessagingException.CERTIFICATE_ERROR, e);
                e.printStackTrace();
                throw ex;
            }
            accountAndCert = CertificateContorller.getInstance()
                    .getAccountAndCertificate(accountID);
            CertificationCache.getInstance().putX509Certificate(accountID, x509Cert);
            CertificationCache.getInstance().putPrivateKey(accountID, priKey);
            CertificationCache.getInstance().putAccountAndCertificate(accountID, accountAndCert);
        }
        // Decoding parses with the default session rather than the send session used by encode.
        Session session = ZMailUtility.getDefaultMailSession();
        File fileEml = new File(emlFile);
        FileInputStream stream = null;
        SharedFileInputStream shareStream = null;
        if (fileEml.length() > ProviderApplication.LARGE_MIME_FILE) {
            shareStream = new SharedFileInputStream(fileEml);
        } else {
            stream = new FileInputStream(fileEml);
        }
        MimeMessage message = null;
        // certID starts empty and can only be filled by EmailDigitalSignature.isValid, which
        // receiveEnveloped calls only for signed content, so an encrypted but unsigned message
        // leaves it empty for buildCertString.
        StringBuilder certID = new StringBuilder("");
        try {
            // get mail by inputstream or file
            if (stream != null) {
                message = new MimeMessage(session, stream);
            }
            if (shareStream != null) {
                message = new MimeMessage(session, shareStream);
            }

        } catch (javax.mail.MessagingException e) {
            MessagingException ex = new MessagingException(
                    MessagingException.MESSAGE_EML_FORMAT_ERROR, e);
            e.printStackTrace();
            throw ex;
        } finally {
            if (stream != null) {
                stream.close();
            }
            if (shareStream != null) {
                shareStream.close();
            }
        }
        MimeBodyPart decryptedPart = null;
        try {
            decryptedPart = receiveEnveloped(message, priKey, x509Cert, certID);
        } catch (MessagingException e) {
            // An invalid inner signature keeps its own code (7).
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a CMS, I/O, provider or parse error, becomes
            // MESSAGE_DECYPTION_ERROR with a fixed text and no cause attached, after the original
            // stack trace is printed.
            MessagingException ex = new MessagingException(
                    MessagingException.MESSAGE_DECYPTION_ERROR, "decrypt error");
            e.printStackTrace();
            throw ex;
        }

        // The suffix is built from the signer identifier gathered during validation and the
        // account certificate's mCertID, so the output name depends on both.
        String suffix = ZMailUtility.buildCertString(certID.toString(),
                String.valueOf(accountAndCert.mCertID));

        // Output goes next to the input as emlFile plus _de plus that suffix.
        File fileOutPut = new File(emlFile + "_de" + suffix);
        LogHelper.w(ProviderApplication.TAG, "decrypte file name:" + fileOutPut.getAbsolutePath());
        FileOutputStream fos = new FileOutputStream(fileOutPut);
        try {
            // Only the decrypted inner part is written, with its own headers; the outer headers of
            // the encrypted message are not carried into the file.
            decryptedPart.writeTo(fos);
        } catch (javax.mail.MessagingException e) {
            MessagingException ex = new MessagingException(
                    MessagingException.MESSAGE_DECYPTION_ERROR, e);
            e.printStackTrace();
            throw ex;
        } finally {
            fos.close();
        }
        return fileOutPut.getAbsolutePath();
    }
    
    /**
     * Recieve enveloped mail.
     * 
     * @param mail - mail.
     * @param key - key of user.
     * @param cert - certificate of user.
     * @param certID - save certID
     * @return
     * @throws javax.mail.MessagingException 
     * @throws MessagingException
     * @throws SMIMEException 
     * @throws NoSuchProviderException 
     * @throws IOException 
     * @throws CMSException 
     */
    private static MimeBodyPart receiveEnveloped(MimeMessage mail, PrivateKey key,
        X509Certificate cert, StringBuilder certID)
        throws javax.mail.MessagingException, CMSException, IOException, NoSuchProviderException,
        SMIMEException, MessagingException {
        // Parsing the message as SMIMEEnveloped reads its CMS enveloped data; if that fails, the
        // exception reaches decode's catch-all and is reported as a decryption error.
        SMIMEEnveloped enveloped = new SMIMEEnveloped(mail);
        
        // The recipient entry is matched by the account certificate's serial number and the DER
        // bytes of its issuer name, the same pair a key-transport recipient entry records.
        RecipientId recId = new RecipientId();

        recId.setSerialNumber(cert.getSerialNumber());
        recId.setIssuer(cert.getIssuerX500Principal().getEncoded());
        RecipientInformationStore recipients = enveloped.getRecipientInfos();
        RecipientInformation recipient = recipients.get(recId);
        
        // A null lookup means the message holds no entry for this certificate, i.e. it was
        // encrypted to other keys only; this is reported as a decryption error, not a certificate
        // error.
        if (recipient == null) {
            MessagingException ex = new MessagingException(
                    MessagingException.MESSAGE_DECYPTION_ERROR, "decrypt error");
            ex.printStackTrace();
            throw ex;
        }

        // getContent uses the private key with the BC provider to recover the content-encryption
        // key and then decrypt the content; the plaintext bytes are parsed back into a MIME part.
        MimeBodyPart recoveredPart = SMIMEUtil.toMimeBodyPart(recipient.getContent(key, "BC"));

        MimeBodyPart content = null;
        SMIMESigned signed = null;
        // It is signature mail.
        if (recoveredPart.isMimeType("multipart/signed")) {
            // A clear-signed part is a multipart/signed whose first part is the content and second
            // the detached signature; SMIMESigned is built from the multipart and getContent
            // returns the content part.
            signed = new SMIMESigned((MimeMultipart) recoveredPart.getContent());
            content = signed.getContent();
        } else if (recoveredPart.isMimeType("application/pkcs7-mime")
                || recoveredPart.isMimeType("application/x-pkcs7-mime")) {
            // An opaque-signed part carries the content inside the pkcs7 signed data, so
            // SMIMESigned is built from the whole part and unpacks it.
            signed = new SMIMESigned(recoveredPart);
            content = signed.getContent();
        }
        if (signed != null) {
            // Validate the signature.
            boolean validate = EmailDigitalSignature.isValid(signed,certID);
            // A signature that fails validation aborts decryption entirely, so decode writes no
            // output file.
            if (!validate) {
                throw new MessagingException(
                        MessagingException.MESSAGE_SIGNATURE_ERROR,
                        "Validate signature validate error!");
            } 
        }
        // For signed mail the signed content replaces the decrypted wrapper, so the caller never
        // sees the signature layer; unsigned mail returns the decrypted part as it is.
        if (content != null) {
            recoveredPart = content;
        }
        return recoveredPart;
    }
    
    /**
     * Use the enveloped generator to encrypt mail.
     * 
     * @param x509Cert
     * @param priKey
     * @param accountAndCert
     * @param session
     * @param message
     * @param gen
     * @param isSignature, true if sign the encrypt email, false if not
     * @return mimeMessage MimeMessage.
     * @throws MessagingException
     */
    private static MimeMessage encryptEmail(final X509Certificate x509Cert,
            final PrivateKey priKey, final AccountAndCertificate accountAndCert,
            final Session session, final MimeMessage message,
            final SMIMEEnvelopedGenerator gen, boolean isSignature, boolean isUseSetting)
            throws MessagingException {
        try {
            // 创建加密信息
            MimeBodyPart envPart = null;
            MimeBodyPart signedPart = null;
            
            // Sign the eml.
            if (isUseSetting) {
                // With isUseSetting true the caller's flag is ignored, e.g. the two-argument
                // encode passes false but still signs when mDefaultSignature is true.
                isSignature = accountAndCert.mDefaultSignature;
            }
            
            // clear signature
        	if (isSignature && accountAndCert.mDefaultClearSignature) {
        		// Clear signing yields a multipart/signed holding the content plus a detached
        		// signature, which is wrapped in a new MimeBodyPart so it can be enveloped like
        		// the opaque form.
        		MimeMultipart multiPart = createMultipartWithSignature(priKey,
        				x509Cert, null, message, accountAndCert);
        		signedPart = new MimeBodyPart();
        		signedPart.setContent(multiPart);
        	} else if (isSignature && !accountAndCert.mDefaultClearSignature) {
        	    // opaque signature
        		signedPart = createMimeBodyWithSignature(priKey,
        				x509Cert, null, message, accountAndCert);
			}

            // Encrypt the eml.
            int algorithm = accountAndCert.mContentEncryptionAlgorithm;
            // An EAS policy that requires encrypted S/MIME and names a non-negative algorithm
            // overrides the account's choice; e.g. an account set to the 3DES constant under a
            // policy naming the RC_40 constant encrypts with 40-bit RC2. A missing policy or a
            // negative value keeps the account setting.
            EASPolicy policy = EASPolicyController.getInstance()
                    .getAccountPolicy(accountAndCert.mAccountID);
            if (policy != null && policy.mRequireEncryptedSMIMEMessages
                    && policy.mRequireEncryptionSMIMEAlgorithm >= 0) {
                algorithm = policy.mRequireEncryptionSMIMEAlgorithm;
            }
            
            // Unsigned mail envelopes the original message itself; signed mail envelopes the
            // signed part, so signing happens first and the signature ends up hidden inside the
            // envelope.
            if (signedPart == null) {
            	// Each constant selects a cipher for the BC provider; the RC2 branches also pass
            	// the key length in bits (128, 40 or 64), while 3DES and DES use their fixed key
            	// sizes.
            	if (algorithm == AccountAndCertificate.ENCRYPTION_ALGORITHM_3DES) {
        			envPart = gen.generate(message, SMIMEEnvelopedGenerator.DES_EDE3_CBC, "BC");
        		} else if (algorithm == AccountAndCertificate.ENCRYPTION_ALGORITHM_DES) {
        			envPart = gen.generate(message, SMIMECapability.dES_CBC.getId(), "BC");
        		} else if (algorithm == AccountAndCertificate.ENCRYPTION_ALGORITHM_RC_128) {
        			envPart = gen.generate(message, SMIMEEnvelopedGenerator.RC2_CBC, 128, "BC");
        		} else if (algorithm == AccountAndCertificate.ENCRYPTION_ALGORITHM_RC_40) {
        			envPart = gen.generate(message, SMIMEEnvelopedGenerator.RC2_CBC, 40, "BC");
        		} else if (algorithm == AccountAndCertificate.ENCRYPTION_ALGORITHM_RC_64) {
        			envPart = gen.generate(message, SMIMEEnvelopedGenerator.RC2_CBC, 64, "BC");
        		} 
			} else {
	    		// Same algorithm mapping as the unsigned branch, applied to the signed part.
	    		if (algorithm == AccountAndCertificate.ENCRYPTION_ALGORITHM_3DES) {
	    			envPart = gen.generate(signedPart, SMIMEEnvelopedGenerator.DES_EDE3_CBC, "BC");
	    		} else if (algorithm == AccountAndCertificate.ENCRYPTION_ALGORITHM_DES) {
	    			envPart = gen.generate(signedPart, SMIMECapability.dES_CBC.getId(), "BC");
	    		} else if (algorithm == AccountAndCertificate.ENCRYPTION_ALGORITHM_RC_128) {
	    			envPart = gen.generate(signedPart, SMIMEEnvelopedGenerator.RC2_CBC, 128, "BC");
	    		} else if (algorithm == AccountAndCertificate.ENCRYPTION_ALGORITHM_RC_40) {
	    			envPart = gen.generate(signedPart, SMIMEEnvelopedGenerator.RC2_CBC, 40, "BC");
	    		} else if (algorithm == AccountAndCertificate.ENCRYPTION_ALGORITHM_RC_64) {
	    			envPart = gen.generate(signedPart, SMIMEEnvelopedGenerator.RC2_CBC, 64, "BC");
	    		} 
	        }

            // Only the enveloped part's content and Content-Type are taken; the original header
            // lines are copied onto a fresh message so addressing and subject survive encryption.
            return createMimeMessage(message.getAllHeaderLines(), envPart.getContent(),
                    envPart.getContentType(), session);
        } catch (Exception e) {
            // Every failure in the block, checked or unchecked, is wrapped as
            // MESSAGE_ENCYPTION_ERROR with the cause kept.
            MessagingException ex = new MessagingException(
                    MessagingException.MESSAGE_ENCYPTION_ERROR, e);
            e.printStackTrace();
            throw ex;
        }
    }
    
    /**
     * create mime message by all header lines and mime body
     * 
     * @param headers, Enumeration of Header's
     * @param content, Object
     * @param contentType, String
     * @param session, Session
     */
    private static MimeMessage createMimeMessage(Enumeration headers, Object content,
            String contentType, Session session) throws javax.mail.MessagingException {
        // Built without a source stream, so the message starts with no headers or content.
        MimeMessage message = new MimeMessage(session);

        while (headers.hasMoreElements()) {
            // Header lines are added in enumeration order, including the original Content-Type;
            // they go in before setContent so the new content type replaces the copied one when
            // headers are updated.
            message.addHeaderLine(headers.nextElement().toString());
        }
        message.setContent(content, contentType);
        // saveChanges updates headers from the new content, such as Content-Type and MIME-Version,
        // and assigns a Message-ID.
        message.saveChanges();
        return message;
    }
    
    /**
     * Create MimeMultipart by signature.
     * 
     * @param key - key to signature.
     * @param cert - certificate to signature.
     * @param certsAndCRLs - certificate store.
     * @param message - message to signature.
     * @param accountAndCert - account certificate object
     * @return
     * @throws GeneralSecurityException, SMIMEException
     */
    private static MimeMultipart createMultipartWithSignature(PrivateKey key, X509Certificate cert,
            CertStore certsAndCRLs, MimeMessage message, AccountAndCertificate accountAndCert)
            throws GeneralSecurityException, SMIMEException {
        
        // Signed attributes travel inside the signature and are covered by it, so readers can rely
        // on them once the signature verifies.
        @SuppressWarnings("deprecation")
        ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
        // The capabilities list advertises AES-256-CBC, 3DES-CBC and 128-bit RC2-CBC, in that
        // order of preference, as ciphers readers may use when encrypting back to this sender.
        SMIMECapabilityVector caps = new SMIMECapabilityVector();
        caps.addCapability(SMIMECapability.aES256_CBC);
        caps.addCapability(SMIMECapability.dES_EDE3_CBC);
        caps.addCapability(SMIMECapability.rC2_CBC, 128);
        
        signedAttrs.add(new SMIMECapabilitiesAttribute(caps));
        // The key preference attribute names this certificate by issuer and serial number, telling
        // readers which certificate to encrypt to.
        signedAttrs.add(new SMIMEEncryptionKeyPreferenceAttribute(
                SMIMEUtil.createIssuerAndSerialNumberFor(cert)));
        
        SMIMESignedGenerator gen = new SMIMESignedGenerator();
        // The policy override follows the same rule as for encryption: required signing plus a
        // non-negative algorithm replaces the account setting.
        int algorithm = accountAndCert.mContentSignatureAlgorithm;
        EASPolicy policy = EASPolicyController.getInstance()
                .getAccountPolicy(accountAndCert.mAccountID);
        if (policy != null && policy.mRequireSignedSMIMEMessages
                && policy.mRequireSignedSMIMEAlgorithm >= 0) {
            algorithm = policy.mRequireSignedSMIMEAlgorithm;
        }
        
        // SHA1 is used only for the SIGNATURE_ALGORITHM_SHA1 value; any other value signs with
        // MD5.
        if (algorithm == AccountAndCertificate.SIGNATURE_ALGORITHM_SHA1) {
            gen.addSigner(key, cert, SMIMESignedGenerator.DIGEST_SHA1,
                    new AttributeTable(signedAttrs), null);
        } else {
            gen.addSigner(key, cert, SMIMESignedGenerator.DIGEST_MD5,
                    new AttributeTable(signedAttrs), null);
        }

        // The signer certificate is embedded through a Collection CertStore so a reader can verify
        // without already holding it; only this one certificate is included, with no chain or
        // CRLs.
        List<X509Certificate> certList = new ArrayList<X509Certificate>();
        certList.add(cert);
        CertStore certs = CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(certList), "BC");

        gen.addCertificatesAndCRLs(certs);

        // generate produces a detached multipart/signed, so the content stays readable without
        // S/MIME support and the signature is a separate part.
        return gen.generate(message, "BC");
    }
    
    /**
     * Create MimeBodyPart by signature.
     * 
     * @param key - key to signature.
     * @param cert - certificate to signature.
     * @param certsAndCRLs - certificate store.
     * @param message - message to signature.
     * @param accountAndCert - account certificate object
     * @return
     * @throws GeneralSecurityException, SMIMEException
     */
    private static MimeBodyPart createMimeBodyWithSignature(PrivateKey key, X509Certificate cert,
            CertStore certsAndCRLs, MimeMessage message, AccountAndCertificate accountAndCert)
            throws GeneralSecurityException, SMIMEException {
        
        // Builds the same signed attributes, digest choice and embedded certificate as
        // createMultipartWithSignature; only the output form differs.
        @SuppressWarnings("deprecation")
        ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
        SMIMECapabilityVector caps = new SMIMECapabilityVector();
        caps.addCapability(SMIMECapability.aES256_CBC);
        caps.addCapability(SMIMECapability.dES_EDE3_CBC);
        caps.addCapability(SMIMECapability.rC2_CBC, 128);
        
        signedAttrs.add(new SMIMECapabilitiesAttribute(caps));
        signedAttrs.add(new SMIMEEncryptionKeyPreferenceAttribute(
                SMIMEUtil.createIssuerAndSerialNumberFor(cert)));
        
        SMIMESignedGenerator gen = new SMIMESignedGenerator();
        int algorithm = accountAndCert.mContentSignatureAlgorithm;
        EASPolicy policy = EASPolicyController.getInstance()
                .getAccountPolicy(accountAndCert.mAccountID);
        if (policy != null && policy.mRequireSignedSMIMEMessages
                && policy.mRequireSignedSMIMEAlgorithm >= 0) {
            algorithm = policy.mRequireSignedSMIMEAlgorithm;
        }
        
        if (algorithm == AccountAndCertificate.SIGNATURE_ALGORITHM_SHA1) {
            gen.addSigner(key, cert, SMIMESignedGenerator.DIGEST_SHA1,
                    new AttributeTable(signedAttrs), null);
        } else {
            gen.addSigner(key, cert, SMIMESignedGenerator.DIGEST_MD5,
                    new AttributeTable(signedAttrs), null);
        }
        
        List<X509Certificate> certList = new ArrayList<X509Certificate>();
        certList.add(cert);
        CertStore certs = CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(certList), "BC");
        
        gen.addCertificatesAndCRLs(certs);
        
        // generateEncapsulated places the content inside the signed data, giving a single
        // application/pkcs7-mime part that receiveEnveloped unpacks through its pkcs7-mime branch.
        return gen.generateEncapsulated(message, "BC");
    }
}
