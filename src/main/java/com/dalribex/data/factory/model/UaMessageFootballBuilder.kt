/*
 * Turns the football fields of an Urban Airship push into localized notification texts, one per
 * match event. A Builder is given a Context, then a PushMessage; applyPushMessage reads fixed keys
 * from the push bundle and fills seven nullable message strings by formatting string resources.
 * build copies those strings into an immutable UaMessageFootballBuilder. withContext must be
 * called before applyPushMessage, because the texts are formatted at that moment and every one of
 * them comes out null while the context is null.
 */
package com.dalribex.data.factory.model

import android.content.Context
import androidx.annotation.Keep
import com.dalribex.R
import com.urbanairship.push.PushMessage

/**
 * The constructor is private, so instances come only from Builder.build. Each field is null when
 * the push lacked a key its event needs.
 */
@Keep
class UaMessageFootballBuilder private constructor(
    val notificationMessageFko: String?,
    val notificationMessageFht: String?,
    val notificationMessageFft: String?,
    val notificationMessageFsc: String?,
    val notificationMessageFrc: String?,
    val notificationMessageFets: String?,
    val notificationMessageFfs: String?
) {
    /**
     * As a data class with public vars, its fields can also be set directly, and its equals and
     * copy take context and pushMessage into account.
     */
    data class Builder(
        var context: Context? = null,
        var pushMessage: PushMessage? = null,
        var notificationMessageFko: String? = null,
        var notificationMessageFht: String? = null,
        var notificationMessageFft: String? = null,
        var notificationMessageFsc: String? = null,
        var notificationMessageFrc: String? = null,
        var notificationMessageFets: String? = null,
        var notificationMessageFfs: String? = null
    ) {

        /**
         * Only the seven message strings are carried over. context and pushMessage stay in the
         * builder, so calling this before applyPushMessage yields all-null messages unless fields
         * were set directly.
         */
        fun build() = UaMessageFootballBuilder(
            notificationMessageFko = notificationMessageFko,
            notificationMessageFht = notificationMessageFht,
            notificationMessageFft = notificationMessageFft,
            notificationMessageFsc = notificationMessageFsc,
            notificationMessageFrc = notificationMessageFrc,
            notificationMessageFets = notificationMessageFets,
            notificationMessageFfs = notificationMessageFfs
        )

        /**
         * Must come before applyPushMessage, since the resources used for formatting are read
         * through this context.
         */
        fun withContext(context: Context): Builder {
            this.context = context
            return this
        }

        /**
         * All seven builders run on every push whatever the event kind, and each sets its field
         * independently. A push with only FRN1 and FRN2 fills just the kick-off text; adding FRS1
         * and FRS2 also fills half-time, full-time, extra-time and final-score.
         */
        fun applyPushMessage(pushMessage: PushMessage): Builder {
            this.pushMessage = pushMessage

            notificationMessageFko = buildKickOffMessage()
            notificationMessageFht = buildHalfTimeMessage()
            notificationMessageFft = buildFullTimeMessage()
            notificationMessageFsc = buildScoreChangeMessage()
            notificationMessageFrc = buildRedCardMessage()
            notificationMessageFets = buildExtraTimeMessage()
            notificationMessageFfs = buildFinalScoreMessage()

            return this
        }

        /**
         * Arguments go home name, home score, away score, away name. For FRN1 "A", FRS1 2, FRN2
         * "B" and FRS2 1 the format receives A, 2, 1, B.
         */
        private fun buildExtraTimeMessage(): String? {
            val team1 = pushMessage?.pushBundle?.get(TAG_FOOTBALL_HOME_TEAM_NAME)
            val team1Score = pushMessage?.pushBundle?.get(TAG_FOOTBALL_HOME_TEAM_SCORE)
            val team2 = pushMessage?.pushBundle?.get(TAG_FOOTBALL_AWAY_TEAM_NAME)
            val team2Score = pushMessage?.pushBundle?.get(TAG_FOOTBALL_AWAY_TEAM_SCORE)

            // A missing key gives null, and so does a null context, through the safe calls on
            // resources.
            return if (team1 == null || team1Score == null || team2 == null || team2Score == null) {
                null
            } else {
                context?.resources?.getString(R.string.ua_push_football_extra_time)
                    ?.let { String.format(it, team1, team1Score, team2Score, team2) }
            }
        }

        /**
         * Reads the same four keys as the extra-time text and differs only in the string resource.
         * So any push that fills one of them fills the other.
         */
        private fun buildFinalScoreMessage(): String? {
            val team1 = pushMessage?.pushBundle?.get(TAG_FOOTBALL_HOME_TEAM_NAME)
            val team1Score = pushMessage?.pushBundle?.get(TAG_FOOTBALL_HOME_TEAM_SCORE)
            val team2 = pushMessage?.pushBundle?.get(TAG_FOOTBALL_AWAY_TEAM_NAME)
            val team2Score = pushMessage?.pushBundle?.get(TAG_FOOTBALL_AWAY_TEAM_SCORE)

            return if (team1 == null || team1Score == null || team2 == null || team2Score == null) {
                null
            } else {
                context?.resources?.getString(R.string.ua_push_football_final_score)
                    ?.let { String.format(it, team1, team1Score, team2Score, team2) }
            }
        }

        /**
         * The same four keys and argument order as the half-time and final-score texts.
         */
        private fun buildFullTimeMessage(): String? {
            val team1 = pushMessage?.pushBundle?.get(TAG_FOOTBALL_HOME_TEAM_NAME)
            val team2 = pushMessage?.pushBundle?.get(TAG_FOOTBALL_AWAY_TEAM_NAME)
            val matchScore1 = pushMessage?.pushBundle?.get(TAG_FOOTBALL_HOME_TEAM_SCORE)
            val matchScore2 = pushMessage?.pushBundle?.get(TAG_FOOTBALL_AWAY_TEAM_SCORE)

            return if (team1 == null || team2 == null || matchScore1 == null || matchScore2 == null) {
                null
            } else {
                context?.resources?.getString(R.string.ua_push_football_full_time)
                    ?.let { String.format(it, team1, matchScore1, matchScore2, team2) }
            }
        }

        /**
         * Scores are passed as read from the bundle, without conversion, so the resource decides
         * how they are shown.
         */
        private fun buildHalfTimeMessage(): String? {
            val team1 = pushMessage?.pushBundle?.get(TAG_FOOTBALL_HOME_TEAM_NAME)
            val team2 = pushMessage?.pushBundle?.get(TAG_FOOTBALL_AWAY_TEAM_NAME)
            val score1 = pushMessage?.pushBundle?.get(TAG_FOOTBALL_HOME_TEAM_SCORE)
            val score2 = pushMessage?.pushBundle?.get(TAG_FOOTBALL_AWAY_TEAM_SCORE)

            return if (team1 == null || team2 == null || score1 == null || score2 == null) {
                null
            } else {
                context?.resources?.getString(R.string.ua_push_football_half_time)
                    ?.let { String.format(it, team1, score1, score2, team2) }
            }
        }

        /**
         * Needs only the two team names, so it is filled by any push that carries both of them.
         */
        private fun buildKickOffMessage(): String? {
            val team1 = pushMessage?.pushBundle?.get(TAG_FOOTBALL_HOME_TEAM_NAME)
            val team2 = pushMessage?.pushBundle?.get(TAG_FOOTBALL_AWAY_TEAM_NAME)

            return if (team1 == null || team2 == null) {
                null
            } else {
                context?.resources?.getString(R.string.ua_push_football_kick_off)
                    ?.let { String.format(it, team1, team2) }
            }
        }

        /**
         * Uses FTN for the player's team rather than FRN1 or FRN2. This text is therefore filled
         * regardless of the home and away keys.
         */
        private fun buildRedCardMessage(): String? {
            val matchMinute = pushMessage?.pushBundle?.get(TAG_FOOTBALL_MINUTES_PLAYED)
            val playerName = pushMessage?.pushBundle?.get(TAG_FOOTBALL_PLAYER_NAME)
            val playerTeam = pushMessage?.pushBundle?.get(TAG_FOOTBALL_TEAM_NAME)

            return if (matchMinute == null || playerName == null || playerTeam == null) {
                null
            } else {
                context?.resources?.getString(R.string.ua_push_football_red_card)
                    ?.let { String.format(it, matchMinute, playerName, playerTeam) }
            }
        }

        /**
         * Needs five keys: the minute, which is passed first, then home name, home score, away
         * score and away name.
         */
        private fun buildScoreChangeMessage(): String? {
            val scoreElapsed = pushMessage?.pushBundle?.get(TAG_FOOTBALL_MINUTES_PLAYED)
            val team1 = pushMessage?.pushBundle?.get(TAG_FOOTBALL_HOME_TEAM_NAME)
            val team2 = pushMessage?.pushBundle?.get(TAG_FOOTBALL_AWAY_TEAM_NAME)
            val scoreChangeHomeTeam = pushMessage?.pushBundle?.get(TAG_FOOTBALL_HOME_TEAM_SCORE)
            val scoreChangeAwayTeam = pushMessage?.pushBundle?.get(TAG_FOOTBALL_AWAY_TEAM_SCORE)

            return if (scoreElapsed == null || team1 == null || team2 == null || scoreChangeHomeTeam == null || scoreChangeAwayTeam == null) {
                null
            } else {
                context?.resources?.getString(R.string.ua_push_football_score_change)
                    ?.let { String.format(it, scoreElapsed, team1, scoreChangeHomeTeam, scoreChangeAwayTeam, team2) }
            }
        }
    }

    /**
     * Bundle keys read by the builder methods. FMIN is shared by the red-card and score-change
     * texts.
     */
    companion object {
        private const val TAG_FOOTBALL_MINUTES_PLAYED = "FMIN"
        private const val TAG_FOOTBALL_HOME_TEAM_NAME = "FRN1"
        private const val TAG_FOOTBALL_AWAY_TEAM_NAME = "FRN2"
        private const val TAG_FOOTBALL_HOME_TEAM_SCORE = "FRS1"
        private const val TAG_FOOTBALL_AWAY_TEAM_SCORE = "FRS2"
        private const val TAG_FOOTBALL_PLAYER_NAME = "FPN"
        private const val TAG_FOOTBALL_TEAM_NAME = "FTN"
    }
}
