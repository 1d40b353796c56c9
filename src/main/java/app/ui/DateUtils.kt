/*
 * Formats epoch times into display strings with SimpleDateFormat, building a new formatter on
 * every call so no formatter is shared between threads. formatDateRange and formatTimestamp read
 * times as seconds and multiply by 1000, while formatDateTimeRange passes its values to Date
 * unchanged, as milliseconds.
 */
package app.ui

import android.text.TextUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import logging.Logger
import errors.codes.ErrorCode

object DateUtils {

    private val TAG = "MessagingUI.StringUtils"

    private val DEFAULT_DATE_FORMAT = "MMMM dd, yyyy"

    /**
     * The result is the start date, a newline, the start time, then " - " and the end time only
     * when endTime is above zero, so an endTime of 0 or less gives a single time.
     */
    fun formatDateTimeRange(startTime: Long, endTime: Long, dateFormat: String, timeFormat: String, locale: Locale): String {
        val text = StringBuilder()
        text.append(SimpleDateFormat(dateFormat, locale).format(Date(startTime)))
        text.append("\n")
        text.append(SimpleDateFormat(timeFormat, locale).format(Date(startTime)))
        if (endTime > 0) {
            text.append(" - ")
            text.append(SimpleDateFormat(timeFormat, locale).format(Date(endTime)))
        }

        return text.toString()
    }

    fun formatDateRange(startTime: Long, endTime: Long, dateFormat: String, locale: Locale): String {
        return String.format("%1\$s - %2\$s",
                formatTimestamp(startTime, dateFormat, locale),
                formatTimestamp(endTime, dateFormat, locale))
    }

    /**
     * An empty pattern goes to formatDate, and a pattern SimpleDateFormat rejects is logged and
     * replaced by DEFAULT_DATE_FORMAT, so a bad pattern never reaches the caller as an exception;
     * a timestamp of 1 becomes Date(1000).
     */
    fun formatTimestamp(timestamp: Long, dateFormat: String, locale: Locale): String {
        if (TextUtils.isEmpty(dateFormat)) {
            return formatDate(timestamp, locale)
        }
        val timestampDate = Date(timestamp * 1000)
        var dateFormatter: SimpleDateFormat
        try {
            dateFormatter = SimpleDateFormat(dateFormat, locale)
        } catch (e: Exception) {
            Logger.error(TAG, ErrorCode.ERR_00000160, e.message.toString(), e)
            dateFormatter = SimpleDateFormat(DEFAULT_DATE_FORMAT, locale)
        }

        return dateFormatter.format(timestampDate)
    }

    fun formatDate(timestamp: Long, locale: Locale): String {
        val timestampDate = Date(timestamp * 1000)
        return SimpleDateFormat(DEFAULT_DATE_FORMAT, locale).format(timestampDate)
    }
}
