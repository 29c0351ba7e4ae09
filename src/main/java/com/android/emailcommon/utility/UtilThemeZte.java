/*
 * Reads theme settings from framework classes through reflection: a bool resource found by field
 * name in android.R.bool, a non-public static field of Resources holding the current theme id, and
 * style ids by name. Each lookup prints the stack trace on failure and falls back to false or 0.
 * The check of the current theme builds on the Resources lookup.
 */
package com.android.emailcommon.utility;

import android.R;
import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;

public class UtilThemeZte {

    public static final String CURRENT_ZTE_THEME = "sCurrentConfigTheme";
    public static final String SUPPORT_ZTE_THEME = "enable_theme_zte";

    public static boolean supportZTETheme(Context context) {
        boolean isSupport = false;
        try {
            // If the field is not found, the exception is caught and the result stays false.
            Field field = R.bool.class.getField(SUPPORT_ZTE_THEME);
            int boolId = field.getInt(null);
            isSupport = context.getResources().getBoolean(boolId);
        } catch (Exception e) {
             e.printStackTrace();
        }

        return isSupport;
    }

    public static int getCurrentSystemTheme() {
        int themeid = 0;
        try {
            // getDeclaredField with setAccessible is needed because the field is not public;
            // getInt(null) works as it is static.
            Field currentThemeField = Resources.class.getDeclaredField(CURRENT_ZTE_THEME);
            currentThemeField.setAccessible(true);
            themeid = currentThemeField.getInt(null);
        } catch (Exception e) {
             e.printStackTrace();
        }
        return themeid;
    }

    public static int getThemeByName(String name) {
        int themeid = 0;
        try {
            Field field = R.style.class.getField(name);
            themeid = field.getInt(null);
        } catch (Exception e) {
             e.printStackTrace();
        }
        return themeid;
    }

    public static boolean isZTEThemeCurrent() {
        int curTheme = getCurrentSystemTheme();
        // Any id other than these two counts as true, including 0 when the reflection above fails.
        boolean isAndroidTheme = (curTheme == android.R.style.Theme_Holo ||
                curTheme == android.R.style.Theme_DeviceDefault);
        return !isAndroidTheme;
    }
}
