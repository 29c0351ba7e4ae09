/*
 * Runs S/MIME signing and encryption through EmailDigitalSignature and EmailEncryption under
 * Robolectric; before each test, two accounts are each linked to a PFX-imported certificate.
 * Options on an account's AccountAndCertificate link choose clear or opaque signing and the
 * signature and encryption algorithms, and a saved EAS policy can override them. Each encode
 * returns the path of a new MIME file, which decode reads back. The decoded path's suffix records
 * the result: _de after decryption, _s plus the signer certificate id, _c plus the decrypting
 * certificate id.
 */
package com.talletia.zmail.security.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EASPolicy;
import com.android.exchange.provider.EASPolicyController;
import com.talletia.zmail.security.AccountAndCertificate;
import com.talletia.zmail.security.Certificate;
import com.talletia.zmail.security.CertificationCache;
import com.talletia.zmail.security.Fixtures;
import com.talletia.zmail.security.ProviderApplication;
import com.talletia.zmail.security.certificate.CertificateManager;

import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class SmimeTest {
    private static final long ANN = 1;
    private static final long BOB = 2;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CertificateManager manager = CertificateManager.getCertificateManager();
    private Certificate annCert;
    private Certificate bobCert;
    private Fixtures bob;

    /**
     * Imports a PFX under alias me with password pw and links it to the account, which gives that
     * account a private key to sign and decrypt with.
     */
    private Certificate link(long account, Fixtures who, String name) throws Exception {
        Certificate cert = manager.Import(who.pfx(folder.getRoot(), name, "me", "pw").getPath(), "pw");
        manager.setAccountRelateCertificate(account, cert.mId);
        return cert;
    }

    /** Sets the account's link options; the cache keeps links, so it is cleared. */
    private void options(long account, boolean clear, int signature, int encryption) {
        AccountAndCertificate ac = manager.getAccountAndCertificate(account);
        ac.mDefaultClearSignature = clear;
        ac.mContentSignatureAlgorithm = signature;
        ac.mContentEncryptionAlgorithm = encryption;
        manager.setAccountRelateCertificate(ac);
        CertificationCache.getInstance().clear();
    }

    @Before
    public void accounts() throws Exception {
        // Clearing before the links are made means no link cached for these account ids earlier is
        // served in this test.
        CertificationCache.getInstance().clear();
        annCert = link(ANN, new Fixtures("CN=Ann,E=ann@example.com", 31), "ann.pfx");
        bob = new Fixtures("CN=Bob,E=bob@example.com", 32);
        bobCert = link(BOB, bob, "bob.pfx");
    }

    @Test
    public void signAndVerifyClearAndOpaque() throws Exception {
        // Each row pairs a clear flag (1 for clear, 0 for opaque) with a signing algorithm. Clear
        // signing yields multipart/signed and opaque yields pkcs7-mime, as the check below
        // expects.
        int[][] cases = { { 1, AccountAndCertificate.SIGNATURE_ALGORITHM_SHA1 },
            { 1, AccountAndCertificate.SIGNATURE_ALGORITHM_MD5 },
            { 0, AccountAndCertificate.SIGNATURE_ALGORITHM_SHA1 },
            { 0, AccountAndCertificate.SIGNATURE_ALGORITHM_MD5 } };
        for (int[] c : cases) {
            options(ANN, c[0] == 1, c[1], 0);
            File eml = Fixtures.eml(folder.getRoot(), "bob@example.com", "Hello Bob");
            String signed = EmailDigitalSignature.encode(ANN, eml.getPath());
            assertTrue(Fixtures.text(signed).contains(c[0] == 1 ? "multipart/signed" : "pkcs7-mime"));
            String verified = EmailDigitalSignature.decode(signed);
            assertTrue(Fixtures.text(verified).contains("Hello Bob"));
            // the signer's certificate, imported on first sight, is named in the file name
            long signer = manager.query("ann@example.com").get(1).mId;
            // Index 0 of the query is the PFX imported in accounts(), so the test takes index 1 as
            // the signer copy that decode stored.
            assertTrue(verified, verified.endsWith("_unsig__s" + signer));
        }

        // a mail file past LARGE_MIME_FILE is read through a SharedFileInputStream
        char[] large = new char[(int) ProviderApplication.LARGE_MIME_FILE + 10];
        // The body is 10 chars over LARGE_MIME_FILE, and CRLF is inserted after each run of 70
        // characters, so no line is too long for mail while the file still passes the threshold.
        java.util.Arrays.fill(large, 'x');
        String body = new String(large).replaceAll("(.{70})", "$1\r\n");
        String big = EmailDigitalSignature.decode(EmailDigitalSignature.encode(ANN,
                Fixtures.eml(folder.getRoot(), "bob@example.com", body).getPath()));
        assertTrue(Fixtures.text(big).contains(body.substring(0, 1000)));
        assertTrue(new File(big).length() > ProviderApplication.LARGE_MIME_FILE);

        options(ANN, true, AccountAndCertificate.SIGNATURE_ALGORITHM_SHA1, 0);
        String signed = EmailDigitalSignature.encode(ANN,
                Fixtures.eml(folder.getRoot(), "bob@example.com", "Pay Bob 10").getPath());
        // The text is altered after signing, so the signature no longer covers these bytes and
        // decode fails with type 7.
        Files.write(new File(signed).toPath(),
                Fixtures.text(signed).replace("Pay Bob 10", "Pay Eve 99").getBytes());
        try {
            EmailDigitalSignature.decode(signed);
            fail();
        } catch (MessagingException e) {
            assertEquals(7, e.getExceptionType());
        }

        // a certificate neither stored here nor issued by a trusted CA is refused and not kept
        Certificate eve = link(3, new Fixtures("CN=Eve,E=eve@example.com", 33), "eve.pfx");
        // Account 3 signs with the new certificate, which is then deleted before decode, so the
        // signer is no longer stored when the message is checked.
        options(3, true, AccountAndCertificate.SIGNATURE_ALGORITHM_SHA1, 0);
        signed = EmailDigitalSignature.encode(3,
                Fixtures.eml(folder.getRoot(), "bob@example.com", "Pay Eve 99").getPath());
        manager.deleteCertificate(eve.mId);
        try {
            EmailDigitalSignature.decode(signed);
            fail();
        } catch (MessagingException e) {
            assertEquals(7, e.getExceptionType());
        }
        assertTrue(manager.query("eve@example.com").isEmpty());
    }

    /**
     * Parses the file as an S/MIME envelope and returns the OID of the content encryption
     * algorithm it declares.
     */
    private static String algorithmOf(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return new SMIMEEnveloped(new MimeMessage(Session.getInstance(new Properties()), in))
                    .getEncryptionAlgOID();
        }
    }

    @Test
    public void encryptToStoredRecipientsAndDecrypt() throws Exception {
        // Entry i is the OID expected when the account's encryption option is i. Options 2, 3 and
        // 4 all expect the same OID.
        String[] oids = { "1.2.840.113549.3.7", "1.3.14.3.2.7", "1.2.840.113549.3.2",
            "1.2.840.113549.3.2", "1.2.840.113549.3.2" };
        for (int algorithm = 0; algorithm < oids.length; algorithm++) {
            for (boolean sign : new boolean[] { false, true }) {
                options(ANN, false, AccountAndCertificate.SIGNATURE_ALGORITHM_SHA1, algorithm);
                File eml = Fixtures.eml(folder.getRoot(), "Bob <bob@example.com>", "Secret " + algorithm);
                String encrypted = EmailEncryption.encode(ANN, eml.getPath(), sign);
                assertEquals(oids[algorithm], algorithmOf(encrypted));
                // The body text must not appear anywhere in the encrypted file.
                assertTrue(!Fixtures.text(encrypted).contains("Secret"));

                String decrypted = EmailEncryption.decode(BOB, encrypted);
                assertTrue(Fixtures.text(decrypted).contains("Secret " + algorithm));
                // When signed, _s and the signer copy's id sit between _de and _c; for example,
                // signer id 7 and Bob's id 2 give a name ending _de_s7_c2. Unsigned mail gives
                // just _de_c2.
                String signer = sign ? "_s" + manager.query("ann@example.com").get(1).mId : "";
                assertTrue(decrypted, decrypted.endsWith("_de" + signer + "_c" + bobCert.mId));
            }
        }

        // the account that imported the PFX signs and encrypts to itself, then decrypts and verifies
        File own = Fixtures.eml(folder.getRoot(), "ann@example.com", "Note to self");
        // The account is both signer and recipient, so decode uses its own PFX key and the name
        // ends with _c and that certificate's id.
        String back = EmailEncryption.decode(ANN, EmailEncryption.encode(ANN, own.getPath(), true));
        assertTrue(Fixtures.text(back).contains("Note to self"));
        assertTrue(back, back.contains("_s") && back.endsWith("_c" + annCert.mId));
    }

    @Test
    public void policyRequiringEncryptionAlgorithmWins() throws Exception {
        // With no policy saved, the account's DES choice alone sets the algorithm.
        options(ANN, false, AccountAndCertificate.SIGNATURE_ALGORITHM_SHA1,
                AccountAndCertificate.ENCRYPTION_ALGORITHM_DES);
        File eml = Fixtures.eml(folder.getRoot(), "bob@example.com", "Policy");
        assertEquals("1.3.14.3.2.7", algorithmOf(EmailEncryption.encode(ANN, eml.getPath())));

        EASPolicy policy = new EASPolicy();
        // A saved policy requiring encrypted mail with 3DES overrides the account's DES, and the
        // recipient can still decrypt.
        policy.mRequireEncryptedSMIMEMessages = true;
        policy.mRequireEncryptionSMIMEAlgorithm = AccountAndCertificate.ENCRYPTION_ALGORITHM_3DES;
        EASPolicyController.getInstance().SaveOrUpdatePolicy(ANN, policy);
        String encrypted = EmailEncryption.encode(ANN, eml.getPath());
        assertEquals("1.2.840.113549.3.7", algorithmOf(encrypted));
        assertTrue(Fixtures.text(EmailEncryption.decode(BOB, encrypted)).contains("Policy"));

        // a required signing algorithm wins over the account's own
        options(ANN, true, AccountAndCertificate.SIGNATURE_ALGORITHM_MD5,
                AccountAndCertificate.ENCRYPTION_ALGORITHM_3DES);
        policy.mRequireSignedSMIMEMessages = true;
        policy.mRequireSignedSMIMEAlgorithm = AccountAndCertificate.SIGNATURE_ALGORITHM_SHA1;
        EASPolicyController.getInstance().SaveOrUpdatePolicy(ANN, policy);
        // Opening the envelope with the recipient's private key exposes the signed inner part. Its
        // micalg parameter shows the policy's SHA-1 was used rather than the account's MD5.
        try (FileInputStream in = new FileInputStream(EmailEncryption.encode(ANN, eml.getPath(), true))) {
            SMIMEEnveloped enveloped = new SMIMEEnveloped(
                    new MimeMessage(Session.getInstance(new Properties()), in));
            RecipientInformation recipient = (RecipientInformation)
                    enveloped.getRecipientInfos().getRecipients().iterator().next();
            String type = SMIMEUtil.toMimeBodyPart(recipient.getContent(bob.keys.getPrivate(), "BC"))
                    .getContentType();
            assertTrue(type, type.contains("micalg=sha1"));
        }
    }
}
