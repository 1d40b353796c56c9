package game.webview

/**
 * MiniGamesManager casts its Context to this type, so that Context must implement it.
 */
interface GameWrapperCallback {
	/** Called when the game should be closed. */
	fun onClose()

	/**
	 * Launch the mini-game starting at `url`.
	 * @param url URL of the game
	 */
	fun launchGame(previousUrl: String, url: String, extraHeaders: Map<String, String>)
}
