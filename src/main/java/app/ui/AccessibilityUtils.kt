/*
 * Accessibility helpers: building the text a screen reader announces for a chat message, and
 * marking a view as a heading on old and new Android versions.
 */
package app.ui

import android.content.Context
import android.os.Build
import android.view.View
import androidx.core.view.ViewCompat
import app.conversation.ChatMessage
import errors.codes.ErrorCode
import logging.Logger
import org.json.JSONObject
import structuredcontent.accessibility.getSCAccessibilityAnnounce

/**
 * Chooses the spoken text by message type. Any branch that ends in null becomes an empty string
 * through the trailing elvis, including a JSON parse failure that is logged and turned into null
 * by getOrNull.
 */
internal fun ChatMessage.resolveAccessibilityText(
    accessibilityText: String,
    context: Context
): String = when (type) {
    ChatMessage.MessageType.AGENT_FORM -> {
        // text must be a JSON object with a title. For text {"title":"Survey"} and
        // accessibilityText "Open form", the result is "Survey. Open form".
        runCatching { JSONObject(text).getString("title") + ". " + accessibilityText }
            .onFailure {
                Logger.error(
                    TAG,
                    ErrorCode.ERR_000000A2,
                    "JSONException while unpacking Agent Form.",
                    it
                )
            }
            .getOrNull()
    }
    ChatMessage.MessageType.AGENT_STRUCTURED_CONTENT -> {
        runCatching {
            JSONObject(text).getSCAccessibilityAnnounce(context)
        }
            .onFailure {
                Logger.error(
                    TAG,
                    ErrorCode.ERR_000000A2,
                    "JSONException while unpacking Structure content.",
                    it
                )
            }
            .getOrNull()
    }
    ChatMessage.MessageType.AGENT_URL -> text + ". " + accessibilityText
    ChatMessage.MessageType.AGENT_MARKDOWN_HYPERLINK -> accessibilityText
    else -> text
} ?: ""

private const val TAG = "AccessibilityUtils"

/**
 * Marks the receiver as an accessibility heading.
 *
 * @param heading `true` to expose the view as a heading to accessibility services.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun View.setAccessibilityHeading(heading: Boolean) {
    // Build.VERSION_CODES.P is API 28, where View.isAccessibilityHeading exists; older versions go
    // through ViewCompat.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        isAccessibilityHeading = heading
    } else {
        ViewCompat.setAccessibilityHeading(this, heading)
    }
}
