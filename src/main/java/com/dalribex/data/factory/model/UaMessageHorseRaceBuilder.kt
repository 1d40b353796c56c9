/*
 * Turns a horse race push payload into up to three localized notification texts: kick-off, final
 * result and non-runner. A HorseRaceBuilder first takes a Context, then a PushMessage. Setting the
 * message reads string values from its bundle by short keys and fills one string resource template
 * per text, leaving a text null when any key it needs is absent. build copies the three texts into
 * an immutable UaMessageHorseRaceBuilder. withContext must come before withPushMessage, because
 * the texts are computed only at that moment, and with no context all of them are null.
 */
package com.dalribex.data.factory.model

import android.content.Context
import androidx.annotation.Keep
import com.dalribex.R
import com.urbanairship.push.PushMessage

/**
 * The constructor is private, so instances come only from HorseRaceBuilder.build. Each property
 * holds one formatted text, or null when that text could not be built.
 */
@Keep
class UaMessageHorseRaceBuilder private constructor(val notificationMessageHrko: String?,
                                                    val notificationMessageHrfr: String?,
                                                    val notificationMessageHrnr: String?) {
    data class HorseRaceBuilder(var context: Context? = null,
                                var pushMessage: PushMessage? = null,
                                var kickOffMessage: String? = null,
                                var finalResultMessage: String? = null,
                                var nonRunnerMessage: String? = null) {

        /**
         * Passes the texts as they are at this moment, so calling build before withPushMessage
         * gives an instance with all three null.
         */
        fun build(): UaMessageHorseRaceBuilder {
            return UaMessageHorseRaceBuilder(kickOffMessage, finalResultMessage, nonRunnerMessage)
        }

        fun withContext(context: Context): HorseRaceBuilder {
            this.context = context
            return this
        }

        /**
         * Recomputes all three texts on every call, so a second push message replaces the earlier
         * results instead of merging with them.
         */
        fun withPushMessage(pushMessage: PushMessage): HorseRaceBuilder {
            this.pushMessage = pushMessage
            kickOffMessage = buildKickOffMessage()
            finalResultMessage = buildFinalResultMessage()
            nonRunnerMessage = buildNonRunnerMessage()
            return this
        }

        private fun buildFinalResultMessage(): String? {
            // Each lookup yields null when the push message, its bundle or the key is missing. All
            // three keys must be present, or the final result text is null.
            val horseRaceExpectedStartTime = pushMessage?.pushBundle?.get(TAG_HORSE_RACE_EXPECTED_START_TIME)
            val horseRaceLocationName = pushMessage?.pushBundle?.get(TAG_HORSE_RACE_LOCATION_NAME)
            val horseRaceWinningRunnerNames = pushMessage?.pushBundle?.get(TAG_HORSE_RACE_WINNING_RUNNER_NAMES)
            return if (horseRaceExpectedStartTime != null && horseRaceLocationName != null && horseRaceWinningRunnerNames != null)
                context?.resources?.getString(R.string.ua_push_horse_race_final_result)?.let {
                    String.format(it, horseRaceExpectedStartTime, horseRaceLocationName, horseRaceWinningRunnerNames)
                } else null
        }

        private fun buildKickOffMessage(): String? {
            // This value comes from the expected start time key. The kick-off template is
            // therefore filled with the start time, the location and the winner market name, in
            // that order.
            val horseRaceWinningRunnerNames = pushMessage?.pushBundle?.get(TAG_HORSE_RACE_EXPECTED_START_TIME)
            val horseRaceLocationName = pushMessage?.pushBundle?.get(TAG_HORSE_RACE_LOCATION_NAME)
            val horseRaceWinnerMarketName = pushMessage?.pushBundle?.get(TAG_HORSE_RACE_WINNER_MARKET_NAME)
            return if (horseRaceWinningRunnerNames != null && horseRaceLocationName != null && horseRaceWinnerMarketName != null)
                context?.resources?.getString(R.string.ua_push_horse_race_kick_off)?.let {
                    String.format(it, horseRaceWinningRunnerNames, horseRaceLocationName, horseRaceWinnerMarketName)
                } else null
        }
        private fun buildNonRunnerMessage(): String? {
            val expectedStartTime = pushMessage?.pushBundle?.get(TAG_HORSE_RACE_EXPECTED_START_TIME)
            val locatioName = pushMessage?.pushBundle?.get(TAG_HORSE_RACE_LOCATION_NAME)
            val winnerMarketName = pushMessage?.pushBundle?.get(TAG_HORSE_RACE_WINNER_MARKET_NAME)
            val nonRunnerHorseName = pushMessage?.pushBundle?.get(TAG_HORSE_RACE_NO_RUNNER_HORSE_NAME)
            // Needs four keys. For example, a payload with HST, HEN and HWMN but no HNRN gives a
            // kick-off text and a null non-runner text.
            return if (expectedStartTime != null && locatioName != null && winnerMarketName != null && nonRunnerHorseName != null)
                context?.resources?.getString(R.string.ua_push_horse_race_non_runner)?.let {
                    String.format(it, expectedStartTime, locatioName, winnerMarketName, nonRunnerHorseName)
                } else null
        }

        /**
         * Labels the computed texts with the property names of the outer class they end up in.
         */
        override fun toString(): String {
            return "Builder(context=$context, pushMessage=$pushMessage, notificationMessageHrko=$kickOffMessage" +
                    ", notificationMessageHrfr=$finalResultMessage, notificationMessageHrnr=$nonRunnerMessage)"
        }
    }

    /**
     * Keys looked up in the push bundle, shared by the three message builders.
     */
    companion object {
        private const val TAG_HORSE_RACE_WINNING_RUNNER_NAMES = "HRN"
        private const val TAG_HORSE_RACE_LOCATION_NAME = "HEN"
        private const val TAG_HORSE_RACE_EXPECTED_START_TIME = "HST"
        private const val TAG_HORSE_RACE_WINNER_MARKET_NAME = "HWMN"
        private const val TAG_HORSE_RACE_NO_RUNNER_HORSE_NAME = "HNRN"
    }
}
