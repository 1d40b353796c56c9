package app.views

/** The container of the structured content, as the view builder sizes it. */
interface ContentHandler {
    fun setPercentWidth(percentWidth: Float)
}
