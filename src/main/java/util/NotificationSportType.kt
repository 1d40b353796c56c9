/*
 * Maps notification type codes to localized sport-type labels from string resources. It also
 * checks that a notification type and its market id are both present.
 */
package util

import android.content.Context
import com.dalribex.R

object NotificationSportType {

    fun getSportTypeLabel(notificationType: String, context: Context): String {
        // Codes match exactly and are case-sensitive. Any unlisted code yields an empty string.
        return when (notificationType) {
            "N_HK", "N_HNR", "N_HFR" -> context.resources.getString(R.string.ga_notification_sport_type_horse_racing)
            "N_FS", "N_SC", "N_RC", "N_KO", "N_FT", "N_HT", "N_ET" -> context.resources.getString(R.string.ga_notification_sport_type_football)
            "N_MT" -> context.resources.getString(R.string.ga_notification_sport_type_marketing)
            "N_TF", "N_TK", "N_TS" -> context.resources.getString(R.string.ga_notification_sport_type_tennis)
            else -> ""
        }
    }

    fun areBothNonNull(notificationType: String?, notificationTypeMarketId: String?): Boolean {
        return !(notificationType == null || notificationTypeMarketId == null)
    }
}
