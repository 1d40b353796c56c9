/*
 * Rewrites message text and metadata for the configured encryption version, and records that
 * version's ordinal in the values. encryptCommand applies this in place to the content values of
 * create, update, and insert-or-update commands. JvmName exposes these functions to Java as
 * ValuesEncryptor.
 */
@file:JvmName("ValuesEncryptor")

package chat.core

import android.content.ContentValues

import app.database.Command
import app.database.CreateCommand
import app.database.InsertOperation
import app.database.UpdateCommand

fun encryptValues(messageValues: ContentValues): ContentValues {
  val protocolVersion = EncryptionConfig.version
  // The ordinal is stored, so reordering the version enum would change what rows already written
  // appear to use.
  messageValues.put("encryptVer", protocolVersion.ordinal)
  val textInitial = messageValues.getAsString("text")
  // Absent or null columns are skipped and stay as they were.
  if (textInitial != null) {
    val texttoStore = VersionedText.decodeForVersion(protocolVersion, textInitial)
    messageValues.put("text", texttoStore)
  }

  val metadataInitial = messageValues.getAsString("metadata")
  if (metadataInitial != null) {
    val metadataToStore = VersionedText.decodeForVersion(protocolVersion, metadataInitial)
    messageValues.put("metadata", metadataToStore)
  }
  return messageValues
}

/**
 * Encrypt the content from a database command.
 *
 * For chat messages encrypt text and metadata.
 */
fun encryptCommand(command: Command) {
  // Each type code must match its command class; a mismatch, or any other code, leaves the command
  // unchanged.
  when (command.getType()) {
    0 -> {
      if (command is CreateCommand) {
        val messageValues = command.getContentValues()
        if (messageValues != null) {
          encryptValues(messageValues)
        }
      }
    }
    1 -> {
      if (command is UpdateCommand) {
        val messageValues = command.getContentValues()
        if (messageValues != null) {
          encryptValues(messageValues)
        }
      }
    }
    2 -> {
      if (command is InsertOperation) {
        // Both value sets are processed, since either may end up being written.
        command.getInsertValues()?.let {
          encryptValues(it)
        }
        command.getUpdateValues()?.let {
          encryptValues(it)
        }
      }
    }
    else -> {
      // do nothing
    }
  }
}
