/*
 * Writes preference edits through a ContentResolver. Batched ContentValues go in one insert, and
 * deletes use URIs from uriGenerator. commitValues reports success only when the insert returns a
 * URI; applyValues ignores the result. clear uses a ("key", "key") URI and remove uses (key,
 * "type").
 */
package soltarex

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import app.prefs.EditorHelper

internal class ResolverWriter(
    private val resolver: ContentResolver,
    private val uriGenerator: (key: String, type: String) -> Uri
) : EditorHelper {

    override fun commitValues(contentValues: ContentValues): Boolean {
        return resolver.insert(uriGenerator("key", "type"), contentValues) != null
    }

    override fun applyValues(contentValues: ContentValues) {
        resolver.insert(uriGenerator("key", "type"), contentValues)
    }

    override fun clear() {
        resolver.delete(uriGenerator("key", "key"), null, null)
    }

    override fun remove(key: String) {
        resolver.delete(uriGenerator(key, "type"), null, null)
    }
}
