package com.android.calendarcommon2;

/**
 * Holds one date in both calendars; all fields start at zero, so an unset date reads as year 0,
 * month 0, day 0.
 */
public class SkyLunarDate {
    public short solarYear = 0;//公历年

    public byte solarMonth = 0;//公历月

    public byte solarDay = 0;//公历天

    public short lunarYear = 0;//农历年

    public byte lunarMonth = 0;//农历月

    public byte lunarDay = 0;//农历天

    public boolean isLeapMonth = false;//农历闰月标志
}
