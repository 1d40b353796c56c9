/*
 * Forwards each message with its severity to every registered sink, then writes it to Android's
 * Log under the given tag.
 */
package app.logging

import android.util.Log

object Logger {
    private val sinks = ArrayList<LogSink>()

    fun addSink(structuredContentLog: LogSink) {
        sinks.add(structuredContentLog)
    }

    fun error(tag: String, message: String) {
        // Sinks get only the level and the message, in the order they were added; the tag goes
        // only to Android's Log.
        sinks.forEach { it.log(LogLevel.ERROR, message) }
        Log.e(tag, message)
    }

    fun warn(tag: String, message: String) {
        sinks.forEach { it.log(LogLevel.WARNING, message) }
        Log.w(tag, message)
    }

    fun info(tag: String, message: String) {
        sinks.forEach { it.log(LogLevel.INFO, message) }
        Log.i(tag, message)
    }

    fun debug(tag: String, message: String) {
        sinks.forEach { it.log(LogLevel.DEBUG, message) }
        Log.d(tag, message)
    }

}
