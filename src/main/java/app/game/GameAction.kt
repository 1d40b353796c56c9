/*
 * Gson-mapped pair of pattern strings and an action name, readable but not settable from outside.
 */
package app.game

import com.google.gson.annotations.SerializedName

class GameAction {
    @SerializedName("patterns")
    var patterns: List<String>? = null
        private set

    @SerializedName("action")
    var action: String? = null
        private set

}
