/*
 * Gson-mapped holder for the list of game actions, left null when the key is absent.
 */
package app.game

import com.google.gson.annotations.SerializedName

class GameData {
    @SerializedName("gameActions")
    var gameActions: List<GameAction>? = null
        private set

}
