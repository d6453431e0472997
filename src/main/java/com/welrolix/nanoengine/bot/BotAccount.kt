/*
 * Describes a bot account and derives request details from it: the base URI, the Cookie header,
 * the referrer and the context strings. The entity and welcome-message properties hold no state of
 * their own; they read and write the shared AccountEntities object and the inherited info. Setting
 * userId fills the Cookie header, so it should happen before requests that need that header.
 */
package com.welrolix.nanoengine.bot

import android.net.Uri
import com.google.gson.annotations.SerializedName
import com.welrolix.nanoengine.Account
import com.welrolix.nanoengine.model.conversation.SessionInfo

/**
 * Account
 * Holds the account details provided by the user for account initialization.
 */

open class BotAccount @JvmOverloads constructor(
        apiKey: String,
        var account: String? = null,
        @SerializedName("kb")
        var knowledgeBase: String? = null,
        var domain: String? = null,
        var contexts: Map<String, String>? = null): Account(apiKey){

    companion object {
        const val None = "0"

        const val MissingEntities = "supportEntities"
        const val InitializationEntities = "entities"
    }

    @kotlin.annotation.Retention(AnnotationRetention.SOURCE)
    annotation class EntitiesType

    @Deprecated("Will be removed on next version. Please use [info] member instead")
    var lastConversation: SessionInfo = info

    /**
     * Filled by the userId setter, and a later non-null userId overwrites the Cookie entry.
     */
    val httpHeaders: MutableMap<String, String> = mutableMapOf()

    private var baseUriField: Uri? = null

    var host: String? = null

    internal val accountEntities by lazy { AccountEntities() }

    var userId: String? = null
        set(value) {
            // A null assignment is ignored, so the previous id and Cookie header stay in place.
            value?.let {
                field = it
                httpHeaders.put("Cookie", formatUserToken(it))
            }
        }

    private var mDebug = false

    var entities: Array<String>?
        get() = accountEntities.missingEntities
        set(value) {
            accountEntities.missingEntities = value
        }

    var initializationEntities
        get() = accountEntities.initializationEntities
        set(value) {
            accountEntities.initializationEntities = value
        }

    var welcomeMessage: String?
        get() = info.welcomeMessage
        set(value) {
            info.welcomeMessage = value
        }

    private var referrerValue: String? = null

    val referrer: String
        get() {
            // With no referrer set the suffix is "mobile", and setReferrer(null) brings that
            // default back.
            return "app/com.welrolix.nanoengine/Android/484/${referrerValue ?: "mobile"}"
        }

    fun setReferrer(referrer: String?) {
        this.referrerValue = referrer
    }

    val context: String?
            get() = contexts?.run { entries.map { "${it.key}:${it.value}" }.joinToString(",") }

    private fun getBaseUriBuilder(): Uri.Builder {

        var builder = Uri.Builder()

        builder.scheme ( "https" )

        // Without an account the builder has only the https scheme. A custom host wins over domain
        // and brings its own scheme. A domain puts the account in the path as ~account, and
        // otherwise the account becomes the subdomain.
        account?.let {

            host?.let {
                // a custom host replaces the default https builder
                builder = Uri.parse(host).buildUpon()
                builder.appendEncodedPath("~$account")
            } ?: kotlin.run {
                if (!domain.isNullOrBlank()) {
                    builder.authority("$domain.botvendor.example")
                    builder.appendEncodedPath("~$account")
                } else {
                    builder.authority("${account}.botvendor-co.example")
                }
            }
        }

        return builder
    }

    /**
     * Each read makes a new builder, so it picks up later changes to account, host or domain.
     */
    val baseUri
        get() = getBaseUriBuilder()

    /**
     * Another account matches only when the apiKey matches and both accounts are equal and
     * non-null, while a String matches by apiKey alone.
     */
    override fun equals(other: Any?) = when (other) {
        is BotAccount -> apiKey == other.apiKey && (account?.equals(other.account) ?: false)
        is String -> other == apiKey
        else -> false
    }

    private fun formatUserToken (token: String ): String {
        return "bc.visitor_token=$token; u=$token"
    }

    fun userId(userId: String) {
        this.userId = userId
    }

    override fun toString(): String {
       return "Bot-$account (KB-$knowledgeBase)"
    }
}
