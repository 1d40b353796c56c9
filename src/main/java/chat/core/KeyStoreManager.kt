/*
 * Declares keystore operations around one alias: lifecycle (init, release, clear), access to a
 * secret key or a key pair, and creation of a key pair generator valid between two calendar dates.
 */
package chat.core

import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.util.Calendar

import javax.crypto.SecretKey

interface KeyStoreManager {
  fun clear()
  fun init()
  fun release()
  fun getSecretKey() : SecretKey?
  fun getPrivateKeyEntry() : KeyStore.PrivateKeyEntry
  fun getPublicKey(): PublicKey
  fun getAlias(): String
  fun containsAlias(alias: String): Boolean
  fun createKeyPairGenerator(start: Calendar, end: Calendar): KeyPairGenerator
  fun deleteKey()
}
