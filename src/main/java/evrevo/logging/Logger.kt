/*
 * Sends each message to logcat and to every registered LogSink. The sinks live in an
 * insertion-ordered set that is guarded by its own lock. log() copies the set under that lock and
 * calls the sinks outside it, so a sink may add or remove sinks while logging without a
 * ConcurrentModificationException.
 */
package evrevo.logging

import android.util.Log
import app.logging.LogLevel
import app.logging.LogSink

/**
 * The scheduler's logger: each message goes to logcat and to the sinks that clients register
 * through EvreVoFactory.
 */
object Logger {
    private val sinks = LinkedHashSet<LogSink>()

    fun addSink(sink: LogSink) = synchronized(sinks) { sinks.add(sink) }

    fun removeSink(sink: LogSink) = synchronized(sinks) { sinks.remove(sink) }

    fun error(tag: String, message: String) = log(LogLevel.ERROR, message).also { Log.e(tag, message) }

    fun warning(tag: String, message: String) = log(LogLevel.WARNING, message).also { Log.w(tag, message) }

    fun info(tag: String, message: String) = log(LogLevel.INFO, message).also { Log.i(tag, message) }

    fun debug(tag: String, message: String) = log(LogLevel.DEBUG, message).also { Log.d(tag, message) }

    private fun log(level: LogLevel, message: String) =
        synchronized(sinks) { sinks.toList() }.forEach { it.log(level, message) }
}
