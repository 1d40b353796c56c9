/*
 * Static helpers that build locale-aware date and time formatters, find the start of a day, and
 * compare timestamps with today, yesterday and tomorrow. Formatters use the locale held by
 * LocaleManager, so its refresh must have run first, and a non-empty pattern always wins over a
 * style constant. Day checks use calendars in the device default time zone. isTomorrow and
 * isYesterday share one static Calendar and reset it with clear.
 */
package app.content;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import logging.Logger;

public class DateUtil {

    /**
     * Shared by isTomorrow and isYesterday; each call overwrites its fields before reading them.
     */
    private static Calendar calendar = Calendar.getInstance();
    private static final String TAG = DateUtil.class.getSimpleName();

    public static long startOfDay(long timestamp) {
        // A negative timestamp becomes Long.MAX_VALUE, which the next check maps to now, so -5
        // yields midnight of the current day.
        if (timestamp < 0) {
            Logger.instance.debug(TAG, "TimeStamp is negative value = " + timestamp);
            timestamp = Long.MAX_VALUE;
        }
		// Timestamps at the very top of the range stand for the current time.
		if (timestamp >= Long.MAX_VALUE - 2) timestamp = System.currentTimeMillis();
        // Fields are zeroed in the calendar's default time zone, so the result is local midnight
        // expressed as epoch millis.
        Calendar cal = Calendar.getInstance(LocaleManager.getInstance().getLocale());
        cal.setTimeInMillis(timestamp);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * With a null or empty pattern and DateFormat.SHORT for both styles, this gives the locale's
     * short date-time form.
     */
    public static DateFormat getDateTimeFormat(String pattern, int dateStyle, int timeStyle) {
        DateFormat formatter;
        Locale locale = LocaleManager.getInstance().getLocale();
        if (!TextUtils.isEmpty(pattern)) {
            formatter = new SimpleDateFormat(pattern, locale);
        } else {
            formatter = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
        }
        return formatter;
    }

    /**
     * The Date is printed in UTC so that 0 ms reads 00:00 with no zone shift. Minutes wrap at the
     * hour, so 3,725,000 ms (1h 2m 5s) gives "02:05", and negative input throws.
     */
    public static String formatDuration(long durationInMilliseconds) {
        if (durationInMilliseconds >= 0) {
            String dateFormat = "mm:ss";

            Date date = new Date(durationInMilliseconds);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat,Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            return simpleDateFormat.format(date);
        }
        throw new IllegalArgumentException("Negative durationInMilliseconds " + durationInMilliseconds);
    }

    public static String formatDate(String pattern, int style, long timestamp) {
        DateFormat dateFormat;
        Locale locale = LocaleManager.getInstance().getLocale();
        if (!TextUtils.isEmpty(pattern)) {
            dateFormat = new SimpleDateFormat(pattern, locale);
        } else {
            dateFormat = DateFormat.getDateInstance(style, locale);
        }
        Date date = new Date(timestamp);
        return dateFormat.format(date);
    }

    public static String formatWithPattern(String pattern, int S, long timestamp) {
        DateFormat dateFormat = getTimeFormat(pattern, S);
        Date date = new Date(timestamp);
        return dateFormat.format(date);
    }

    public static String formatWithTimeZone(String pattern, int S, long timestamp, String timeZone) {
        DateFormat format = getTimeFormat(pattern, S);
        // An empty zone keeps the device zone; an unknown id makes TimeZone.getTimeZone fall back
        // to GMT.
        if (!TextUtils.isEmpty(timeZone)) {
            format.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return format.format(new Date(timestamp));
    }

    private static DateFormat getTimeFormat(String pattern, int S) {
        DateFormat dateFormat;
        Locale locale = LocaleManager.getInstance().getLocale();
        if (!TextUtils.isEmpty(pattern)) {
            dateFormat = new SimpleDateFormat(pattern, locale);
        } else {
            dateFormat = DateFormat.getTimeInstance(S, locale);
        }
        return dateFormat;
    }

    public static boolean isWithinLastDay(long timestamp) {
        // True only for times strictly newer than 24 hours before now: a timestamp exactly
        // 86,400,000 ms old returns false, and future timestamps return true.
        long lastDay = System.currentTimeMillis() - 24 * 3600000L;
        return lastDay < timestamp;
    }

    public static boolean isSameDay(long timestamp) {
        Calendar today = Calendar.getInstance();
        Calendar otherCal = Calendar.getInstance();
        otherCal.setTimeInMillis(timestamp);
        return (today.get(Calendar.YEAR) == otherCal.get(Calendar.YEAR) &&
                today.get(Calendar.MONTH) == otherCal.get(Calendar.MONTH) &&
                today.get(Calendar.DAY_OF_MONTH) == otherCal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Calendar.add rolls over month and year ends, so on Dec 31 a timestamp on Jan 1 of the next
     * year counts as tomorrow.
     */
    public static boolean isTomorrow(long timestamp) {
        calendar.setTimeInMillis(timestamp);
        int year1 = calendar.get(Calendar.YEAR);
        int month1 = calendar.get(Calendar.MONTH);
        int day1 = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.clear();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        int year2 = calendar.get(Calendar.YEAR);
        int month2 = calendar.get(Calendar.MONTH);
        int day2 = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.clear();
        return (year1 == year2) && (month1 == month2) && (day1 == day2);
    }

    public static boolean isYesterday(long timestamp) {
        calendar.setTimeInMillis(timestamp);
        int year1 = calendar.get(Calendar.YEAR);
        int month1 = calendar.get(Calendar.MONTH);
        int day1 = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.clear();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        int year2 = calendar.get(Calendar.YEAR);
        int month2 = calendar.get(Calendar.MONTH);
        int day2 = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.clear();
        return (year1 == year2) && (month1 == month2) && (day1 == day2);
    }
}
