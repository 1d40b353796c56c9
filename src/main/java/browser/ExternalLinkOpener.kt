package browser

import android.content.Context
import android.net.Uri

/** Opens a link outside the app's WebView. */
fun interface ExternalLinkOpener {
    fun open(context: Context, uri: Uri)
}
