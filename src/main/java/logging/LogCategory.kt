package logging

/** The area a log line belongs to. */
enum class LogCategory {
    DIALOGS,
    QUICK_REPLIES,
}
