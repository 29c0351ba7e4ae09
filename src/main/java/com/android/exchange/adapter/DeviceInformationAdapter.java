/*
 * Builds a Settings request that reports device details, and parses the server's reply to it.
 * buildData opens three nested elements, writes one data element for each non-null
 * DeviceInformation field, closes all three and finishes the document. DeviceInformationParser
 * then reads the reply and keeps the status it finds.
 */
package com.android.exchange.adapter;

import java.io.IOException;
import java.io.InputStream;

public class DeviceInformationAdapter {

    /**
     * A null field is left out of the request, never sent as an empty element. The Serializer is
     * returned already finished by done(), so callers only need to read its output.
     */
    public static Serializer buildData(DeviceInformation info) throws IOException {
        // Build the HTTP output
        Serializer s = new Serializer();
        // Settings / DeviceInformation / Set
        s.start(Tags.SETTINGS_SETTINGS);
        s.start(1174);
        s.start(Tags.SETTINGS_SET);

        if (info.mModel != null) {
            s.data(1175, info.mModel);
        }
        if (info.mIMEI != null) {
            s.data(1176, info.mIMEI);
        }
        if (info.mFriendlyName != null) {
            s.data(1177, info.mFriendlyName);
        }

        if (info.mOS != null) {
            s.data(1178, info.mOS);
        }
        if (info.mOSLanguage != null) {
            s.data(1179, info.mOSLanguage);
        }
        if (info.mPhoneNumber != null) {
            s.data(1180, info.mPhoneNumber);
        }

        if (info.mUserAgent != null) {
            s.data(1184, info.mUserAgent);
        }
        if (info.mMobileOperator != null) {
            s.data(1186, info.mMobileOperator);
        }

        // The three end() calls close the three elements opened above, innermost first. Dropping
        // one would leave the document unbalanced before done().
        s
        .end()
        .end()
        .end()
        .done();

        return s;
    }

    /**
     * Plain holder of string values filled in by the caller. A null field means its element is
     * left out of the request.
     */
    public static class DeviceInformation {
        public String mModel;
        public String mIMEI;
        public String mFriendlyName;
        public String mOS;
        public String mOSLanguage;
        public String mPhoneNumber;
        public String mMobileOperator;
        public String mUserAgent;
        public String mEnableOutboundSMS;
    }

    public static class DeviceInformationParser extends Parser {
        /**
         * Stays 0 until a status element is read, so a reply without one makes parse return false.
         */
        private int mStatus = 0;

        public DeviceInformationParser(InputStream in) throws IOException {
            super(in);
        }

        public int getStatus() {
            return mStatus;
        }

        @Override
        public boolean parse() throws IOException {
            boolean res = false;
            // Any root other than Tags.SETTINGS_SETTINGS is treated as a malformed reply rather
            // than an empty result.
            if (nextTag(START_DOCUMENT) != Tags.SETTINGS_SETTINGS) {
                throw new IOException();
            }
            while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
                // Settings status
                if (tag == Tags.SETTINGS_STATUS) {
                    // A later Tags.SETTINGS_STATUS tag overwrites an earlier one, so the last
                    // status read decides the result.
                    mStatus = getValueInt();
                } else {
                    skipTag();
                }
            }
            // Only status 1 counts as success. For example, a reply status of 2 makes parse return
            // false, while getStatus still reports 2.
            if (mStatus == 1) {
                res = true;
            }
            return res;

        }

    }
}
