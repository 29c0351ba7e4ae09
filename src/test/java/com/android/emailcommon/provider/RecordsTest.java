/*
 * Writes each record with toContentValues through the shared content resolver, then reads the
 * inserted row back through its own URI and turns it into the record class with
 * EmailContent.getContent. Some records are also passed through a Parcel. PeakSchedule is checked
 * in both directions, as a list turned into stored text and the text parsed back into a list. Each
 * test inserts its own rows and reads only those.
 */
package com.android.emailcommon.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The smaller records, stored through the email provider and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Queries the inserted row's own URI, fails if the cursor is empty and lets getContent build
     * the record from the first row. The finally block closes the cursor even when the assertion
     * fails.
     */
    private <T extends EmailContent> T readBack(Uri uri, String[] projection, Class<T> klass) {
        Cursor c = resolver.query(uri, projection, null, null, null);
        try {
            assertTrue(c.moveToFirst());
            return EmailContent.getContent(c, klass);
        } finally {
            c.close();
        }
    }

    /** Through a parcel as a Bundle or Intent carries it, which finds the class's CREATOR. */
    private <T extends Parcelable> T parcelled(T value) {
        Parcel parcel = Parcel.obtain();
        try {
            // Writing leaves the parcel position at the end, so it is reset to zero before the
            // read. Without this, readParcelable would start past the data.
            parcel.writeParcelable(value, 0);
            parcel.setDataPosition(0);
            // The test's class loader is used to find the record classes named in the parcel.
            return parcel.readParcelable(getClass().getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void blackListRestoresById() {
        // toContentValues takes a two-element array holding the display name first and then the
        // address, matching the fields checked below.
        Uri uri = resolver.insert(BlackList.CONTENT_URI,
                BlackList.toContentValues(new String[] { "Spam", "spam@example.com" }));
        BlackList back = BlackList.restoreBlackListWithId(context, ContentUris.parseId(uri));
        assertEquals("Spam", back.mBlackListDiaplayName);
        assertEquals("spam@example.com", back.mBlackListAddress);
        assertEquals(BlackList.CONTENT_URI, back.mBaseUri);
        // An id one past the inserted row gives null rather than an exception.
        assertNull(BlackList.restoreBlackListWithId(context, ContentUris.parseId(uri) + 1));
    }

    @Test
    public void friendMailboxIsFoundByItsAddress() {
        FriendMailbox friend = new FriendMailbox();
        friend.mDisplayName = "Ann";
        friend.mEmailAddress = "ann@example.com";
        Uri uri = resolver.insert(FriendMailbox.CONTENT_URI, friend.toContentValues());
        // The check matches on the stored address, so a different address reports false.
        assertTrue(FriendMailbox.existFriendMailboxWithEmailAddress(context, "ann@example.com"));
        assertFalse(FriendMailbox.existFriendMailboxWithEmailAddress(context, "bob@example.com"));
        FriendMailbox back = readBack(uri, FriendMailbox.CONTENT_PROJECTION, FriendMailbox.class);
        assertEquals("Ann", back.mDisplayName);
        assertEquals("ann@example.com", back.mEmailAddress);
    }

    @Test
    public void peakScheduleDaysComeBackFromStoredText() {
        PeakSchedule schedule = new PeakSchedule();
        schedule.mAccountKey = 2;
        schedule.mPeakSyncInterval = 15;
        schedule.mOffPeakSyncInterval = 60;
        // The days go in as a list of integers. Reading back fills both the joined text mPeakDay,
        // "1|3|5", and the parsed list mPeakDays.
        schedule.mPeakDays.addAll(Arrays.asList(1, 3, 5));
        schedule.mStartTime = 8;
        schedule.mEndTime = 18;
        Uri uri = resolver.insert(PeakSchedule.CONTENT_URI, schedule.toContentValues());
        PeakSchedule back = readBack(uri, PeakSchedule.CONTENT_PROJECTION, PeakSchedule.class);
        assertEquals("1|3|5", back.mPeakDay);
        assertEquals(Arrays.asList(1, 3, 5), back.mPeakDays);
        assertEquals(2, back.mAccountKey);
        assertEquals(15, back.mPeakSyncInterval);
        assertEquals(60, back.mOffPeakSyncInterval);
        assertEquals(8, back.mStartTime);
        assertEquals(18, back.mEndTime);

        // The parcelled copy is written back with update, and the stored text is checked to be
        // unchanged, so the copy must still carry all three days.
        back = parcelled(back);
        assertEquals(Arrays.asList(1, 3, 5), back.mPeakDays);
        resolver.update(uri, back.toContentValues(), null, null);
        assertEquals("1|3|5", readBack(uri, PeakSchedule.CONTENT_PROJECTION, PeakSchedule.class).mPeakDay);
    }

    @Test
    public void signatureTemplatePolicyItemAndNoteRoundTrip() {
        SignatureTemplate template = new SignatureTemplate();
        template.mTemplateType = 2;
        template.mExtraSignature = "Regards";
        template.mAccountKey = 4;
        template.mIsDefault = true;
        Uri uri = resolver.insert(SignatureTemplate.CONTENT_URI, template.toContentValues());
        // The id from the insert URI is copied onto the template so that the in-memory template
        // and the row read back agree on id before equals compares them.
        template.mId = ContentUris.parseId(uri);
        assertEquals(template,
                readBack(uri, SignatureTemplate.CONTENT_PROJECTION, SignatureTemplate.class));

        PolicyItem item = new PolicyItem();
        item.mKey = "MinDevicePasswordLength";
        item.mValue = "6";
        item.mAccountId = 4;
        uri = resolver.insert(PolicyItem.CONTENT_URI, item.toContentValues());
        PolicyItem back = readBack(uri, PolicyItem.CONTENT_PROJECTION, PolicyItem.class);
        assertEquals("MinDevicePasswordLength", back.mKey);
        assertEquals("6", back.mValue);
        assertEquals(4, back.mAccountId);
        // PolicyItem is also sent through a parcel, and only its value is compared afterwards.
        assertEquals("6", parcelled(back).mValue);

        Note note = new Note();
        note.mSubject = "Agenda";
        note.mBody = "items";
        note.mOperation = Note.OPERATION_UPDATE;
        note.mLastModifiedDate = 77;
        // This note is never stored. Only the parcel round trip is checked, and mBodyFormat comes
        // back as "1" even though it was never set.
        Note parcelled = parcelled(note);
        assertEquals("Agenda", parcelled.mSubject);
        assertEquals("items", parcelled.mBody);
        assertEquals("1", parcelled.mBodyFormat);
        assertEquals(Note.OPERATION_UPDATE, parcelled.mOperation);
        assertEquals(77, parcelled.mLastModifiedDate);
    }
}
