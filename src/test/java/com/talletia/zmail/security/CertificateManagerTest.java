/*
 * Tests the CertificateManager singleton under Robolectric. It imports DER files,
 * password-protected PFX bundles and in-memory X509Certificate objects, then queries by address,
 * sets per-address defaults, links accounts, exports, deletes and clears. Fixtures builds fresh
 * keys and distinct serial numbers for each case. Stored files are checked through the
 * application's content resolver, and failures by the type on the MessagingException the manager
 * raises.
 */
package com.talletia.zmail.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.android.emailcommon.mail.MessagingException;
import com.talletia.zmail.security.certificate.CertificateManager;
import com.talletia.zmail.security.controller.CertificateContorller;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CertificateManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CertificateManager manager = CertificateManager.getCertificateManager();

    /**
     * Opens the URI through the content resolver and closes it at once. Any exception, such as a
     * missing file, counts as not stored.
     */
    private static boolean stored(String uri) {
        try {
            ProviderApplication.getInstance().getContentResolver().openInputStream(Uri.parse(uri))
                    .close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Passes only when Import throws a MessagingException of the given type. If Import returns
     * normally, fail() throws an AssertionError, which is not a MessagingException and so escapes
     * the catch.
     */
    private void importFails(int code, String path) throws Exception {
        try {
            manager.Import(path);
            fail();
        } catch (MessagingException e) {
            assertEquals(code, e.getExceptionType());
        }
    }

    @Test
    public void importFormsAndErrors() throws Exception {
        Fixtures ann = new Fixtures("CN=Ann,E=Ann@Example.com", 11);
        Certificate fromFile = manager.Import(ann.cer(folder.getRoot(), "ann.cer").getPath());
        // The returned object keeps the address as the subject spells it, but the row read back
        // through getAll is lower-cased. That is why later queries match regardless of case.
        assertEquals("Ann@Example.com", fromFile.mAddress);
        assertEquals("ann@example.com", manager.getAll().get(0).mAddress);
        assertEquals("Ann", fromFile.mName);
        assertEquals("11", fromFile.mSerialID);
        assertEquals("V3", fromFile.mVersion);
        // The stored file is named after the serial number, so serial 11 is saved as 11.cer under
        // CERT_FILE_PATH_URI.
        assertTrue(stored(ProviderApplication.CERT_FILE_PATH_URI + "11.cer"));
        // The same certificate written under another file name still fails, with type 2, so a
        // duplicate is found by content and not by path.
        importFails(2, ann.cer(folder.getRoot(), "again.cer").getPath());

        Fixtures nobody = new Fixtures("CN=Nobody", 12);
        // A subject with no E= part fails with type 4. Bytes that do not parse as a certificate
        // fail with type 3.
        importFails(4, nobody.cer(folder.getRoot(), "nobody.cer").getPath());
        File junk = folder.newFile("junk.cer");
        Files.write(junk.toPath(), "not a certificate".getBytes());
        importFails(3, junk.getPath());

        Certificate pfx = manager.Import(
                ann.pfx(folder.getRoot(), "ann.pfx", "annkey", "secret").getPath(), "secret");
        // The PFX holds the same serial 11, yet it imports with the suffix _pfr and stores three
        // files: the certificate, the private key and the PFX itself.
        assertEquals("11_pfr", pfx.mSerialID);
        assertEquals("annkey", pfx.mKey);
        // The password unlocks the PFX during import but is not kept: it is null on the returned
        // object and on the row the controller reads back.
        assertNull(pfx.mPassword);
        assertNull(CertificateContorller.getInstance().getCertificate(pfx.mId).mPassword);
        assertEquals("RSA", pfx.mPrivateKeyAlgorithm);
        assertTrue(stored(ProviderApplication.CERT_FILE_PATH_URI + "11_pfr.cer"));
        assertTrue(stored(ProviderApplication.CERT_PRIVATE_KEY_FILE_PATH_URI + "11_pfr.key"));
        assertTrue(stored(ProviderApplication.CERT_FILE_PATH_URI + "11_pfr.pfx"));

        Certificate direct = manager.Import(new Fixtures("CN=Bob,E=bob@example.com", 13).cert);
        assertEquals("bob@example.com", direct.mAddress);
        // Three imports succeeded: the .cer file, the PFX and the in-memory certificate. The
        // failed imports added nothing.
        assertEquals(3, manager.getAll().size());
    }

    @Test
    public void queryDefaultsLinksExportAndDelete() throws Exception {
        Fixtures first = new Fixtures("CN=Ann,E=ann@example.com", 21);
        Fixtures second = new Fixtures("CN=Ann,E=ann@example.com", 22);
        Certificate one = manager.Import(first.cert);
        Certificate two = manager.Import(second.cert);
        Certificate pfx = manager.Import(
                first.pfx(folder.getRoot(), "ann.pfx", "annkey", "pw").getPath(), "pw");
        manager.Import(new Fixtures("CN=Bob,E=bob@example.com", 23).cert);

        // Serials 21 and 22 plus the PFX share Ann's address, so the mixed-case query finds 3.
        // getAll adds Bob's certificate for 4, and only the PFX carries a private key.
        assertEquals(3, manager.query("ANN@example.COM").size());
        assertEquals(4, manager.getAll().size());
        ArrayList<Certificate> privates = manager.getAllPrivateCert();
        assertEquals(1, privates.size());
        assertEquals(pfx.mId, privates.get(0).mId);

        CertificateContorller controller = CertificateContorller.getInstance();
        // With no default set, the address resolves to the first certificate imported for it.
        // setEmailAddressDefaultCertificate then switches it to the second.
        assertEquals(first.cert, controller.getX509CertificateFromAddress("ann@example.com"));
        manager.setEmailAddressDefaultCertificate("ann@example.com", two.mId);
        assertEquals(second.cert, controller.getX509CertificateFromAddress("ann@example.com"));

        // Account 5 has no link yet, so null comes back. The id-only setter creates the link.
        assertNull(manager.getAccountRelateCertificate(5));
        manager.setAccountRelateCertificate(5, one.mId);
        assertEquals(one.mId, manager.getAccountRelateCertificate(5).mId);
        // The link read back can be edited and saved whole. The id-only setter below changes just
        // the certificate and keeps mIsEncryption true, while saving a fresh AccountAndCertificate
        // resets it to false.
        AccountAndCertificate link = manager.getAccountAndCertificate(5);
        link.mCertID = pfx.mId;
        link.mIsEncryption = true;
        manager.setAccountRelateCertificate(link);
        assertEquals(pfx.mId, manager.getAccountRelateCertificate(5).mId);
        assertTrue(manager.getAccountAndCertificate(5).mIsEncryption);
        manager.setAccountRelateCertificate(5, two.mId);
        assertTrue(manager.getAccountAndCertificate(5).mIsEncryption);
        AccountAndCertificate fresh = new AccountAndCertificate();
        fresh.mAccountID = 5;
        fresh.mCertID = one.mId;
        manager.setAccountRelateCertificate(fresh);
        assertFalse(manager.getAccountAndCertificate(5).mIsEncryption);

        // An export is named after the subject common name inside EXPORT_CERT_FILE_PATH and parses
        // back to the same certificate. Because Ann.cer already exists, the second Ann export
        // becomes Ann-1.cer, and the PFX-backed entry exports as .pfx.
        File exported = new File(manager.Export(one.mId));
        assertEquals(new File(ProviderApplication.EXPORT_CERT_FILE_PATH, "Ann.cer"), exported);
        assertEquals(first.cert, java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.FileInputStream(exported)));
        assertEquals("Ann-1.cer", new File(manager.Export(two.mId)).getName());
        assertTrue(new File(manager.Export(pfx.mId)).getName().endsWith(".pfx"));
        try {
            // No certificate has id 999, so Export fails with type 5.
            manager.Export(999);
            fail();
        } catch (MessagingException e) {
            assertEquals(5, e.getExceptionType());
        }

        // Deleting removes the row and also the certificate and key files the row named, which
        // leaves the two plain Ann certificates and Bob's.
        manager.deleteCertificate(pfx.mId);
        assertNull(controller.getCertificate(pfx.mId));
        assertFalse(stored(ProviderApplication.CERT_FILE_PATH_URI + pfx.mFile));
        assertFalse(stored(ProviderApplication.CERT_PRIVATE_KEY_FILE_PATH_URI + pfx.mPrivateKeyFile));
        assertEquals(3, manager.getAll().size());

        // After clearCertificates, the count is zero and even a serial imported above is reported
        // as absent.
        controller.clearCertificates();
        assertEquals(0, controller.getCertificatesCount());
        assertFalse(controller.CertificateIsExisted(one.mSerialID));
    }
}
