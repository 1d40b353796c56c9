/*
 * Shows a date separator row whose text doubles as an accessibility heading. Each time tick
 * reformats the timestamp, and the refresh is scheduled for one day past the message time.
 */
package app.chat.view

import android.view.View

import app.ui.setAccessibilityHeading
import holders.BaseMessageViewHolder
import config.Config
import app.content.DateUtil
import app.messaging.ui.BoolResources
import app.util.TimestampFormatter

import java.util.concurrent.TimeUnit

class TimestampViewHolder(view: View) : BaseMessageViewHolder(view) {

  override fun getNextRefreshDelay(): Long {
    // For example, a message sent two hours ago gives a delay of 24 − 2 = 22 hours in
    // milliseconds.
    return ONE_DAY_MILLIS + messageTime - System.currentTimeMillis()
  }

  override fun onTimeTick() {
    setAccessibilityDescription()
  }

  override fun setAccessibilityText(text: String?) {
    itemView.contentDescription = text
    itemView.setAccessibilityHeading(true)
  }

  override fun shouldShowRelativeTime(): Boolean {
    val shouldShowNumericTimestampOnly = Config.getBoolean(BoolResources.message_status_numeric_timestamp_only)
    val isToday =
        DateUtil.isSameDay(messageTime) || DateUtil.isYesterday(messageTime)
    // Relative wording appears only when the timestamp is visible, numeric-only mode is off, and
    // the message is from today or yesterday.
    return isTimestampVisible() && !shouldShowNumericTimestampOnly && isToday
  }

  override fun setAccessibilityDescription() {
    val timestamp = TimestampFormatter.format(itemView.context, messageTime)
    setTimestampText(timestamp)
    setAccessibilityText(timestamp)
  }

  companion object {
    private val ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1)
  }
}
