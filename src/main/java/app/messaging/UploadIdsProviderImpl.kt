/*
 * Reads inProgressUploadMessageRowIds from the messaging controller on every call, without
 * caching.
 */
package app.messaging

import messaging.MessagingController

class UploadIdsProviderImpl(private val messaging: MessagingController) : UploadIdsProvider {

    override fun getInProgressIds(): String {
        return messaging.inProgressUploadMessageRowIds
    }
}
