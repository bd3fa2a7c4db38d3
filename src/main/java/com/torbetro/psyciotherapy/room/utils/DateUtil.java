package com.torbetro.psyciotherapy.room.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates: server times are "yyyy-MM-dd HH:mm:ss" texts or Unix seconds, in the device's time zone.
 */
public class DateUtil {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE = "yyyy-MM-dd";
    private static final String[] WEEK_DAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    /**
     * The next n dates starting with today, as "yyyy-MM-dd".
     */
    public static ArrayList<String> getFetureDays(int n) {
        ArrayList<String> days = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat(DATE, Locale.CHINA);
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < n; i++) {
            days.add(format.format(calendar.getTime()));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }

    /**
     * Weekday label of a "yyyy-MM-dd" date, e.g. "周一".
     */
    public static String dateToWeek(String date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE, Locale.CHINA);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return WEEK_DAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" to Unix seconds.
     */
    public static long dateToStamp(String time) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME, Locale.CHINA);
        Date date = format.parse(time);
        return date.getTime() / 1000;
    }

    /**
     * Unix seconds to "yyyy-MM-dd HH:mm:ss".
     */
    public static String timestampToDateStr(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME, Locale.CHINA);
        return format.format(new Date(seconds * 1000));
    }

    /**
     * Milliseconds to "HH:mm:ss", e.g. 600000 gives "00:10:00".
     */
    public static String getCountTimeByLong(long millisLeft) {
        long totalSeconds = millisLeft / 1000;
        long hour = totalSeconds / 3600;
        long minute = (totalSeconds % 3600) / 60;
        long second = totalSeconds % 60;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", hour, minute, second);
    }
}
