package com.welrolix.nanoengine

import android.util.Log
import com.welrolix.nanoengine.model.conversation.SessionInfo

/**
 * A user account to access the bot.
 * @param apiKey The unique api key string received upon the integration process.
 */
open class Account( apiKey:String) : AccountInfo  {

    override var info: SessionInfo = SessionInfo()

    /**
     * The setter is bypassed by the constructor's initial value, so only later reassignments log a
     * blank key. The value is stored even when blank.
     */
    override var apiKey = apiKey
        set(value) {
            field = value
            if (value.isBlank()) Log.e(Account::class.simpleName, "apiKey must not be empty")
        }

    /**
     * Only the session info is merged. This account's apiKey stays unchanged.
     */
    override fun update(account: AccountInfo) {
        info.update(account.info)
    }

    /**
     * Adds a configuration as a [Pair] <Key, Value> to the engine session context.
     * @param key The custom configuration field name.
     * @param value The custom configurations field value.
     */
    fun addConfiguration(key: String, value: Any?) {
        info.addConfigurations(key to value)
    }

    /**
     * Gets a configuration by [key] to from the space context.
     * @param key The custom configuration key string.
     * @return The custom configuration [Any] field value.
     */
    fun getConfiguration(key: String): Any? = info.getConfiguration(key)

    /**
     * An Account compares equal to another Account or to a plain String holding the same apiKey.
     */
    override fun equals(other: Any?): Boolean =
        when (other) {
            null -> false
            is Account -> apiKey == other.apiKey
            is String -> apiKey == other
            else -> false
        }

    /**
     * Hashes apiKey alone, matching the equality rule above.
     */
    override fun hashCode(): Int {
        return apiKey.hashCode()
    }
}
