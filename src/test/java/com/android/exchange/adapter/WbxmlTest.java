/*
 * Round-trips WBXML through Serializer and Parser. Tests build requests with the adapters'
 * builders and flatten them back into token lists to compare, or build replies with Serializer, or
 * as raw bytes, and feed them to the adapters' parsers to check the fields they fill. Covers
 * out-of-office, password, device information, move, item fetch for mail and tasks, and folder
 * change replies.
 */
package com.android.exchange.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.OutOfOfficeSetting;
import com.android.emailcommon.provider.Task;
import com.android.exchange.EasSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WbxmlTest {

    /** Reads a document back as "tag[", "tag=value" and "]" entries; containers are named. */
    private static List<String> read(Serializer s, final Integer... containers) throws IOException {
        final List<String> out = new ArrayList<String>();
        // An anonymous Parser subclass replaces parse with a recursive walk, so any document can
        // be flattened without a dedicated parser.
        new Parser(new ByteArrayInputStream(s.toByteArray())) {
            @Override
            public boolean parse() throws IOException {
                // The outermost level runs until the document ends; each nested level runs until
                // its own container tag closes.
                walk(START_DOCUMENT);
                return true;
            }

            private void walk(int endTag) throws IOException {
                while (nextTag(endTag) != END) {
                    // Keeps the current tag before recursing, since the nested walk moves the
                    // parser on to other tags.
                    int t = tag;
                    // Only tags listed as containers are descended into; every other tag is read
                    // as a value, so an empty element shows up as "tag=".
                    if (Arrays.asList(containers).contains(t)) {
                        out.add(t + "[");
                        walk(t);
                        out.add("]");
                    } else {
                        out.add(t + "=" + getValue());
                    }
                }
            }
        }.parse();
        return out;
    }

    private static ByteArrayInputStream in(Serializer s) {
        return new ByteArrayInputStream(s.toByteArray());
    }

    @Test
    public void serializerWritesWbxmlBytes() throws IOException {
        Serializer s = new Serializer();
        // A settings element holding a status value and an empty applies-to-internal element,
        // closed and then finished.
        s.start(Tags.SETTINGS_SETTINGS).data(Tags.SETTINGS_STATUS, "1")
                .tag(Tags.SETTINGS_APPLIES_TO_INTERNAL).end().done();
        assertArrayEquals(new byte[] { 3, 1, 0x6A, 0, 0, 18, 0x45, 0x46, 3, '1', 0, 1, 0x0E, 1 },
                s.toByteArray());
        try {
            // Finishing while an element is still open is expected to throw IOException.
            new Serializer().start(Tags.SETTINGS_SETTINGS).done();
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void outOfOfficeSettingsBuildAndReadBack() throws IOException {
        OutOfOfficeSetting oof = new OutOfOfficeSetting();
        oof.mStatus = 2;
        oof.mStartTime = new Date(1293809048731L); // 2010-12-31T15:24:08.731Z
        oof.mEndTime = new Date(1293895448000L);
        oof.mAppliesToInternalEnable = true;
        oof.mAppliesToInternalBody = "in";
        oof.mAppliesToInternalBodyType = "Text";
        oof.mAppliesToExternalKnownBody = "known";
        oof.mAppliesToExternalKnownBodyType = "HTML";
        oof.mAppliesToExternalUnknownEnable = true;
        oof.mAppliesToExternalUnknownBody = "unknown";
        oof.mAppliesToExternalUnknownBodyType = "Text";
        // The start time's 731 ms are lost and it reads back ending in .000Z; the end time
        // 1293895448000 lies exactly 86400000 ms after 1293809048000.
        assertEquals(Arrays.asList("1157[", "1161[", "1160[", "1162=2",
                "1163=2010-12-31T15:24:08.000Z", "1164=2011-01-01T15:24:08.000Z",
                "1165[", "1166=", "1169=1", "1170=in", "1171=Text", "]",
                "1165[", "1167=", "1169=1", "1170=known", "1171=HTML", "]",
                "1165[", "1168=", "1169=1", "1170=unknown", "1171=Text", "]", "]", "]", "]"),
                read(OutOfOfficeAdapter.buildOOFSettings(oof), 1157, 1161, 1160, 1165));

        OutOfOfficeSetting bare = new OutOfOfficeSetting();
        bare.mStartTime = new Date(0);
        bare.mAppliesToExternalKnownEnable = true;
        bare.mAppliesToInternalBody = "";
        // With the status left unset it is written as 0; a start time of 0 ms and an unset end
        // time write no time entries, and an empty body writes no reply-message or body-type
        // entry.
        assertEquals(Arrays.asList("1157[", "1161[", "1160[", "1162=0",
                "1165[", "1166=", "1169=0", "]", "1165[", "1167=", "1169=1", "]",
                "1165[", "1168=", "1169=0", "]", "]", "]", "]"),
                read(OutOfOfficeAdapter.buildOOFSettings(bare), 1157, 1161, 1160, 1165));
    }

    /**
     * Writes one message block: the applies-to marker as an empty element, then the enabled, reply
     * text and body type values.
     */
    private static void message(Serializer s, int appliesTo, String enabled, String body,
            String type) throws IOException {
        s.start(Tags.SETTINGS_OOF_MESSAGE).tag(appliesTo).data(Tags.SETTINGS_ENABLED, enabled)
                .data(Tags.SETTINGS_REPLY_MESSAGE, body).data(Tags.SETTINGS_BODY_TYPE, type).end();
    }

    @Test
    public void outOfOfficeReplyFillsSetting() throws IOException {
        Serializer s = new Serializer();
        // Settings status, then an OOF element with its own status and a get element holding
        // state, both times and the three message blocks.
        s.start(Tags.SETTINGS_SETTINGS).data(Tags.SETTINGS_STATUS, "1").start(Tags.SETTINGS_OOF)
                .data(Tags.SETTINGS_STATUS, "1").start(Tags.SETTINGS_GET)
                .data(Tags.SETTINGS_OOF_STATE, "1")
                .data(Tags.SETTINGS_START_TIME, "2010-12-31T15:24:08.000Z")
                .data(Tags.SETTINGS_END_TIME, "2011-01-01T15:24:08.000Z");
        message(s, Tags.SETTINGS_APPLIES_TO_INTERNAL, "1", "in", "Text");
        message(s, Tags.SETTINGS_APPLIES_TO_EXTERNAL_KNOWN, "0", "known", "HTML");
        message(s, Tags.SETTINGS_APPLIES_TO_EXTERNAL_UNKNOWN, "1", "unknown", "Text");
        // Closes get, OOF and settings, in that order, before finishing.
        s.end().end().end().done();

        OutOfOfficeAdapter.OOFFetchParser parser = new OutOfOfficeAdapter.OOFFetchParser(in(s));
        assertTrue(parser.parse());
        // getStatus reports the outer settings status and getOOFStatus the status inside the OOF
        // element.
        assertEquals(1, parser.getStatus());
        assertEquals(1, parser.getOOFStatus());
        OutOfOfficeSetting oof = parser.getOOFSetting();
        // mStatus is filled from the OOF state value.
        assertEquals(1, oof.mStatus);
        // Times are read as UTC, 86400000 ms apart.
        assertEquals(1293809048000L, oof.mStartTime.getTime());
        assertEquals(1293895448000L, oof.mEndTime.getTime());
        assertTrue(oof.mAppliesToInternalEnable);
        assertEquals("in", oof.mAppliesToInternalBody);
        assertEquals("Text", oof.mAppliesToInternalBodyType);
        // An enabled value of "0" gives false.
        assertFalse(oof.mAppliesToExternalKnownEnable);
        assertEquals("known", oof.mAppliesToExternalKnownBody);
        assertEquals("HTML", oof.mAppliesToExternalKnownBodyType);
        assertTrue(oof.mAppliesToExternalUnknownEnable);
        assertEquals("unknown", oof.mAppliesToExternalUnknownBody);
        assertEquals("Text", oof.mAppliesToExternalUnknownBodyType);

        Serializer other = new Serializer();
        // A document whose root is the OOF element rather than settings is expected to make parse
        // throw IOException.
        other.start(Tags.SETTINGS_OOF).end().done();
        try {
            new OutOfOfficeAdapter.OOFFetchParser(in(other)).parse();
            fail();
        } catch (IOException expected) {
        }
    }

    /**
     * Builds a minimal settings reply holding only the given status.
     */
    private static Serializer settingsStatus(String status) throws IOException {
        Serializer s = new Serializer();
        s.start(Tags.SETTINGS_SETTINGS).data(Tags.SETTINGS_STATUS, status).end().done();
        return s;
    }

    @Test
    public void passwordAndDeviceInformation() throws IOException {
        // The password value is written three container levels deep.
        assertEquals(Arrays.asList("1157[", "1172[", "1160[", "1173=s3cret", "]", "]", "]"),
                read(PasswordSyncAdapter.buildPasswordSettins("s3cret"), 1157, 1172, 1160));

        DeviceInformationAdapter.DeviceInformation info =
                new DeviceInformationAdapter.DeviceInformation();
        info.mModel = "Phone";
        info.mOS = "Android 15";
        info.mUserAgent = "ZMail/1.0";
        info.mMobileOperator = "Carrier";
        // Device information values come out in the order model, OS, user agent, operator, and
        // read() compares that exact order.
        assertEquals(Arrays.asList("1157[", "1174[", "1160[", "1175=Phone", "1178=Android 15",
                "1184=ZMail/1.0", "1186=Carrier", "]", "]", "]"),
                read(DeviceInformationAdapter.buildData(info), 1157, 1174, 1160));

        // a skipped Oof element with children, then the Status that is read
        Serializer reply = new Serializer();
        reply.start(Tags.SETTINGS_SETTINGS).start(Tags.SETTINGS_OOF).start(Tags.SETTINGS_GET)
                .data(Tags.SETTINGS_OOF_STATE, "1").end().end()
                .data(Tags.SETTINGS_STATUS, "1").end().done();
        PasswordSyncAdapter.PasswordParser password =
                new PasswordSyncAdapter.PasswordParser(in(reply));
        // parse skips the whole OOF subtree, including the value nested inside it, and still finds
        // the status that follows.
        assertTrue(password.parse());
        assertEquals(1, password.getStatus());
        DeviceInformationAdapter.DeviceInformationParser device =
                new DeviceInformationAdapter.DeviceInformationParser(in(settingsStatus("2")));
        // A status other than 1 makes parse return false, while getStatus still reports the value,
        // here 2.
        assertFalse(device.parse());
        assertEquals(2, device.getStatus());
    }

    @Test
    public void moveItemsResponses() throws IOException {
        Serializer s = new Serializer();
        // Two responses under root 325: the first has status 3 and a destination id, the second
        // has status 1 and no destination.
        s.start(325).start(330).data(327, "src1").data(331, "3").data(332, "dst1").end()
                .start(330).data(327, "src2").data(331, "1").end().end().done();
        EmailMoveParser parser = new EmailMoveParser(in(s));
        assertTrue(parser.parse());
        // Each response element becomes one entry, in document order.
        assertEquals(2, parser.mResponses.size());
        assertEquals("src1", parser.mResponses.get(0).mScrMessageId);
        // The status text "3" is expected to be read as STATUS_SCCUESS.
        assertEquals(EmailMoveParser.STATUS_SCCUESS, parser.mResponses.get(0).mStatus);
        assertEquals("dst1", parser.mResponses.get(0).mDstMessageId);
        assertEquals("src2", parser.mResponses.get(1).mScrMessageId);
        assertEquals(1, parser.mResponses.get(1).mStatus);
        // A missing destination leaves mDstMessageId null.
        assertNull(parser.mResponses.get(1).mDstMessageId);
    }

    /**
     * Builds a fetch reply with the body element five levels deep below root 1285, carrying the
     * given body type and data.
     */
    private static Serializer fetchBody(String type, String data) throws IOException {
        Serializer s = new Serializer();
        s.start(1285).data(1293, "1").start(1294).start(1286).data(1293, "1").start(1291)
                .start(Tags.BASE_BODY).data(Tags.BASE_TYPE, type).data(Tags.BASE_DATA, data)
                .end().end().end().end().end().done();
        return s;
    }

    @Test
    public void itemOperationsMailBody() throws IOException {
        EmailFetchParser plain = new EmailFetchParser(in(fetchBody("1", "Hello")));
        // The parser fills mMessage, so it must be set before parse.
        plain.mMessage = new EmailContent.Message();
        assertTrue(plain.parse());
        assertEquals("Hello", plain.mMessage.mText);
        // Type "1" fills only the plain text.
        assertNull(plain.mMessage.mHtml);

        EmailFetchParser html = new EmailFetchParser(in(fetchBody("2", "<p>Hi <b>there</b></p>")));
        html.mMessage = new EmailContent.Message();
        html.parse();
        // Type "2" keeps the markup in mHtml and also derives mText with the tags removed: "<p>Hi
        // <b>there</b></p>" becomes "Hi there".
        assertEquals("<p>Hi <b>there</b></p>", html.mMessage.mHtml);
        assertEquals("Hi there", html.mMessage.mText);

        // the body as opaque data (0xC3, length, bytes) copied to a stream
        byte[] doc = { 3, 1, 0x6A, 0, 0, 20, 0x45, 0x4E, 0x46, 0x4B, 0, 17, 0x4A, 0x4B,
                (byte) 0xC3, 3, 'a', 'b', 'c', 1, 1, 0, 20, 1, 1, 1, 1 };
        EmailFetchParser stream = new EmailFetchParser(new ByteArrayInputStream(doc));
        // With mOutputStream set, the opaque body bytes are copied there instead of into the
        // message.
        stream.mOutputStream = new ByteArrayOutputStream();
        stream.mMessage = new EmailContent.Message();
        stream.parse();
        assertEquals("abc", stream.mOutputStream.toString());
        // mText stays null because the data went to the stream.
        assertNull(stream.mMessage.mText);
    }

    @Test
    public void itemOperationsTask() throws IOException {
        Serializer s = new Serializer();
        // The task values follow the body inside the same item; 584 is a container of two repeated
        // values and 591 a nested container of recurrence values.
        s.start(1285).data(1293, "1").start(1294).start(1286).data(1293, "1").start(1291)
                .start(Tags.BASE_BODY).data(Tags.BASE_TYPE, "1").data(Tags.BASE_DATA, "text").end()
                .data(608, "Report").start(584).data(585, "Work").data(585, "Home").end()
                .data(586, "1").data(587, "2011-01-02T00:00:00.000Z")
                .data(589, "2011-01-03T00:00:00.000Z").data(590, "2").data(603, "1")
                .data(604, "2011-01-01T09:30:00.000Z").data(605, "3")
                .data(607, "2011-01-01T00:00:00.000Z").data(13, "5:12")
                .start(591).data(592, "1").data(593, "2011-01-01T00:00:00.000Z")
                .data(594, "2011-03-01T00:00:00.000Z").data(595, "8").data(596, "2")
                .data(597, "15").data(598, "34").data(599, "3").data(600, "6").data(601, "1")
                .data(602, "0").end().end().end().end().end().done();
        TaskFetchParser parser = new TaskFetchParser(in(s));
        // The parser fills mTask, so it must be set before parse.
        parser.mTask = new Task();
        assertTrue(parser.parse());
        Task task = parser.mTask;
        assertEquals("Report", task.mSubject);
        // Repeated category values are joined with "~" in document order, and the first becomes
        // the primary category.
        assertEquals("Work~Home", task.mCatIDs);
        assertEquals("Work", task.mPrimaryCategory);
        assertTrue(task.mIsComplete);
        // Dates are read as UTC: 1293926400000 is 86400000 ms after the start date 1293840000000.
        assertEquals(1293926400000L, task.mCompletedDate.getTime());
        assertEquals(1294012800000L, task.mDueDate.getTime());
        assertEquals(2, task.mImportance);
        assertTrue(task.mReminderStatus);
        assertEquals(1293874200000L, task.mReminderAt.getTime());
        assertEquals(3, task.mSensitivity);
        assertEquals(1293840000000L, task.mStartDate.getTime());
        assertEquals("5:12", task.mServerID);
        // The recurrence values from container 591 are stored as integers in document order.
        assertEquals(1, task.mRecurrenceType);
        assertEquals(1293840000000L, task.mRecurrenceStart.getTime());
        assertEquals(1298937600000L, task.mRecurrenceUntil.getTime());
        assertEquals(8, task.mRecurrenceOcurrences);
        assertEquals(2, task.mRecurrenceInterval);
        assertEquals(15, task.mRecurrenceDayOfMonth);
        assertEquals(34, task.mRecurrenceDayOfWeek);
        assertEquals(3, task.mRecurrenceWeekOfMonth);
        assertEquals(6, task.mRecurrenceMonthOfYear);
        assertEquals(1, task.mRecurrenceRegenerate);
        assertEquals(0, task.mRecurrenceDeadOccur);
    }

    /**
     * Builds a one-element reply with the given root and status, sync key and server id values,
     * and parses it with a new sync service.
     */
    private static ChangeFolderParser changeFolder(int root, String status) throws IOException {
        Serializer s = new Serializer();
        s.start(root).data(460, status).data(466, "sync-2").data(456, "folder-9").end().done();
        ChangeFolderParser parser = new ChangeFolderParser(in(s), new EasSyncService());
        parser.parse();
        return parser;
    }

    @Test
    public void folderCreateUpdateDeleteReplies() throws IOException {
        // Root 467 with status 1 fills the status, the new server id and the new sync key.
        ChangeFolderParser created = changeFolder(467, "1");
        assertEquals(1, created.getStatusCode());
        assertEquals("folder-9", created.getNewServerId());
        assertEquals("sync-2", created.getNewSyncKey());
        assertEquals(1, changeFolder(469, "1").getStatusCode());
        // Under root 468 the status text "6" is expected as code 2, so the status code is not
        // always the raw value.
        assertEquals(2, changeFolder(468, "6").getStatusCode());
    }
}
