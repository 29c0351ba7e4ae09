/*
 * Exposes a content provider whose only working operation is a query on a meeting_forward URI,
 * which forwards a calendar meeting by email as a side effect. query matches the URI, and
 * meetingForward reads the five path segments. It then builds an outgoing message from the
 * sender's account and its calendar mailbox and hands it to EasOutboxService.sendMessage. The
 * query itself returns null rather than a cursor, and insert, delete and update do nothing.
 */
package com.android.exchange.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.Utility;
import com.android.exchange.EasOutboxService;

public class ExchangeProvider extends ContentProvider {
    public static final String EXCHANGE_AUTHORITY = "com.android.exchange.provider";
    public static final Uri MEETING_FORWARD_URI = Uri.parse("content://" + EXCHANGE_AUTHORITY
            + "/meeting_forward/");
    
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int POLICY_MEETING_FORWARD_BASE = 20;

    private static final int POLICY_MEETING_FORWARD = POLICY_MEETING_FORWARD_BASE;
    
    static {
        // meeting_forward/<event id>/<account address>/<recipients>/<subject>/<text>
        sURIMatcher.addURI(EXCHANGE_AUTHORITY, "meeting_forward/*/*/*/*/*",
                POLICY_MEETING_FORWARD);
    }
    
    @Override
    public boolean onCreate() {
        return false;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs,
            String sortOrder) {

        int match = sURIMatcher.match(uri);
        
        switch (match) {
            case POLICY_MEETING_FORWARD:
                return meetingForward(uri);
            default:
                // Any URI without exactly five segments after meeting_forward fails to match and
                // ends up here.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
    
    
    private Cursor meetingForward(Uri uri) {
        Cursor cursor = null;
        Context context = getContext();  
        // Segment 0 is the literal meeting_forward, so the event id, sender address, recipients,
        // subject and text are segments 1 to 5; getPathSegments returns them decoded.
        String globalId = uri.getPathSegments().get(1);
        String from = uri.getPathSegments().get(2);
        String toList = uri.getPathSegments().get(3);
        String subject = uri.getPathSegments().get(4);
        String text = uri.getPathSegments().get(5);
        
        subject = (subject == null) ? "" : subject;
        // For example, a subject segment of Budget becomes Fwd: Budget.
        subject = "Fwd: " + subject;
        text = (text == null) ? "" : text;
        
        String[] addresses = toList.split(",");
        Address[] toAddresses = new Address[addresses.length];
        
        for( int i = 0; i < addresses.length; i++ ) {
            // A blank or unparseable entry gives no address and is left out.
            Address[] parsed = Address.parse(addresses[i]);
            toAddresses[i] = parsed.length > 0 ? parsed[0] : null;
        }
        
        // The sender must match a stored account and that account must have a calendar mailbox;
        // otherwise the forward is only logged and nothing is sent.
        Account account = Account.getAccountWithAddress(context, from);
        if (account == null) {
            Log.d("meetingForward", from + " is not exist");
        } else {            
            Mailbox mailbox = Mailbox.restoreMailboxOfType(context, account.mId, Mailbox.TYPE_CALENDAR);
            if (mailbox == null) {
                Log.d("meetingForward", "calendar mailbox is not exist");
            } else {
                EmailContent.Message msg = new EmailContent.Message();
                msg.mMessageId = Utility.generateMessageId();
                msg.mTo = Address.pack(toAddresses);
                msg.mAccountKey = account.mId;
                msg.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
                msg.mFrom = new Address(from).pack();
                // Joins the calendar mailbox's server id and the event id with a comma; for
                // example, server id 3 and event 42 give 3,42.
                msg.mMeetingInfo = mailbox.mServerId + "," + globalId;
                msg.mSubject = subject;
                msg.mText = text;
                EasOutboxService.sendMessage(context, account.mId, msg);
            }
        }

        // Always null, whether or not a message was queued.
        return cursor;
    }
    
    @Override
    public String getType(Uri uri) {
        // Returns the same MIME type for every URI, matched or not.
        return "vnd.android.cursor.dir/gal-entry";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return -1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return -1;
    }

}
