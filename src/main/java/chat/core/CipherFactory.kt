/*
 * Builds a CipherWrapper and initializes it in one call, so callers receive a cipher already set
 * for the requested mode and key. Both methods are open, so subclasses can replace how wrappers
 * are made.
 */
package chat.core

import java.security.Key
import java.security.spec.AlgorithmParameterSpec

open class CipherFactory {

  open fun create(transformation: String, opMode: Int, key: Key?): CipherWrapper {
    return CipherWrapper(transformation, opMode, key).initialize()
  }

  open fun createWithSpec(transformation: String, opMode: Int, key: Key?, spec: AlgorithmParameterSpec?): CipherWrapper {
    return CipherWrapper(transformation, opMode, key, spec).initialize()
  }
}
