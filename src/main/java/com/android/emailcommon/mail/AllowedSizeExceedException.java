package com.android.emailcommon.mail;

/**
 *  When attachment size exceeds allowed size throw this exception.
 */
public class AllowedSizeExceedException extends MessagingException {

    /**
     * Code 21 passed to the superclass marks this exception type.
     */
    public static final long serialVersionUID = -1;

    public AllowedSizeExceedException(String message) {
        super(21, message);
    }

    public AllowedSizeExceedException(String message, Throwable throwable) {
        super(21, message, throwable);
    }
}
