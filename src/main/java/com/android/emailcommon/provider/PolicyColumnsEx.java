/*
 * Column names shared by the PolicyItem projection and its content values.
 */
package com.android.emailcommon.provider;

/**
 * Constants for the PolicyItem content provider.
 *
 */

public interface PolicyColumnsEx {
    public static final String ID = "_id";
    public static final String KEY = "key";
    public static final String VALUE = "value";
    public static final String ACCOUNT_ID = "accountId";
}
