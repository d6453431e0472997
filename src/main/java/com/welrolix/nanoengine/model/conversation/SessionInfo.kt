package com.welrolix.nanoengine.model.conversation

import com.welrolix.sdkcore.utils.getAs

open class SessionInfo(
    var id: String = ""
) {

    /**
     * Internal, so code outside the module reaches it only through the accessors below.
     */
    internal val configurations = mutableMapOf<String, Any?>()
    val extraData = mutableMapOf<String, Any?>()

    /**
     * Gets [T] class session extra data.
     * @param dataKey String: key of [T] class to be retrieved.
     * @return [T]
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getExtraData(dataKey: String): T? {
        return extraData[dataKey].getAs()
    }

    /**
     * Gets [T] class session configuration [T] like if text only configuration is active or not.
     * @param key String: key of [T] class to be retrieved.
     * @return [T]
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getConfiguration(key: String): T? {
        return configurations[key].getAs()
    }

    /**
     * Adds [data, ...] pairs to the session extra data.
     */
    fun addExtraData(vararg data: Pair<String, Any?>) {
        // Existing keys are overwritten. For a key repeated within data, the last pair wins.
        extraData.putAll(data)
    }

    /**
     * Adds [data, ...] pairs to the session configurations.
     */
    fun addConfigurations(vararg data: Pair<String, Any?>): SessionInfo {
        configurations.putAll(data)
        // Returns this so calls can be chained.
        return this
    }

    /**
     * Removes the configuration stored under [key].
     */
    fun removeConfiguration(key: String) {
        configurations.remove(key)
    }

    /**
     * Removes the extra data stored under [dataKey].
     */
    fun removeExtraData(dataKey: String) {
        extraData.remove(dataKey)
    }

    @Deprecated(
        "Renamed to update.",
        ReplaceWith("sessionInfo.update(info)"),
        DeprecationLevel.WARNING
    )
    fun softUpdate(info: SessionInfo) = update(info)

    /**
     * Update session settings with session info given.
     * Updates existing values and adds new values to session.
     */
    fun update(info: SessionInfo) {
        // Merging a session into itself would change nothing, so it is skipped.
        if (this == info) return
        extraData.putAll(info.extraData)
        configurations.putAll(info.configurations)
    }

    /**
     * Override session settings with session info given.
     * Removes old properties and add new ones.
     */
    fun override(info: SessionInfo) {
        // This check is needed here. With the same maps on both sides, clearing first would erase
        // the source before it is copied.
        if (this == info) return
        extraData.clear()
        extraData.putAll(info.extraData)
        configurations.clear()
        configurations.putAll(info.configurations)
    }

    /**
     * Configurations are left out of this text.
     */
    override fun toString(): String = "SessionInfo: [id:$id], [extraData:${extraData.map { "[${it.key}, ${it.value}]" }}]"

}
