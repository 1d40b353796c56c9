/*
 * Turns a tennis push payload into up to three localized notification texts: kick-off, end of set
 * and final result. TennisBuilder stores a Context. On withPushMessage it reads player names, sets
 * won and game score from the bundle and fills one string resource template per text. Each text is
 * left null when a key it needs is absent or no context is set. build copies the three texts into
 * an immutable UaMessageTennisBuilder, so withContext must be called before withPushMessage.
 */
package com.dalribex.data.factory.model

import android.content.Context
import androidx.annotation.Keep
import com.dalribex.R
import com.urbanairship.push.PushMessage

/**
 * Instances come only from TennisBuilder.build. Each property holds one formatted text or null.
 */
@Keep
class UaMessageTennisBuilder private constructor(val notificationMessageTko: String?,
                                                 val notificationMessageTes: String?,
                                                 val notificationMessageTfr: String?) {
    data class TennisBuilder(var context: Context? = null,
                             var pushMessage: PushMessage? = null,
                             var kickOffMessage: String? = null,
                             var endOfSetMessage: String? = null,
                             var finalResultMessage: String? = null) {

        fun build(): UaMessageTennisBuilder {
            return UaMessageTennisBuilder(kickOffMessage, endOfSetMessage, finalResultMessage)
        }

        fun withContext(context: Context): TennisBuilder {
            this.context = context
            return this
        }

        /**
         * Kick-off needs only the two names, end of set adds the game score, and final result adds
         * both set counts. A payload with only TRN1 and TRN2 therefore yields a kick-off text and
         * two nulls.
         */
        fun withPushMessage(pushMessage: PushMessage): TennisBuilder {
            this.pushMessage = pushMessage
            kickOffMessage = buildKickOffMessage()
            endOfSetMessage = buildEndOfSetMessage()
            finalResultMessage = buildFinalResultMessage()
            return this
        }

        private fun buildFinalResultMessage(): String? {
            val tennisRunnerName1 = pushMessage?.pushBundle?.get(TAG_TENNIS_RUNNER_NAME_ONE)
            val tennisRunnerName2 = pushMessage?.pushBundle?.get(TAG_TENNIS_RUNNER_NAME_TWO)
            val tennisSetWon1 = pushMessage?.pushBundle?.get(TAG_TENNIS_SETS_WON_BY_RUNNER_ONE)
            val tennisSetWon2 = pushMessage?.pushBundle?.get(TAG_TENNIS_SETS_WON_BY_RUNNER_TWO)
            val tennisSetsGameScore = pushMessage?.pushBundle?.get(TAG_TENNIS_SETS_GAME_SCORE)
            return if (tennisRunnerName1 != null && tennisRunnerName2 != null && tennisSetWon1 != null && tennisSetWon2 != null && tennisSetsGameScore != null)
                context?.resources?.getString(R.string.ua_push_tennis_final_result)?.let {
                    // Arguments go to the template in the order name one, sets won by one, sets
                    // won by two, name two, game score. With TSW1=2 and TSW2=1, the set counts
                    // land in the second and third positions, between the two names.
                    String.format(it,
                            tennisRunnerName1, tennisSetWon1, tennisSetWon2,
                            tennisRunnerName2, tennisSetsGameScore)
                } else null
        }

        private fun buildKickOffMessage(): String? {
            val tennisRunnerName1 = pushMessage?.pushBundle?.get(TAG_TENNIS_RUNNER_NAME_ONE)
            val tennisRunnerName2 = pushMessage?.pushBundle?.get(TAG_TENNIS_RUNNER_NAME_TWO)
            return if (tennisRunnerName1 != null && tennisRunnerName2 != null)
                context?.resources?.getString(R.string.ua_push_tennis_kick_off)?.let {
                    String.format(it, tennisRunnerName1, tennisRunnerName2)
                } else null
        }

        private fun buildEndOfSetMessage(): String? {
            val tennisRunnerName1 = pushMessage?.pushBundle?.get(TAG_TENNIS_RUNNER_NAME_ONE)
            val tennisRunnerName2 = pushMessage?.pushBundle?.get(TAG_TENNIS_RUNNER_NAME_TWO)
            val tennisSetsGameScore = pushMessage?.pushBundle?.get(TAG_TENNIS_SETS_GAME_SCORE)
            // The game score comes from the same TPS key that the final result uses.
            return if (tennisRunnerName1 != null && tennisRunnerName2 != null && tennisSetsGameScore != null)
                context?.resources?.getString(R.string.ua_push_tennis_end_of_set)?.let {
                    String.format(it, tennisRunnerName1, tennisRunnerName2, tennisSetsGameScore)
                } else null
        }

        /**
         * Labels the computed texts with the property names of the outer class they end up in.
         */
        override fun toString(): String {
            return "Builder(context=$context, pushMessage=$pushMessage, notificationMessageTko=$kickOffMessage" +
                    ", notificationMessageTes=$endOfSetMessage, notificationMessageTfr=$finalResultMessage)"
        }
    }

    companion object {

        /* Tennis: 1st Player name : 2nd player name( the order of the player is important)*/
        private const val TAG_TENNIS_RUNNER_NAME_ONE = "TRN1"
        private const val TAG_TENNIS_RUNNER_NAME_TWO = "TRN2"
        /* Number of sets won by the 1st player*/
        private const val TAG_TENNIS_SETS_WON_BY_RUNNER_ONE = "TSW1"
        /* Number of sets won by the 2nd player*/
        private const val TAG_TENNIS_SETS_WON_BY_RUNNER_TWO = "TSW2"
        /* Games score*/
        private const val TAG_TENNIS_SETS_GAME_SCORE = "TPS"
    }
}
