/*
 * Creates and holds one process-wide WelroLix, which builds a ConversationEngine from the given
 * account, and hands out access objects that forward calls to that engine. Each access object
 * holds the engine only through a WeakReference, so every call first dereferences it; if the
 * engine is gone, posts return a default StatementPostStatus and the other calls do nothing.
 * NanoInternalAccess adds article-id and postback posts and account lookup to the public access.
 * initializeConversation must run before instance or getInternalAccess, which otherwise throw
 * NRInitilizationException.
 */
package com.welrolix.nanoengine.bot

import com.welrolix.nanoengine.InternalNanoAccess
import com.welrolix.nanoengine.NanoAccess
import com.welrolix.nanoengine.exception.NRInitilizationException
import com.welrolix.nanoengine.model.configuration.ConfigurationLoaded
import com.welrolix.nanoengine.model.conversation.statement.OnStatementResponse
import com.welrolix.nanoengine.model.conversation.statement.QuickOption
import com.welrolix.nanoengine.model.conversation.statement.StatementFactory
import com.welrolix.nanoengine.model.conversation.statement.StatementRequest
import com.welrolix.nanoengine.NRConfiguration
import com.welrolix.sdkcore.utils.DataStructure
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.Response
import com.welrolix.sdkcore.model.StatementPostStatus
import java.lang.ref.WeakReference

class WelroLix private constructor(account: BotAccount) {

    private var sessionId: String? = null
    /**
     * A new engine is built for each WelroLix, so each initializeConversation call gets a fresh
     * engine.
     */
    internal val engine = ConversationEngine(account)


    open class NanoAccessImpl(engine: ConversationEngine) : NanoAccess {

        // The access object does not keep the engine alive; once the companion swaps in a new
        // WelroLix, the old engine may be collected and get() then returns null.
        internal var engineRef = WeakReference(engine)

        @Suppress("EXPERIMENTAL_API_USAGE")
        override fun postStatement(statement: StatementRequest, onStatementResponse: OnStatementResponse?): StatementPostStatus {

            // The status from post is paired with the statement's timestamp; a missing engine or a
            // null result gives the no-argument StatementPostStatus.
            return engineRef.get()?.post(statement, onStatementResponse)
                    ?.let { reqStatus ->

                        StatementPostStatus(reqStatus, statement.timestamp)

                    } ?: StatementPostStatus()
        }

        override fun createConversation(account: BotAccount) {
            // Only the account's entities reach the engine; without an engine the call is silently
            // dropped.
            engineRef.get()?.createConversation(account.accountEntities)
        }

        /**
         * Fetches the bot configuration; the result tells whether it arrived.
         */
        override fun fetchConfiguration(configurationLoaded: ConfigurationLoaded?) {
            // If the engine or its api is null, the callback is never invoked at all.
            engineRef.get()?.api?.fetchConfiguration(object : OnDataResponse.Defaults<NRConfiguration>() {
                override fun onResponse(response: Response<NRConfiguration>) {
                    // Success means only that data came back; any error on the response is
                    // forwarded even then.
                    configurationLoaded?.onComplete(DataStructure(response.data != null, response.error))
                }

                override fun onError(error: NRError) {
                    // A transport failure always reports false together with that error.
                    configurationLoaded?.onComplete(DataStructure(false, error))
                }
            })
        }
    }

    class NanoInternalAccess(engine: ConversationEngine) : NanoAccessImpl(engine), InternalNanoAccess {

        @Suppress("EXPERIMENTAL_API_USAGE")
        override fun postArticleIdRequest(articleId: String, onStatementResponse: OnStatementResponse?): StatementPostStatus {
            // Unlike postStatement, this status carries no statement timestamp.
            return engineRef.get()?.sendArticleId(articleId, onStatementResponse)
                    ?.let { reqStatus ->

                        StatementPostStatus(reqStatus)

                    } ?: StatementPostStatus()
        }

        override fun postPostbackRequest(quickOption: QuickOption, onStatementResponse: OnStatementResponse?): StatementPostStatus {
            // The quick option is turned into an ordinary statement and sent through the same post
            // path as typed statements.
            return engineRef.get()?.post(StatementFactory.create(quickOption), onStatementResponse)
                    ?.let { reqStatus -> StatementPostStatus(reqStatus) } ?: StatementPostStatus()
        }

        /**
         * With no engine, an account with an empty string is returned instead of null.
         */
        override val accountParams: BotAccount get() = engineRef.get()?.account ?: BotAccount("")
    }

    companion object Instance {

        private lateinit var welrolix: WelroLix

        @JvmStatic
        fun initializeConversation(account: BotAccount): NanoAccess {

            // Each call replaces the singleton and drops the companion's reference to the previous
            // engine.
            welrolix = WelroLix(account)

            // Only the public access is returned here; the internal one comes from
            // getInternalAccess.
            return NanoAccessImpl(welrolix.engine)
        }

        @JvmStatic
        @Throws(NRInitilizationException::class)
        internal fun instance(): WelroLix {
            // Reading an unset lateinit throws UninitializedPropertyAccessException, which is
            // turned into the SDK's own initialization exception.
            try {
                return welrolix
            } catch (err: UninitializedPropertyAccessException) {
                throw NRInitilizationException("Welrolix access before initialization")
            }
        }

        /**
         * A new wrapper is made on every call, bound to whichever engine is current at that
         * moment.
         */
        @JvmStatic
        fun getInternalAccess() = NanoInternalAccess(instance().engine)

        /**
         * Reads the field directly rather than through instance(), so before initialization
         * Kotlin's UninitializedPropertyAccessException surfaces here.
         */
        @JvmStatic
        fun getAPI(): WelrolixAPI = welrolix.engine.api
    }
}
