/*
 * Exposes a private SharedPreferences file through a ContentProvider, so other components can read
 * and write single keyed values by URI. Each operation first checks the URI against the matcher
 * built by createUriMatcher and does nothing for a URI that does not match. The first path segment
 * of the URI carries the key, and the last segment carries a default value. Writes commit
 * synchronously. onCreate registers the provider as a preference listener, so every change is
 * broadcast together with the changed key.
 */
package com.evdedex.messaging.wm

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.database.Cursor
import android.net.Uri
import data.ext.putAll
import messaging.welcome.WelcomeReceiver.Broadcaster.sendAction
import soltarex.createUriMatcher
import soltarex.mimeType
import soltarex.toCursor

class WelcomeMessageContentProvider : ContentProvider(), OnSharedPreferenceChangeListener {

    companion object {
        private const val ACTION_WELCOME_MESSAGE_CHANGED = "action.welcome.message.changed"
        private const val WELCOME_MESSAGE_PREFERENCES = "welcome.message.preferences.local"
        /**
         * Match code the URI matcher must return before a URI is served. Any other result makes
         * query and insert return null and makes update and delete return 0.
         */
        private const val WELCOME_MESSAGE_URI_PATH_MATCHER = 65536
    }

    /**
     * Lazy because context is null until the provider is attached; this is first touched in
     * onCreate.
     */
    private val localSharedPreferences by lazy {
        context!!.getSharedPreferences(WELCOME_MESSAGE_PREFERENCES, Context.MODE_PRIVATE)
    }

    /**
     * Built on first use, after the context is available; it is shared by all four data
     * operations.
     */
    private val uriMatcher by lazy {
        context!!.createUriMatcher()
    }

    /**
     * Sends the change action with the changed key, which may be null; nothing is sent if the
     * provider has no context.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        context?.let {
            it.sendAction(ACTION_WELCOME_MESSAGE_CHANGED, key)
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        return uri.takeIf { uri -> uriMatcher.match(uri) == WELCOME_MESSAGE_URI_PATH_MATCHER }
            ?.let { uri ->
                uri.pathSegments.run {
                    // With the path "greeting/Hello", the key is "greeting" and the default is
                    // "Hello". A single-segment path uses that segment for both, and an empty path
                    // makes first() throw.
                    val key = first()
                    val defValue = last()
                    localSharedPreferences.toCursor(key, defValue)
                }
            }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return uri.takeIf { uri -> uriMatcher.match(uri) == WELCOME_MESSAGE_URI_PATH_MATCHER }
            ?.also {
                // Returns the request URI whenever it matches, whether values is null or the
                // commit succeeds or fails.
                values?.let { contentValues ->
                    localSharedPreferences.edit()
                        .putAll(contentValues)
                        .commit()
                }
            }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return uri.takeIf { uri -> uriMatcher.match(uri) == WELCOME_MESSAGE_URI_PATH_MATCHER }
            ?.let {
                // Null values count as a failed write. A successful commit yields 1, and every
                // other case yields 0.
                values?.let { contentValues ->
                    localSharedPreferences.edit()
                        .putAll(contentValues)
                        .commit()
                } ?: false
            }
            ?.let { if (it) 1 else 0 } ?: 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return uri.takeIf { uri -> uriMatcher.match(uri) == WELCOME_MESSAGE_URI_PATH_MATCHER }
            ?.run {
                pathSegments.run {
                    // Only the key is used below; the default-value segment is discarded.
                    val key = first()
                    val defValue = last()
                    key to defValue
                }
            }
            ?.let { (key, _) ->
                // The literal key "key" clears all stored values
                if (key == "key") {
                    localSharedPreferences.edit().clear().commit()
                } else {
                    localSharedPreferences.edit().remove(key).commit()
                }
            }?.let { if (it) 1 else 0 } ?: 0

    }

    /**
     * The MIME type comes from the context extension and is the same for every URI.
     */
    override fun getType(uri: Uri): String = context!!.mimeType

    override fun onCreate(): Boolean {
        // Registering also forces the lazy preferences to load, so later calls reuse the same
        // instance.
        localSharedPreferences.registerOnSharedPreferenceChangeListener(this)
        return true
    }

}
