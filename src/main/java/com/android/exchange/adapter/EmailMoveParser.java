/*
 * Parses a reply with root element 325, collecting one MoveResponse for each element 330 along
 * with the source id, destination id and status found inside it. parse returns true for any reply
 * with the right root. Callers judge each item by reading mResponses.
 */
package com.android.exchange.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class EmailMoveParser extends Parser {
    public static int STATUS_INVALID_SOURCE_ID= 1;
    public static int STATUS_INVALID_DEST_ID = 2;
    public static int STATUS_SCCUESS = 3;
    public static int STATUS_SAME_SOURCE_DEST_ID = 4;
    public static int STATUS_MUL_MOVE = 5;
    public static int STATUS_LOCKED = 6;
    /**
     * parse does not clear this list, so reusing a parser appends to earlier results.
     */
    public ArrayList<MoveResponse> mResponses = new ArrayList<MoveResponse>();

    public EmailMoveParser(final InputStream in) throws IOException {
        super(in);
    }

    @Override
    public boolean parse() throws IOException {
        // MoveItems root
        if (nextTag(START_DOCUMENT) != 325) {
            throw new IOException();
        }
        while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
            if (tag == 330) {
                parseMoveResPonse();
            } else {
                skipTag();
            }
        }
        return true;
    }

    private void parseMoveResPonse() throws IOException {
        // A response is added even when some children are missing. Absent ids stay null and an
        // absent status stays 0.
        MoveResponse response = new MoveResponse();
        while (nextTag(330) != END) {
            if (tag == 327) {
                response.mScrMessageId = getValue();
            } else if (tag == 331) {
                response.mStatus = getValueInt();
            } else if (tag == 332) {
                response.mDstMessageId = getValue();
            } else {
                skipTag();
            }
        }
        mResponses.add(response);
    }

    public static class MoveResponse {
        public String mScrMessageId;
        public String mDstMessageId;
        public int mStatus;
    }
}
