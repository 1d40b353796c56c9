package style

/**
 * Settings of the date picker's calendar.
 */
object CalendarStyle {
    /** SINGLE picks one date; FREE_RANGE picks a start and then an end date. */
    enum class SelectionMode { FREE_RANGE, SINGLE }
}
