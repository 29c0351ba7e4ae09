package com.android.emailcommon.mail;

import java.io.InputStream;

/**
 * The content of a message part, read as a stream.
 */
public interface Body {
    /**
     * Failures reading the content are reported as MessagingException.
     */
    public InputStream getInputStream() throws MessagingException;
}
