/*
 * Turns an HTML string into plain text, using the legacy-mode fromHtml overload on API 24 and
 * later.
 */
package push

import android.os.Build
import android.text.Html

internal fun String.stripHtml(): String {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString()
    } else {
        Html.fromHtml(this).toString()
    }
}
