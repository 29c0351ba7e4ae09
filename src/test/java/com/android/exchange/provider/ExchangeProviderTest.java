/*
 * Tests the meeting-forward query of ExchangeProvider: querying MEETING_FORWARD_URI with event id,
 * sender, recipients, subject and text as path segments is expected to create an outgoing message
 * in the sender account's outbox. No message is created when the sender has no account or the
 * account has no calendar mailbox, and repeated forwards share one outbox.
 */
package com.android.exchange.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExchangeProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private long insert(Uri uri, EmailContent content) {
        return Long.parseLong(resolver.insert(uri, content.toContentValues()).getLastPathSegment());
    }

    /**
     * Creates an account and, when a server id is given, a calendar mailbox for it whose server id
     * later shows up in the message's meeting info.
     */
    private long account(String address, String calendarServerId) {
        Account account = new Account();
        account.mEmailAddress = address;
        long id = insert(Account.CONTENT_URI, account);
        if (calendarServerId != null) {
            Mailbox calendar = new Mailbox();
            calendar.mAccountKey = id;
            calendar.mType = Mailbox.TYPE_CALENDAR;
            calendar.mServerId = calendarServerId;
            insert(Mailbox.CONTENT_URI, calendar);
        }
        return id;
    }

    private void forward(String from) {
        // Path segments in order: event id, sender address, comma-separated recipients with an
        // empty entry, subject, text.
        Uri uri = ExchangeProvider.MEETING_FORWARD_URI.buildUpon().appendPath("ev42")
                .appendPath(from).appendPath("Ann <ann@example.com>,,bob@example.com")
                .appendPath("Planning").appendPath("See you there").build();
        // The query is made only for its side effect; the returned cursor is ignored.
        resolver.query(uri, null, null, null, null);
    }

    private Cursor messages() {
        return resolver.query(EmailContent.Message.CONTENT_URI,
                EmailContent.Message.CONTENT_PROJECTION, null, null, null);
    }

    @Test
    public void forwardLandsInTheSendersOutbox() {
        long id = account("me@example.com", "cal-7");
        forward("me@example.com");

        Mailbox outbox = Mailbox.restoreMailboxOfType(context, id, Mailbox.TYPE_OUTBOX);
        Cursor c = messages();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        EmailContent.Message msg = EmailContent.getContent(c, EmailContent.Message.class);
        c.close();
        assertEquals(outbox.mId, msg.mMailboxKey);
        assertEquals(id, msg.mAccountKey);
        // The empty entry between the two commas is dropped and the rest are joined with ", ".
        assertEquals("Ann <ann@example.com>, bob@example.com", msg.mTo);
        assertEquals("me@example.com", msg.mFrom);
        // The subject gets a "Fwd: " prefix.
        assertEquals("Fwd: Planning", msg.mSubject);
        assertEquals("See you there", msg.mText);
        assertEquals(EmailContent.Message.FLAG_LOADED_COMPLETE, msg.mFlagLoaded);
        // Meeting info is the calendar mailbox server id, a comma, then the event id.
        assertEquals("cal-7,ev42", msg.mMeetingInfo);
        // The message id has the form <local@domain>.
        assertTrue(msg.mMessageId.matches("<.+@.+>"));

        forward("me@example.com");
        c = messages();
        assertEquals(2, c.getCount());
        c.close();
        // Two forwards leave exactly one outbox, so the second reuses it rather than adding
        // another.
        assertEquals(1, resolver.query(Mailbox.CONTENT_URI, null, "type=?",
                new String[] { String.valueOf(Mailbox.TYPE_OUTBOX) }, null).getCount());
    }

    @Test
    public void noAccountOrNoCalendarLeavesNoMessage() {
        account("me@example.com", null);
        // An account without a calendar mailbox and an unknown sender both leave no message.
        forward("me@example.com");
        forward("nobody@example.com");
        Cursor c = messages();
        assertEquals(0, c.getCount());
        c.close();
    }
}
