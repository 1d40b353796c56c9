package app.util;

import android.content.Context;
import android.text.format.DateFormat;

/** The time of a message as the timestamp row shows it, in the device's date and time format. */
public final class TimestampFormatter {

    private TimestampFormatter() {
    }

    public static String format(Context context, Long time) {
        if (time == null) return "";
        return DateFormat.getMediumDateFormat(context).format(time) + " " + DateFormat.getTimeFormat(context).format(time);
    }
}
