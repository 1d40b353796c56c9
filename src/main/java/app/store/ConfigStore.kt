/*
 * Storage contract for ConfigRecord values, lookup by id, the current config and plain strings.
 */
package app.store

import app.conversation.ConfigRecord

interface ConfigStore {
    fun putDialog(config: ConfigRecord)
    fun loadConfig(id: String?): ConfigRecord?
    fun getConfig(): ConfigRecord?
    fun putString(key: String, value: String)
}
