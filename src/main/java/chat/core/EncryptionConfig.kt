package chat.core

import app.content.ProtocolVersion

/** The version message text and metadata are stored under. */
object EncryptionConfig {
  val version: ProtocolVersion = ProtocolVersion.VERSION_1
}
