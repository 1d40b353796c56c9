/*
 * Gives the app one logging facade whose many entry points all come down to five calls. verbose
 * writes to logcat directly, while debug, info, warn and error go through app.logging.Logger.
 * Optional parts are folded into the message text before it is sent: an error code becomes a
 * prefix followed by a colon, a category appears in brackets, and a throwable's stack trace is
 * added on a following line. Null messages become the text "null" through toString().
 */
package logging

import android.util.Log
import errors.codes.ErrorCode

/**
 * The app's logger. Every call goes to logcat through [app.logging.Logger], so the log sinks added
 * there see it too. Calls carry a tag, and some an error code, a category or a throwable.
 */
object Logger {
    /**
     * Used by the overloads that take no tag parameter.
     */
    private const val DEFAULT_TAG = "Dalribex"

    /**
     * Lets Java code reach the object as Logger.instance as well as through the static methods.
     */
    @JvmField
    val instance: Logger = this

    /**
     * .let { } discards Log.v's int result, so verbose returns Unit like the other calls and
     * bypasses app.logging.Logger.
     */
    @JvmStatic fun verbose(tag: String, message: String?) = Log.v(tag, message.toString()).let { }
    @JvmStatic fun debug(message: String?) = debug(DEFAULT_TAG, message)
    @JvmStatic fun debug(tag: String, message: String?) = app.logging.Logger.debug(tag, message.toString())
    @JvmStatic fun d(tag: String, message: String?) = debug(tag, message)
    @JvmStatic fun debugWithException(tag: String, message: String?, t: Throwable?) = debug(tag, withCause(message, t))
    /**
     * With category DIALOGS and message "opened", the line reads "[DIALOGS] opened".
     */
    @JvmStatic fun debugWithCategory(tag: String, category: LogCategory, message: String?) = debug(tag, "[$category] $message")
    @JvmStatic fun info(message: String?) = info(DEFAULT_TAG, message)
    @JvmStatic fun info(tag: String, message: String?) = app.logging.Logger.info(tag, message.toString())
    @JvmStatic fun i(tag: String, message: String?) = info(tag, message)
    @JvmStatic fun log(message: String?) = info(DEFAULT_TAG, message)
    @JvmStatic fun log(tag: String, message: String?) = info(tag, message)
    @JvmStatic fun log(tag: String, category: LogCategory, message: String?) = info(tag, "[$category] $message")
    @JvmStatic fun logWithCategory(tag: String, category: LogCategory, message: String?) = log(tag, category, message)
    @JvmStatic fun warn(tag: String, message: String?) = app.logging.Logger.warn(tag, message.toString())
    @JvmStatic fun warn(tag: String, message: String?, t: Throwable?) = warn(tag, withCause(message, t))
    @JvmStatic fun warning(tag: String, message: String?) = warn(tag, message)
    @JvmStatic fun w(tag: String, message: String?) = warn(tag, message)
    @JvmStatic fun w(tag: String, message: String?, t: Throwable?) = warn(tag, message, t)
    @JvmStatic fun warnError(tag: String, message: String?, t: Throwable?) = warn(tag, message, t)
    @JvmStatic fun warnWithCause(tag: String, message: String?, t: Throwable?) = warn(tag, message, t)
    @JvmStatic fun warnWithException(tag: String, message: String?, t: Throwable?) = warn(tag, message, t)
    @JvmStatic fun warnWithThrowable(tag: String, message: String?, t: Throwable?) = warn(tag, message, t)
    /**
     * The code's toString() leads the text, followed by a colon, a space and the message.
     */
    @JvmStatic fun warnWithCode(tag: String, code: ErrorCode, message: String?) = warn(tag, "$code: $message")
    /**
     * Logs only the throwable. Since the message is null, the text is "null", then a newline and
     * the stack trace; if the throwable is null as well, the text is just "null".
     */
    @JvmStatic fun error(t: Throwable?) = error(DEFAULT_TAG, null, t)
    @JvmStatic fun error(tag: String, message: String?) = app.logging.Logger.error(tag, message.toString())
    @JvmStatic fun error(tag: String, message: String?, t: Throwable?) = error(tag, withCause(message, t))
    @JvmStatic fun error(tag: String, code: ErrorCode, message: String?) = error(tag, "$code: $message")
    /**
     * The code prefix is added first and the stack trace after it, so the trace always ends the
     * line.
     */
    @JvmStatic fun error(tag: String, code: ErrorCode, message: String?, t: Throwable?) = error(tag, "$code: $message", t)
    @JvmStatic fun e(tag: String, code: ErrorCode, message: String?) = error(tag, code, message)
    @JvmStatic fun e(tag: String, code: ErrorCode, message: String?, t: Throwable?) = error(tag, code, message, t)
    @JvmStatic fun errorWithCode(tag: String, code: ErrorCode, message: String?, t: Throwable?) = error(tag, code, message, t)
    @JvmStatic fun errorWithCause(tag: String, code: ErrorCode, message: String?, t: Throwable?) = error(tag, code, message, t)
    @JvmStatic fun errorWithException(tag: String, code: ErrorCode, message: String?, t: Throwable?) = error(tag, code, message, t)
    @JvmStatic fun errorWithThrowable(tag: String, code: ErrorCode, message: String?, t: Throwable?) = error(tag, code, message, t)
    @JvmStatic fun errorWithCategory(tag: String, category: LogCategory, message: String?, t: Throwable?) = error(tag, "[$category] $message", t)
    /**
     * The category goes inside the code prefix, so the text is the code, a colon, then "[category]
     * message".
     */
    @JvmStatic fun errorWithCategory(tag: String, category: LogCategory, code: ErrorCode, message: String?, t: Throwable?) = error(tag, code, "[$category] $message", t)
    /**
     * Logs at error level with the code and category prefixes.
     */
    @JvmStatic fun logCategory(tag: String, category: LogCategory, code: ErrorCode, message: String?) = error(tag, code, "[$category] $message")
    @JvmStatic fun exception(tag: String, message: String?, t: Throwable?) = error(tag, message, t)
    @JvmStatic fun exception(tag: String, code: ErrorCode, message: String?, t: Throwable?) = error(tag, code, message, t)
    @JvmStatic fun logError(t: Throwable?) = error(t)
    @JvmStatic fun logError(tag: String, message: String?, t: Throwable?) = error(tag, message, t)
    @JvmStatic fun logError(tag: String, code: ErrorCode, message: String?) = error(tag, code, message)
    @JvmStatic fun logException(t: Throwable?) = error(t)
    @JvmStatic fun reportError(t: Throwable?) = error(t)
    @JvmStatic fun reportError(tag: String, code: ErrorCode, message: String?) = error(tag, code, message)
    @JvmStatic fun reportNonFatal(t: Throwable?) = error(t)

    /** Hides a value that may hold personal data; only its length is logged. */
    @JvmStatic fun mask(value: Any?): String = if (value == null) "null" else "***(${value.toString().length})"
    /**
     * These three only call toString(). Unlike mask, they show the full value, and null gives
     * "null".
     */
    @JvmStatic fun format(value: Any?): String = value.toString()
    @JvmStatic fun describe(value: Any?): String = value.toString()
    @JvmStatic fun toLogString(value: Any?): String = value.toString()

    /**
     * Forwards to app.logging.Logger, which verbose lines never pass through.
     */
    @JvmStatic fun addSink(sink: app.logging.LogSink) = app.logging.Logger.addSink(sink)

    /**
     * Each call makes a new Tagged that offers only debug.
     */
    @JvmStatic fun tag(tag: String) = Tagged(tag)

    class Tagged(private val tag: String) {
        fun debug(message: String?) = Logger.debug(tag, message)
    }

    /**
     * A null throwable leaves the message as it is, so "x" stays "x"; otherwise the stack trace
     * follows after a newline.
     */
    private fun withCause(message: String?, t: Throwable?) =
        if (t == null) message.toString() else "$message\n${Log.getStackTraceString(t)}"
}
