/*
 * Five log severities, from ERROR down to VERBOSE, each with a label and a letter.
 */
package app.logging

enum class LogLevel(private val label: String, private val letter: Char) {
    ERROR("ERROR", 'E'),
    WARNING("WARN", 'W'),
    INFO("INFO", 'I'),
    DEBUG("DEBUG", 'D'),
    VERBOSE("VERBOSE", 'V')
    ;
}
