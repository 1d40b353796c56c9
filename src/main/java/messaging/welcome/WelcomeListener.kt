package messaging.welcome

/**
 * listener for welcome message actions
 */
internal interface WelcomeListener {
    /**
     * Receives the broadcast intent's action, which is never null here.
     */
    fun onAction(action: String)
}
