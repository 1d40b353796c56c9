package chat.core

/** Something playing audio that can be stopped. */
interface AudioPlayable {
    fun stop()
}
