/*
 * Computes a hash string of the app's signing certificates. Each signature is SHA-1 digested and
 * Base64 encoded, and the pieces are joined with ":". A missing package or an unavailable
 * algorithm yields an empty string.
 */
package app.signature

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object AppSignatureHelper {
    @JvmStatic
    fun getSignatureHash(ctx: Context): String {
        try {
            val packageName = ctx.packageName
            val packageManager = ctx.packageManager
            val signatures: Array<Signature> =
                packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
            val signatureHashStr = StringBuilder()
            val md = MessageDigest.getInstance("SHA1")
            for (signature in signatures) {
                val b = signature.toByteArray()
                md.update(b)
                // digest() also resets md, so each signature is hashed on its own rather than
                // accumulated with the ones before it.
                val hash = md.digest()
                // Base64.DEFAULT ends its output with a newline, so each entry is 28 characters
                // plus "\n".
                val sig = Base64.encodeToString(hash, Base64.DEFAULT)
                signatureHashStr.append(sig)
                signatureHashStr.append(":")
            }

            // cut the last ":"
            if (signatureHashStr.isNotEmpty()) signatureHashStr.setLength(signatureHashStr.length - 1)

            return signatureHashStr.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            return ""
        } catch (e: NoSuchAlgorithmException) {
            return ""
        }
    }
}
