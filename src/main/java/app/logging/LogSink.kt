/*
 * Receives each message that Logger forwards, along with its severity.
 */
package app.logging

interface LogSink {
    fun log(level: LogLevel, message: String)
}
