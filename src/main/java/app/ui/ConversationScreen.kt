package app.ui

/** Whether the conversation screen is shown, and whether it was asked to come back from pause. */
object ConversationScreen {
    @JvmStatic var isActive = false
    @JvmStatic var isPaused = false
    @JvmStatic var isResumeRequested = false
}
