/*
 * Carries a messaging failure with an integer error code, so callers can branch on
 * getExceptionType() instead of parsing the message. Codes 1 to 9 cover I/O, certificate and
 * signed or encrypted message failures, 0 means unspecified and -1 means no error. A separate
 * boolean flag is set only through one constructor and is read back by getIsAloneException().
 */
package com.android.emailcommon.mail;

public class MessagingException extends Exception {
    public static final long serialVersionUID = -1;
    /** Other */
    public static final int UNSPECIFIED_EXCEPTION = 0;
    /** NO_ERROR */
    public static final int NO_ERROR = -1;
    /** IOERROR */
    public static final int IOERROR = 1;
    /** CERTIFICATE_EXISTED */
    public static final int CERTIFICATE_EXISTED = 2;
    /** CERTIFICATE_ERROR */
    public static final int CERTIFICATE_ERROR = 3;
    /** CERTIFICATE_NO_EMAIL_ADDRESS */
    public static final int CERTIFICATE_NO_EMAIL_ADDRESS = 4;
    /** CERTIFICATE_NO_EXISTED */
    public static final int CERTIFICATE_NO_EXISTED = 5;
    /** MESSAGE_EML_FORMAT_ERROR */
    public static final int MESSAGE_EML_FORMAT_ERROR = 6;
    /** MESSAGE_SIGNATURE_ERROR */
    public static final int MESSAGE_SIGNATURE_ERROR = 7;
    /** MESSAGE_ENCYPTION_ERROR */
    public static final int MESSAGE_ENCYPTION_ERROR = 8;
    /** MESSAGE_DECYPTION_ERROR */
    public static final int MESSAGE_DECYPTION_ERROR = 9;
    /**
     * Error code returned by getExceptionType(); constructors that take no code set it to
     * UNSPECIFIED_EXCEPTION (0).
     */
    protected int mExceptionType;
    /** used to identify whether the exception is sign exception or decrpt exception */
	protected boolean mIsAloneException = false;

    public MessagingException(String message)
    {
        super(message);
        mExceptionType = UNSPECIFIED_EXCEPTION;
    }

    /**
     * Takes only a code, so getMessage() returns null for an exception built this way.
     */
    public MessagingException(int exceptionType)
    {
        mExceptionType = exceptionType;
    }

    public MessagingException(int exceptionType, String message) {
        super(message);
        mExceptionType = exceptionType;
    }

    public MessagingException(String message, Throwable throwable)
    {
        super(message, throwable);
        mExceptionType = UNSPECIFIED_EXCEPTION;
    }

    public MessagingException(int exceptionType, String message, Throwable throwable) {
        super(message, throwable);
        mExceptionType = exceptionType;
    }

    public MessagingException(int exceptionType, Throwable throwable) {
        super(throwable);
        mExceptionType = exceptionType;
    }
    
    /**
     * The only constructor that sets mIsAloneException; every other constructor leaves it false.
     */
    public MessagingException(String message, boolean isAloneException){
        super(message);
        mExceptionType = UNSPECIFIED_EXCEPTION;
        mIsAloneException = isAloneException;
    }

    /**
     * Returns the code given to the constructor, or 0 when none was given.
     */
    public int getExceptionType() {
        return mExceptionType;
    }
    
    /**
     * used to identify whether the exception is sign exception or decrpt exception
     */
    public boolean getIsAloneException(){
    	return mIsAloneException;
    }
}
