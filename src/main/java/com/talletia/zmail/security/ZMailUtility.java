package com.talletia.zmail.security;

import android.util.Patterns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Session;

/**
 * File, address and mail-session helpers of the security module.
 */
public class ZMailUtility {
    /** An e-mail address, as found in a certificate's subject or a recipient. */
    public static final Pattern EMAIL_ADDRESS_PATTERN = Patterns.EMAIL_ADDRESS;

    /** The name with each character that a file name cannot hold replaced by '_'. */
    public static String normalizeFileName(String name) {
        // Backslash, slash, colon, *, ?, quote, <, >, | and the control characters 0-31 each
        // become '_', so "a/b:c" gives "a_b_c".
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_");
    }

    /**
     * A file in the folder under the name, or, when that is taken, under name-1, name-2, ...
     * (before the extension).
     */
    public static File createUniqueFile(File directory, String filename) {
        File file = new File(directory, filename);
        int dot = filename.lastIndexOf('.');
        // With dot > 0 a leading dot stays part of the name: "a.p12" becomes "a-1.p12", while
        // ".cert" becomes ".cert-1".
        String base = dot > 0 ? filename.substring(0, dot) : filename;
        String extension = dot > 0 ? filename.substring(dot) : "";
        // This only tests for existence and creates nothing. The caller creates the file.
        for (int i = 1; file.exists(); i++) {
            file = new File(directory, base + "-" + i + extension);
        }
        return file;
    }

    /** Copies everything from in to out. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Neither stream is closed or flushed here; that is left to the caller.
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }

    /** A new session for mail that is built here and sent. */
    public static Session getSendMailSession() {
        // getInstance makes a new session on every call, unlike getDefaultMailSession.
        return Session.getInstance(new Properties());
    }

    /** The shared session for mail that is read. */
    public static Session getDefaultMailSession() {
        // getDefaultInstance returns the first default session made in the process, so the
        // properties given on later calls are ignored.
        return Session.getDefaultInstance(new Properties());
    }

    /** The bare address of a recipient such as "Ann <ann@example.com>". */
    public static String getEmailAddress(String recipient) {
        Matcher m = EMAIL_ADDRESS_PATTERN.matcher(recipient);
        // Without a match the whole recipient comes back trimmed.
        return m.find() ? m.group() : recipient.trim();
    }

    /**
     * The suffix that names, in a decoded mail file's name, the signer's certificate id
     * ("_s" + id) and the account's certificate id ("_c" + id); an empty id is left out.
     */
    public static String buildCertString(String signerCertId, String accountCertId) {
        // Example: ids "12" and "7" give "_s12_c7". Null or empty ids leave their part out, so two
        // empty ids give "".
        StringBuilder sb = new StringBuilder();
        if (signerCertId != null && signerCertId.length() > 0) {
            sb.append("_s").append(signerCertId);
        }
        if (accountCertId != null && accountCertId.length() > 0) {
            sb.append("_c").append(accountCertId);
        }
        return sb.toString();
    }
}
