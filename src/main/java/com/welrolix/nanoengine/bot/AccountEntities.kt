/*
 * Flattens an account's entity lists into comma-joined strings for conversation creation, choosing
 * either the missing-entity names or the key:value initialization pairs by a type string.
 */
package com.welrolix.nanoengine.bot

/**
 * AccountEntities
 * Holds the account entities pack for initial conversation creation.
 */

class AccountEntities(var missingEntities: Array<String>? = null,
                      var initializationEntities: Map<String, String>? = null) {

    /**
     * Any type other than the missing-entities constant selects the initialization entities, and a
     * null list or map yields null.
     */
    fun joinToString(entitiesType: String): String? {
        return if (entitiesType == BotAccount.MissingEntities) joinedMissingEntities()
        else joinedInitializationEntities()
    }

    private fun joinedInitializationEntities(): String? {
        return initializationEntities?.entries?.map { "${it.key}:${it.value}" }?.joinToString(",")
    }

    private fun joinedMissingEntities(): String? = missingEntities?.joinToString(",")
}
