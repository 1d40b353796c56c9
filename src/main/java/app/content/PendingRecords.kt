package app.content

import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import core.Callback2
import logging.Logger
import threading.TaskRunner
import java.util.concurrent.ConcurrentLinkedQueue

/** Plays the conversation's voice messages, one at a time, and keeps the recordings waiting to be sent. */
class PendingRecords {
    /** Recordings waiting to be sent. */
    val recordQueue = ConcurrentLinkedQueue<String>()

    /** Who shows the playback now (the voice message rows). */
    val playbackListeners: MutableSet<Any> = HashSet()

    private var player: MediaPlayer? = null
    private var playingUri: String? = null
    private var callback: PlaybackCallback? = null

    val currentPosition: Int get() = player?.currentPosition ?: 0

    fun play(uri: String, id: String, playbackCallback: PlaybackCallback) {
        stop()
        callback = playbackCallback
        playingUri = id
        try {
            player = MediaPlayer()
            player?.apply {
                setDataSource(uri)
                setOnCompletionListener { finish(false) }
                prepare()
                start()
            }
            playbackCallback.onPlaybackStarted(id, player?.duration ?: 0)
        } catch (e: Exception) {
            Logger.warn(TAG, "play failed: $e")
            finish(false)
        }
    }

    /** Replaces the callback of the playback of [uri], if that is the one playing. */
    fun setPlaybackCallback(uri: String, playbackCallback: PlaybackCallback) {
        if (uri == playingUri) callback = playbackCallback
    }

    fun stop() {
        if (player != null) finish(true)
    }

    private fun finish(stoppedByUser: Boolean) {
        player?.release()
        player = null
        val uri = playingUri
        playingUri = null
        callback?.onPlaybackCompleted(stoppedByUser, uri)
        callback = null
    }

    interface PlaybackCallback {
        fun onPlaybackCompleted(isStoppedByUser: Boolean, playedUri: String?)
        fun onPlaybackStarted(playedUri: String?, duration: Int)
    }

    companion object {
        private const val TAG = "PendingRecords"

        /** Reads the length of a recording in milliseconds, off the main thread. */
        @JvmStatic
        fun getDuration(url: String, callback: Callback2<Int, Exception>) = TaskRunner.execute {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(url)
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toInt() ?: 0
                TaskRunner.runOnMain { callback.onSuccess(duration) }
            } catch (e: Exception) {
                TaskRunner.runOnMain { callback.onError(e) }
            } finally {
                retriever.release()
            }
        }
    }
}
