package app.content

/** The SDK call that a usage report is about; reports carry it as a numeric code. */
enum class EventType {
    INITIALIZE,
    LOGOUT;

    val code: Long get() = ordinal.toLong()

    companion object {
        /** The event with the given code, or null for an unknown code. */
        @JvmStatic
        fun from(code: Long): EventType? = values().getOrNull(code.toInt())
    }
}
