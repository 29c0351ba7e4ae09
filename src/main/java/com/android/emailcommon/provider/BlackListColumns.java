/*
 * Column names shared by the blacklist projection and content values.
 */
package com.android.emailcommon.provider;

public interface BlackListColumns {
    public static final String BlackList_DisplayName = "blackListDiaplayName";
    public static final String BlackList_Adress = "blackListAddress";
}
