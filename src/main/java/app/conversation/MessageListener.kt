/*
 * Writes one debug log line under a shared tag for each start and finish of the connection steps.
 * @JvmStatic lets Java code call each function as a static method of MessageListener. The object
 * holds no state, so the calls may come in any order and from any thread that Logger accepts.
 */
package app.conversation

import logging.Logger

/** Logs the steps of a brand's connection as its tasks start and finish. */
object MessageListener {
    private const val TAG = "ConnectionSteps"

    /**
     * Every step uses the same tag, so a log filter on it shows the whole connection sequence.
     */
    private fun step(name: String) = Logger.debug(TAG, name)

    @JvmStatic fun onTasksStarted() = step("tasks started")
    @JvmStatic fun onAllTasksFinished() = step("all tasks finished")
    @JvmStatic fun onCsdsStarted() = step("CSDS started")
    @JvmStatic fun onCsdsFinished() = step("CSDS finished")
    @JvmStatic fun onFetchConfigStarted() = step("config started")
    @JvmStatic fun onFetchConfigFinished() = step("config finished")
    @JvmStatic fun onCollectConfigStarted() = step("collect config started")
    @JvmStatic fun onCollectConfigFinished() = step("collect config finished")
    @JvmStatic fun onLptagTaskStarted() = step("tag config started")
    @JvmStatic fun onLptagTaskFinished() = step("tag config finished")
    @JvmStatic fun onIdpTaskStarted() = step("IDP started")
    @JvmStatic fun onIdpTaskFinished() = step("IDP finished")
    /**
     * Only the start of opening a socket is logged here. SocketSetup reports the outcome through
     * the task listener.
     */
    @JvmStatic fun onOpenSocketStarted() = step("open socket started")
    @JvmStatic fun onCloseSocketStarted() = step("close socket started")
    @JvmStatic fun onCloseSocketFinished() = step("close socket finished")
    @JvmStatic fun onRemoveOlderImagesStarted() = step("remove older images started")
    @JvmStatic fun onRemoveOlderImagesFinished() = step("remove older images finished")
}
