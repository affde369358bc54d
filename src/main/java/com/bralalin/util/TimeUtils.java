package com.bralalin.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bralalin.boom.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimeUtils {
    public static final int[] DAYS_OF_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    public static final int[] DAYS_OF_LEAP_YEAR_MONTH = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    // Days before the first of each month in a common year.
    public static final int[] DAYS_SINCE_YEAR_BEGIN = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    /**
     * Whether key was already done today (device time zone). Either way it counts as done from now
     * on.
     */
    public static boolean todayHasDoneThis(String key) {
        return hasDoneThis("today:" + key, timestampToDateString(System.currentTimeMillis(), "yyyyMMdd"));
    }

    /**
     * Whether key was already done in this app version. Either way it counts as done from now on.
     */
    public static boolean thisVersionHasDoneThis(String key) {
        return hasDoneThis("version:" + key, String.valueOf(MyApplication.appVersion));
    }

    // The preference holds the day or version in which the key was last done.
    private static boolean hasDoneThis(String prefKey, String mark) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        if (mark.equals(sp.getString(prefKey, null))) {
            return true;
        }
        sp.edit().putString(prefKey, mark).apply();
        return false;
    }

    /**
     * Whether the year in which the instant falls (device time zone) is a leap year.
     */
    public static boolean isLeapYear(long millis) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(millis);
        return calendar.isLeapYear(calendar.get(Calendar.YEAR));
    }

    public static String timestampToDateString(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
