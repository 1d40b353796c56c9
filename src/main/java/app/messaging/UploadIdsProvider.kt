/*
 * Supplies the in-progress ids as a single String.
 */
package app.messaging

interface UploadIdsProvider {

    fun getInProgressIds(): String
}
