package app.markdown

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan

/** A markdown link of a message: `[title](url)` at [start]..[end] of the source text. */
class Hyperlink(val title: String, val url: String, val start: Int, val end: Int)

/** Renders the markdown links of a message as clickable titles. */
object MarkdownRenderer {
    private val LINK = Regex("\\[([^\\]]+)\\]\\(([^)\\s]+)\\)")

    @JvmStatic
    fun extractHyperlinks(text: String): List<Hyperlink> =
        LINK.findAll(text).map { Hyperlink(it.groupValues[1], it.groupValues[2], it.range.first, it.range.last + 1) }.toList()

    /** The text with each link written as its title, linked to its url and coloured [linkColor]. */
    @JvmStatic
    fun buildSpannable(text: String, hyperlinks: List<Hyperlink>, linkColor: Int): SpannableStringBuilder {
        val out = SpannableStringBuilder()
        var last = 0
        for (link in hyperlinks) {
            out.append(text, last, link.start)
            val start = out.length
            out.append(link.title)
            out.setSpan(URLSpan(link.url), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            out.setSpan(ForegroundColorSpan(linkColor), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            last = link.end
        }
        out.append(text, last, text.length)
        return out
    }
}
