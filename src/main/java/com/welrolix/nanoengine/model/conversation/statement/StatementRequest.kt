/*
 * Builds the request URI that posts a chat statement. Builder-style methods set the conversation
 * id, callback, entities, referer and extra queries. Fields marked @Transient are left out by Gson
 * when the statement is serialized. buildUri joins the base URI, the path, the post key and value,
 * every query and the conversation id. Subclasses can change the path, key and value through the
 * open members.
 */
package com.welrolix.nanoengine.model.conversation.statement

import android.net.Uri
import android.util.Log
import com.welrolix.nanoengine.StatementTokenizer
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.SystemUtil

open class StatementRequest: OutgoingStatement {

    @Transient
    var conversationId: String? = null
        private set

    @Transient
    var callback: OnStatementResponse? = null
        private set

    @Transient
    var queries = HashMap<String, String>()
        protected set

    @Transient
    open var encodedPath : String = "api/conversation/v1/statement"

    @Transient
    protected var baseUri: Uri? = null

    constructor()

    /**
     * Casts OutgoingStatement object to request
     */
    constructor(outgoingStatement: OutgoingStatement):
        super(outgoingStatement.text, outgoingStatement.timestamp, outgoingStatement.scope, outgoingStatement.source){
        // The statement's source is sent as the "src" query parameter.
        this.source?.let{ scheme ->
            appendQuery("src", scheme)
        }
        this.sId = outgoingStatement.sId
    }

    @JvmOverloads
    constructor(text: String, timestamp: Long = SystemUtil.generateTimestamp(), scope: StatementScope = StatementScope.UnknownScope):
        super(text, timestamp, scope)

    constructor(base: Uri? = null) {
        this.baseUri = base
    }

    /**
     * Copies the id, callback and base URI. The queries, conversation id and path start with their
     * defaults.
     */
    constructor(statementRequest: StatementRequest):
        super(statementRequest.text, statementRequest.timestamp, statementRequest.scope){
        this.sId = statementRequest.sId
        this.callback = statementRequest.callback
        this.baseUri = statementRequest.baseUri
    }

    fun baseUri(uri : Uri?): StatementRequest {
        this.baseUri = uri
        return this
    }

    var entities: String?
        get() = queries["entities"]
        /**
         * A null value leaves any earlier entry in place.
         */
        private set(value){
            value?.let{
                queries["entities"] = value
            }
        }

    private var referer: String?
        get() = queries["referer"] ?: "MISSING"
        set(value) {
            value?.let {
                queries["referer"] = it
            }
        }

    val statement: String
        get() {
            return text
        }

    fun statement(statement: String) : StatementRequest{
        text = statement
        return this
    }

    fun appendQuery(key: String, value: String) : StatementRequest{
        queries[key] = value
        return this
    }

    fun conversationId(conversationId: String) : StatementRequest{
        this.conversationId = conversationId
        return this
    }

    fun entities(entities: String?) : StatementRequest{
        this.entities = entities
        return this
    }

    fun referer(referer: String?) : StatementRequest{
        this.referer = referer
        return this
    }

    fun callback(callback: OnStatementResponse?): StatementRequest{
        this.callback = callback
        return this
    }

    open fun buildUri(): Uri.Builder {

        // clearQuery drops any query on the base URI. Without a base URI, the builder starts
        // empty.
        val builder = baseUri?.buildUpon()?.clearQuery() ?: Uri.Builder()
        builder.appendEncodedPath(encodedPath)

        val value = postValue
        // A blank statement leaves out the post parameter entirely.
        if (!value.isNullOrBlank()) {
            builder.appendQueryParameter(postKey, value)
        }

        // HashMap gives no fixed order, so the query order may vary.
        for ((key, value1) in queries) {
            builder.appendQueryParameter(key, value1)
        }

        builder.appendQueryParameter("id", conversationId)
        return builder
    }

    protected open val postValue: String
        get() = text


    @Suppress("ReplaceGetOrSet")
    open fun encode(statementTokenizer: StatementTokenizer): StatementRequest {
        // The text is replaced in place, so a later buildUri posts the encoded form. Calling
        // encode twice encodes the text twice.
        this.text = statementTokenizer.encode(this.text)
        Log.i("Statements.kt", "encodedStatement = " + this.text)
        return this
    }

    protected open val postKey: String
        get() = "statement"
}
