package auth

import android.os.Parcel
import android.os.Parcelable

/**
 * The sign-in details for a brand: the mode, an auth code (authKey) or a token from the host app
 * (authToken), and the identity provider's display name and user id. Parcelable, so it travels in
 * intents.
 */
class AuthParams @JvmOverloads constructor(var authMode: AuthMode = AuthMode.UN_AUTH) : Parcelable {
    var brandId: String? = null
    var authKey: String? = null
    var authToken: String? = null
    var issuerDisplayName: String? = null
    var userId: String? = null

    fun toAuthData() = AuthData(authMode, !authKey.isNullOrEmpty() || !authToken.isNullOrEmpty())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(authMode.name)
        dest.writeString(brandId)
        dest.writeString(authKey)
        dest.writeString(authToken)
        dest.writeString(issuerDisplayName)
        dest.writeString(userId)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AuthParams> {
            override fun createFromParcel(source: Parcel) = AuthParams(AuthMode.valueOf(source.readString()!!)).apply {
                brandId = source.readString()
                authKey = source.readString()
                authToken = source.readString()
                issuerDisplayName = source.readString()
                userId = source.readString()
            }

            override fun newArray(size: Int) = arrayOfNulls<AuthParams>(size)
        }
    }
}
