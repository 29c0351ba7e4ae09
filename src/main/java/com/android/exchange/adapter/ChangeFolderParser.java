package com.android.exchange.adapter;

import com.android.exchange.EasSyncService;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parser class for Exchange Change Folder response.
 */
public class ChangeFolderParser extends Parser {
    private final EasSyncService mService;

    private int mStatusCode = 0;
    private String mNewServerId;
    private String mNewSyncKey;

    public ChangeFolderParser(InputStream in, EasSyncService service)
            throws IOException {
        super(in);
        mService = service;
    }

    /**
     * Returns the status code of Change Folder operation. {@code 0} will be returned if this
     * parser has not yet received an acceptable response from the server, {@code 1} on
     * success and {@code 2} on failure.
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Returns new folder serverId. Only exists when {@link #getStatusCode} returns {@code 1}.
     */
    public String getNewServerId() {
        return mNewServerId;
    }

    /**
     * Returns new folder syncKey. Only exists when {@link #getStatusCode} returns {@code 1}.
     */
    public String getNewSyncKey() {
        return mNewSyncKey;
    }

    /**
     * Parses one Change Folder response body and records its status, sync key and server id.
     */
    public void parseResponse(int endTag) throws IOException {
        // Reads child tags until END (3) or the given end tag, so one call consumes exactly one
        // response block.
        while (nextTag(endTag) != 3) {
            if (tag == 460) {
                int status = getValueInt();
                // Any status other than 1 counts as failure (2); a later status tag overwrites an
                // earlier one.
                if (status == 1) {
                    mStatusCode = 1;
                } else {
                    mStatusCode = 2;
                }
                if (status != 1) {
                    mService.userLog("Error in MoveItems: " + status);
                }
            } else if (tag == 466) {
                mNewSyncKey = getValue();
            } else if (tag == 456) {
                mNewServerId = getValue();
            } else {
                skipTag();
            }
        }
    }

    @Override
    public boolean parse() throws IOException {
        boolean res = false;
        // Walks the whole document; each create, update or delete block is handed to parseResponse
        // and anything else is skipped.
        while (nextTag(0) != 3) {
            // Folder create, update and delete responses
            if (tag == 467 || tag == 469 || tag == 468) {
                parseResponse(tag);
            } else {
                skipTag();
            }
        }
        // Always false; callers read the outcome from getStatusCode instead.
        return res;
    }
}
