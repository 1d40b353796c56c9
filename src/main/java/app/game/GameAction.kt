package app.game

import k7.c_2

/**
 * Both properties stay null unless populated; outside code cannot set them.
 */
class GameAction {
    @c_2("patterns")
    var patterns: List<String>? = null
        private set

    @c_2("action")
    var action: String? = null
        private set

}
