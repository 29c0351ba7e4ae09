/*
 * Holds the tag numbers that Serializer writes and Parser returns; each packs the code page above
 * the low six bits and the token into the low six, the form Parser builds and Serializer splits.
 */
package com.android.exchange.adapter;

/**
 * ActiveSync WBXML tag numbers: (code page << 6) | token.
 */
public class Tags {
    // AirSyncBase, code page 17
    public static final int BASE_TYPE = 1094;
    /**
     * 17 << 6 is 1088, so BASE_BODY 1098 is token 10 on page 17.
     */
    public static final int BASE_BODY = 1098;
    public static final int BASE_DATA = 1099;
    public static final int BASE_ESTIMATED_DATA_SIZE = 1100;

    // Settings, code page 18
    public static final int SETTINGS_SETTINGS = 1157;
    /**
     * Page 18 starts at 18 << 6 = 1152, so this is token 6; tokens run from 5 up, as Parser
     * refuses tokens below 5 as tags.
     */
    public static final int SETTINGS_STATUS = 1158;
    public static final int SETTINGS_GET = 1159;
    public static final int SETTINGS_SET = 1160;
    public static final int SETTINGS_OOF = 1161;
    public static final int SETTINGS_OOF_STATE = 1162;
    public static final int SETTINGS_START_TIME = 1163;
    public static final int SETTINGS_END_TIME = 1164;
    public static final int SETTINGS_OOF_MESSAGE = 1165;
    public static final int SETTINGS_APPLIES_TO_INTERNAL = 1166;
    public static final int SETTINGS_APPLIES_TO_EXTERNAL_KNOWN = 1167;
    public static final int SETTINGS_APPLIES_TO_EXTERNAL_UNKNOWN = 1168;
    public static final int SETTINGS_ENABLED = 1169;
    public static final int SETTINGS_REPLY_MESSAGE = 1170;
    public static final int SETTINGS_BODY_TYPE = 1171;
}
