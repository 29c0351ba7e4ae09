package com.android.exchange;

import android.content.Context;
import android.net.Uri;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;

/**
 * Queues outgoing mail: a message handed over is stored in its account's outbox, from where it
 * is sent to the server.
 */
public class EasOutboxService {

    /**
     * Stores the message in the account's outbox mailbox, making that mailbox if the account has
     * none.
     */
    public static void sendMessage(Context context, long accountId, EmailContent.Message msg) {
        Mailbox outbox = Mailbox.restoreMailboxOfType(context, accountId, Mailbox.TYPE_OUTBOX);
        // With no outbox yet, one is made so that the message has a mailbox key to point at.
        if (outbox == null) {
            outbox = new Mailbox();
            outbox.mDisplayName = "Outbox";
            outbox.mAccountKey = accountId;
            outbox.mType = Mailbox.TYPE_OUTBOX;
            Uri uri = context.getContentResolver().insert(Mailbox.CONTENT_URI,
                    outbox.toContentValues());
            // The new row's id is the last segment of the returned URI. A null URI from a failed
            // insert throws NullPointerException.
            outbox.mId = Long.parseLong(uri.getLastPathSegment());
        }
        msg.mAccountKey = accountId;
        // This has to come after the outbox has an id, whether the outbox was found or just
        // inserted.
        msg.mMailboxKey = outbox.mId;
        Uri uri = context.getContentResolver().insert(EmailContent.Message.CONTENT_URI,
                msg.toContentValues());
        msg.mId = Long.parseLong(uri.getLastPathSegment());
    }
}
