package app.store

import app.conversation.ConfigRecord

interface ConfigStore {
    fun saveConfig(config: ConfigRecord)
    /**
     * brandId may be null, and the result must be null-checked.
     */
    fun loadConfig(brandId: String?): ConfigRecord?
    val config: ConfigRecord?
    fun putString(key: String, value: String)
}
