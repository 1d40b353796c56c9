/*
 * Wraps a javax.crypto Cipher that is created lazily from a transformation name. initialize must
 * run before any other method, because they all read the lateinit cipher.
 */
package chat.core

import android.util.Base64

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.Key
import java.security.spec.AlgorithmParameterSpec

import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream

open class CipherWrapper(
  private val transformation: String,
  private val opMode: Int,
  private val key: Key?
) {
  private var spec: AlgorithmParameterSpec? = null
  lateinit var cipher : Cipher

  constructor(transformation: String, opMode: Int, key: Key?, spec: AlgorithmParameterSpec?)
      : this(transformation, opMode, key) { this.spec = spec }

  open fun decryptStream(encryptedKey : String): CipherInputStream{
    // The argument is Base64 text; its bytes are transformed lazily as the returned stream is
    // read.
    return CipherInputStream(ByteArrayInputStream(Base64.decode(encryptedKey, Base64.DEFAULT)), cipher)
  }

  open fun encryptStream(byteArrayOutputStream : ByteArrayOutputStream): CipherOutputStream{
    return CipherOutputStream(byteArrayOutputStream, cipher)
  }

  open fun initialize(): CipherWrapper {
    // An existing cipher is reused, so calling initialize again only re-inits it with the stored
    // mode, key and spec.
    if(!this::cipher.isInitialized) {
      cipher = Cipher.getInstance(transformation)
    }

    // The spec is passed when one was given; otherwise init is called without parameters.
    spec?.also {
      cipher.init(opMode, key, it)
    } ?: cipher.init(opMode, key)
    return this
  }

  open fun getIv(): ByteArray {
    return this.cipher.iv
  }

  open fun transform(byteArray : ByteArray?) : ByteArray {
    // doFinal completes the operation and leaves the cipher ready for another operation under the
    // same init.
    return this.cipher.doFinal(byteArray)
  }
}
