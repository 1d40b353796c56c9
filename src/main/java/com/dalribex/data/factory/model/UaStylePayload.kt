package com.dalribex.data.factory.model

import androidx.annotation.Keep

/**
 * Both fields default to null; pictureUrl only returns big_picture under another name.
 */
@Keep
data class UaStylePayload(
    val type: String? = null,
    val big_picture: String? = null
) {

    /**
     * Picture URL of the payload.
     *
     * @return the picture URL, same as big_picture.
     */
    val pictureUrl: String? get() = big_picture
}
