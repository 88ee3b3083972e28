/*
 * Static helpers that tell whether two instants fall on the same calendar day, and that format an
 * instant as a time or as a medium date using the device's locale and clock settings, shown in a
 * time zone the caller passes.
 */
package app.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Times of today and dates of other days, in the reader's format. */
public final class DateHelper {

    private DateHelper() {
    }

    /**
     * Both calendars use the default time zone, and the check compares year and day of year. For
     * example, 23:59 on one day and 00:01 on the next differ in DAY_OF_YEAR, so the result is
     * false even though they are two minutes apart.
     */
    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public static CharSequence formatTime(Context context, Date date, TimeZone timeZone) {
        java.text.DateFormat format = DateFormat.getTimeFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    public static CharSequence formatDate(Context context, Date date, TimeZone timeZone) {
        java.text.DateFormat format = DateFormat.getMediumDateFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
