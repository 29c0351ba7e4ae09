/*
 * Parses a fetch response for one task into a Task supplied by the caller, and reports the status.
 * parse checks the root tag, then goes down from element 1294 through each 1286 element into its
 * 1291 properties. There ParserData copies subject, dates, flags, categories and recurrence fields
 * onto mTask. Child elements that have their own children are read by recurrenceParser and
 * categoriesParser, and every tag that is not recognised is skipped. mStatus holds the last status
 * value read at either level.
 */
package com.android.exchange.adapter;

import com.android.emailcommon.provider.Task;
import com.android.emailcommon.utility.LogHelper;
import com.android.emailcommon.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class TaskFetchParser extends Parser {
    /**
     * Must be set to a Task before parse() reaches a 1291 element, because the properties are
     * written straight into this object.
     */
    public Task mTask = null;

    // 1 means successful. Any other status code means something is wrong on the server.
    private int mStatus = 0;

    public TaskFetchParser(final InputStream in) throws IOException {
        super(in);
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Parses the whole response into mTask; returns true when the reported status is 1.
     */
    @Override
    public boolean parse() throws IOException {
        boolean result = false;
        // Any root tag other than 1285 stops parsing with an IOException.
        if (nextTag(START_DOCUMENT) != 1285) {
            throw new IOException();
        }
        while (nextTag(START_DOCUMENT) != END) {
            if (tag == 1293) {
                mStatus = getValueInt();
            } else if (tag == 1294) {
                ParserResponse();
            } else {
                skipTag();
            }
        }
        // Success means only status 1; mStatus stays 0 when no status element was read.
        if (mStatus == 1) {
            result = true;
        }
        return result;
    }

    private void ParserResponse() throws IOException {
        while (nextTag(1294) != END) {
            if (tag == 1286) {
                ParserFetch();
            } else {
                skipTag();
            }
        }
    }

    private void ParserFetch() throws IOException {
        while (nextTag(1286) != END) {
            // A status inside a 1286 element replaces any earlier one, so when there are several
            // such elements the last status read decides the result.
            if (tag == 1293) {
                mStatus = getValueInt();
            } else if (tag == 1291) {
                ParserProperties();
            } else {
                skipTag();
            }
        }
    }

    private void ParserProperties() throws IOException {
        ParserData(mTask);
    }

    /**
     * Each recognised child sets one Task field. Dates go through
     * Utility.parseEmailDateTimeToDate, and the two flag fields are true only for the value 1, so
     * 0 and 2 both give false.
     */
    private void ParserData(final Task task) throws IOException {
        while (nextTag(1291) != END) {
            // Logs every property tag number at debug level before it is handled, including tags
            // that are then skipped.
            LogHelper.d("Email", "Exchange_task_Data_Tag " + tag);
            switch (tag) {
                case 608:
                    task.mSubject = getValue();
                    break;
                case 584:
                    categoriesParser(task);
                    break;
                case 586:
                    task.mIsComplete = getValueInt() == 1;
                    break;
                case 587:
                    task.mCompletedDate = Utility.parseEmailDateTimeToDate(getValue());
                    break;
                case 589:
                    task.mDueDate = Utility.parseEmailDateTimeToDate(getValue());
                    break;
                case 590:
                    task.mImportance = getValueInt();
                    break;

                case 591:
                    recurrenceParser(task);
                    break;

                case 604:
                    task.mReminderAt = Utility.parseEmailDateTimeToDate(getValue());
                    break;

                case 603:
                    task.mReminderStatus = getValueInt() == 1;
                    break;

                case 605:
                    task.mSensitivity = getValueInt();
                    break;
                case 607:
                    task.mStartDate = Utility.parseEmailDateTimeToDate(getValue());
                    break;
                case 13:
                    // Writes to mTask rather than to the task argument; the two are the same
                    // object when called through ParserProperties.
                    mTask.mServerID = getValue();
                    break;
                default:
                    skipTag();
            }
        }
    }

    /**
     * Reads each recurrence child into an int or Date field of the task. The start and until times
     * are converted through parseEmailDateTimeToMillis and wrapped in a Date.
     */
    private void recurrenceParser(final Task task) throws IOException {
        //Parser the recurrence tag in Task
        while (nextTag(591) != END) {
            switch (tag) {
                case 596 :
                    task.mRecurrenceInterval = getValueInt();
                    break;
                case 597 :
                    task.mRecurrenceDayOfMonth = getValueInt();
                    break;
                case 598 :
                    task.mRecurrenceDayOfWeek = getValueInt();
                    break;
                case 599 :
                    task.mRecurrenceWeekOfMonth = getValueInt();
                    break;
                case 600 :
                    task.mRecurrenceMonthOfYear = getValueInt();
                    break;
                case 601 :
                    task.mRecurrenceRegenerate = getValueInt();
                    break;
                case 602 :
                    task.mRecurrenceDeadOccur = getValueInt();
                    break;
                case 592 :
                    task.mRecurrenceType = getValueInt();
                    break;
                case 593 :
                    task.mRecurrenceStart
                            = new Date(Utility.parseEmailDateTimeToMillis(getValue()));
                    break;
                case 594 :
                    task.mRecurrenceUntil
                            = new Date(Utility.parseEmailDateTimeToMillis(getValue()));
                    break;
                case 595 :
                    task.mRecurrenceOcurrences = getValueInt();
                    break;
                default:
                    skipTag();
            }
        }
    }
    private void categoriesParser(final Task task) throws IOException {
        // Clearing first means each categories element replaces the earlier list instead of adding
        // to it. If the element has no 585 children, mCatIDs ends as null and mPrimaryCategory is
        // left unchanged.
        task.mCatIDs = null;
        while (nextTag(584) != END) {
            switch (tag) {
                case 585:
                    // The first category becomes the primary one and the rest are joined with ~,
                    // so the values Work then Home give mCatIDs "Work~Home" and mPrimaryCategory
                    // "Work".
                    if (task.mCatIDs == null) {
                        task.mCatIDs = getValue();
                        task.mPrimaryCategory = task.mCatIDs;
                    } else {
                        task.mCatIDs = task.mCatIDs + "~" + getValue();

                    }
                    break;
                default:
                    skipTag();
            }
        }

    }

    @SuppressWarnings("unused")
    private void bodyParser(final Task task) throws IOException {
        String body = null;
        while (nextTag(Tags.BASE_BODY) != END) {
            switch (tag) {
                case Tags.BASE_TYPE:
                    task.mBodyFormat = getValue();
                    break;
                case Tags.BASE_DATA:
                    body = getValue();
                    break;
                case Tags.BASE_ESTIMATED_DATA_SIZE:
                    task.mBodySize = getValueInt();
                    break;
                default:
                    skipTag();
            }
        }
        task.mBody = body;
    }
}
