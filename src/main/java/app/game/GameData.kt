package app.game

import k7.c_2

/**
 * gameActions stays null unless populated; outside code cannot set it.
 */
class GameData {
    @c_2("gameActions")
    var gameActions: List<GameAction>? = null
        private set

}
