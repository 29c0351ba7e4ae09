package com.android.exchange;

/**
 * A request queued for the Exchange service, about one message (or -1 for none).
 */
public abstract class Request {
    /**
     * Final: a request never changes which message it concerns.
     */
    public final long mMessageId;

    public Request(long messageId) {
        mMessageId = messageId;
    }
}
