/*
 * Binds an agent message as rendered markdown, with clickable links and accessibility text.
 * bindMessage caches the raw text and the hyperlinks extracted from it. getTextToCopy and
 * setAccessibilityDescription then read that cache, so they reflect the last non-null text bound.
 */
package app.chat.view

import android.text.TextUtils
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import config.Config
import links.HyperlinkMovementMethod
import app.markdown.Hyperlink
import app.markdown.MarkdownRenderer
import app.messaging.ui.AccessibilityStringResources
import app.messaging.ui.BoolResources
import app.messaging.ui.ColorRes
import app.messaging.ui.StringResources

class MarkdownTextViewHolder(itemView: View) : AgentBubbleViewHolder(itemView) {

  /**
   * Raw markdown source, returned for copying when the copy-text-only flag is off; stays empty
   * until a non-null text is bound.
   */
  private var lastText = ""

  private var hyperlinks: List<Hyperlink> = ArrayList()

  override fun bindMessage(text: String?, showTime: Boolean) {
    super.bindMessage(text, showTime)
    // A null text leaves the cached text, links and styled content from the previous bind
    // untouched.
    text?.let {
      lastText = it
      hyperlinks = MarkdownRenderer.extractHyperlinks(it)
      val spannableString = MarkdownRenderer.buildSpannable(
          it,
          hyperlinks,
          ContextCompat.getColor(messageTextView.context, ColorRes.agent_bubble_message_markdown_hyperlink_text_color)
      )
      messageTextView.run {
        // Link taps are routed to actionHandler; enabling clickable-span accessibility afterwards
        // exposes the same links to accessibility services.
        movementMethod = HyperlinkMovementMethod(actionHandler)
        setText(spannableString)
        ViewCompat.enableAccessibleClickableSpanSupport(this)
      }
    }
  }


  /**
   * The config flag chooses between the parent's copy text and the markdown source with its link
   * syntax intact.
   */
  override fun getTextToCopy(): String =
      if (Config.getBoolean(BoolResources.lp_markdown_hyperlink_copy_text_only)) {
        super.getTextToCopy()
      } else {
        lastText
      }


  override fun setAccessibilityDescription() {
    val agent = context.resources.getString(AccessibilityStringResources.lp_accessibility_agent)
    val links = context.resources.getQuantityString(
        StringResources.lp_accessibility_links,
        hyperlinks.size,
        hyperlinks.size
    )
    val sender = getAccessibilitySender()
    messageTextView.run {
      // The link count comes from the cached hyperlinks list, so zero links still produce the
      // plural resource for zero.
      contentDescription = "${text}, $links, $sender $timestamp"
    }

    // TextUtils.isEmpty is also true for null, so a missing agent name becomes an empty string in
    // the spoken text.
    val name = if (TextUtils.isEmpty(agentName)) "" else agentName
    setAccessibilityText("$agent $name : ${messageTextView.text}, $links $sender $timestamp")
  }

}
