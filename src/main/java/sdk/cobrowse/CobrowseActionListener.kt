/*
 * Callbacks for the cobrowse call controls: end call, camera flip and muting.
 */
package sdk.cobrowse

interface CobrowseActionListener {

    fun onFlipCamera()

    fun onEndCall(dialogId: String?)

    fun onMuteMic()

    fun onMuteVideo()
}
