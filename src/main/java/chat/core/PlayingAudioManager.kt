package chat.core

import app.logging.Logger

/**
 * Equal objects share one entry in the HashSet, so adding the same playable twice tracks it once.
 */
class PlayingAudioManager {
  /**
   * A set of currently playing audio objects
   */
  private val playing = HashSet<AudioPlayable>()


  /**
   * Track playing audio so that we can later stop all audio playing
   */
  private fun addPlaying(audioPlayable: AudioPlayable) {
    Logger.debug(TAG, "addPlaying: adding $audioPlayable")
    playing.add(audioPlayable)
    Logger.debug(TAG, toString())
  }

  /**
   * Keep adding playing audio object and also stop existing playing
   */
  fun addPlayingAndStopOthers(audioPlayable: AudioPlayable) {
    Logger.debug(TAG, "addPlayingAndStopOthers: adding $audioPlayable")
    // Stops the others first so the newly added item is not stopped itself.
    stopAll()
    addPlaying(audioPlayable)
  }

  /**
   * Remove the given audio object from the set of playing items.
   */
  fun removePlaying(audioPlayable: AudioPlayable) {
    Logger.debug(TAG, "removePlaying: removing $audioPlayable")
    playing.remove(audioPlayable)
    Logger.debug(TAG, toString())
  }

  /**
   * Stop all playing audio
   */
  fun stopAll() {
    for (audioPlayable in playing) {
      stopPlaying(audioPlayable)
    }
    Logger.debug(TAG, toString())
  }

  /**
   * Stop the given audio object and remove it from the set of playing items.
   */
  fun stopPlaying(audioObject: AudioPlayable) {
    Logger.debug(TAG, "stopPlaying: stopping and removing $audioObject")
    // Stops even an untracked object; removing an absent item does nothing.
    audioObject.stop()
    removePlaying(audioObject)
  }

  /**
   * Used in the debug log lines to show the count and contents.
   */
  override fun toString(
  ): String {
    return "Currently in list " + playing.size + " items. " + playing
  }

  companion object {
    private const val TAG = "PlayingAudioManager"
  }
}
