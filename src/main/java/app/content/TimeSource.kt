package app.content

/**
 * The clock start and end times are read from.
 */
object TimeSource {
    fun now(): Long = System.currentTimeMillis()
}
