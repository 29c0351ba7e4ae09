/*
 * Builds test material: the constructor makes a fresh 1024-bit RSA key pair and a self-signed
 * X.509 v3 certificate whose issuer and subject are both the given DN. cer writes that
 * certificate's DER bytes, and pfx packs the private key and certificate into a PKCS12 file under
 * the given alias and password. The static helpers write a minimal plain-text mail and read any
 * file back as a string.
 */
package com.talletia.zmail.security;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Keys, certificates, PFX and mail files made by the tests themselves.
 */
public class Fixtures {
    public final KeyPair keys;
    public final X509Certificate cert;

    public Fixtures(String dn, long serial) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(serial));
        gen.setIssuerDN(new X509Name(dn));
        gen.setSubjectDN(new X509Name(dn));
        // Validity runs from one day (86400000 ms) before now to 365 days after, so the
        // certificate is already valid when used. The long literal keeps 86400000 * 365 =
        // 31536000000 from overflowing int.
        gen.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L * 365));
        gen.setPublicKey(keys.getPublic());
        gen.setSignatureAlgorithm("SHA1WithRSA");
        // Naming the BC provider requires Bouncy Castle to be registered as a security provider by
        // the time this runs.
        cert = gen.generate(keys.getPrivate(), "BC");
    }

    public File cer(File dir, String name) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), cert.getEncoded());
        return file;
    }

    public File pfx(File dir, String name, String alias, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading from a null stream initialises an empty key store, which must happen before
        // entries can be set.
        store.load(null, null);
        store.setKeyEntry(alias, keys.getPrivate(), password.toCharArray(),
                new java.security.cert.Certificate[] { cert });
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, password.toCharArray());
        }
        return file;
    }

    public static File eml(File dir, String to, String body) throws Exception {
        File file = new File(dir, "mail.eml");
        // Headers end in CRLF and a blank line separates them from the body, as MIME parsing
        // expects. Each call overwrites the same mail.eml in dir.
        Files.write(file.toPath(), ("From: ann@example.com\r\nTo: " + to + "\r\nSubject: Hi\r\n"
                + "Content-Type: text/plain; charset=us-ascii\r\n\r\n" + body + "\r\n").getBytes());
        return file;
    }

    public static String text(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }
}
