/*
 * Turns live statements and stored records into chat elements. create(ChatStatement) picks an
 * element by the statement's runtime type and hands StatementResponse values to
 * create(StatementResponse), which chooses between carousel and options. Stored records are
 * decoded from their storageKey as UTF-8 JSON into the class from typeToChatElementClass, using a
 * lazily built Gson. The record's status and timestamp are then copied onto the parsed element. A
 * null result or bad JSON becomes a broken element through createBroken.
 */
package com.welrolix.convesationui.structure.factory

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.welrolix.convesationui.structure.elements.CarouselChatElement
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.structure.elements.ChatElementDeserializer
import com.welrolix.convesationui.structure.elements.ContentChatElement
import com.welrolix.convesationui.structure.elements.ElementStatus
import com.welrolix.convesationui.structure.elements.FeedbackElement
import com.welrolix.convesationui.structure.elements.IncomingChatElement
import com.welrolix.convesationui.structure.elements.LocalChatElement
import com.welrolix.convesationui.structure.elements.OptionsChatElement
import com.welrolix.convesationui.structure.elements.RemovableSystemElement
import com.welrolix.convesationui.structure.elements.StorableChatElement
import com.welrolix.convesationui.structure.elements.SystemChatElement
import com.welrolix.convesationui.views.chatelement.UploadChatElement
import com.welrolix.convesationui.views.chatelement.UploadChatStatement
import com.welrolix.nanoengine.model.conversation.statement.FeedbackMeta
import com.welrolix.nanoengine.model.conversation.statement.IncomingStatement
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse
import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.RemovableSystemStatement
import com.welrolix.sdkcore.model.StatementModels
import com.welrolix.sdkcore.model.SystemStatement

internal object ChatElementFactory {

    /**
     * Built once on first use. The type hierarchy adapter sends ChatElement and every subclass
     * through ChatElementDeserializer, whichever target class is passed to fromJson.
     */
    private val desCEGson: Gson by lazy {
        GsonBuilder().registerTypeHierarchyAdapter(ChatElement::class.java, ChatElementDeserializer<ChatElement>()).create()
    }

    /**
     * Only the exact string "carousel" gives 3; null or any other value, including other letter
     * case, gives 2.
     */
    fun getRemoteChatElementType(@StatementResponse.Companion.ResponseType responseType: String?): Int {
        return if (responseType == "carousel") 3 else 2
    }

    @JvmStatic
    fun create(statement: StatementResponse): OptionsChatElement {
        // Both branches return an OptionsChatElement, so CarouselChatElement has to be a subtype
        // of it for this to compile.
        return if (getRemoteChatElementType(statement.responseType) == 3) {
            CarouselChatElement(statement)
        } else {
            OptionsChatElement(statement = statement)
        }
    }

    @JvmStatic
    fun create(statement: ChatStatement): ContentChatElement {

        return when (statement) {

            // A RemovableSystemStatement is handled before the inner checks, so it becomes a
            // RemovableSystemElement even if it also matches a type below.
            !is RemovableSystemStatement -> {

                // The first matching branch wins. For example, a statement that is both an
                // UploadChatStatement and a SystemStatement becomes an upload element.
                when (statement) {

                    is UploadChatStatement -> UploadChatElement(statement)

                    is SystemStatement -> SystemChatElement(statement = statement)

                    is StatementResponse -> create(statement)

                    // Everything not matched above is local unless it is an IncomingStatement,
                    // which falls through to IncomingChatElement.
                    !is IncomingStatement -> LocalChatElement(statement = statement)

                    else -> IncomingChatElement(statement = statement)
                }
            }

            else -> RemovableSystemElement(statement)
        }
    }

    @JvmStatic
    fun create(storableElement: StorableChatElement): ChatElement {
        // The key bytes hold the element's JSON, so they are turned back into text before parsing.
        val jsonKey = storableElement.storageKey.toString(Charsets.UTF_8)
        // Type codes that are not listed give ContentChatElement.
        val c = typeToChatElementClass(storableElement)

        return try {
            // The safe cast turns a null result or a non-ChatElement into null, which the elvis
            // below sends to createBroken.
            val chatElement:ChatElement = (desCEGson
                    .fromJson(jsonKey, c) as? ChatElement)
                    ?.apply {
                        // The `when` checks ContentChatElement first, so a class matching both
                        // branches takes only the first. Kinds other than these two keep their
                        // parsed status and timestamp.
                        when(this) {
                            is ContentChatElement -> {
                                // -1 means the stored status was not defined
                                if (storableElement.status != ElementStatus.UNKNOWN){
                                    status = storableElement.status
                                }
                                timestamp = storableElement.timestamp
                            }
                            is FeedbackElement -> {
                                timestamp = storableElement.timestamp
                                statementResponse.apply {
                                    // Feedback stored without meta gets "@Transient" as its text,
                                    // articleId -1 and a FeedbackMeta built from true and the
                                    // selected type. Feedback that already has meta is left as
                                    // parsed.
                                    if (feedbackMeta == null){
                                        text = "@Transient"
                                        articleId = -1L
                                        feedbackMeta = FeedbackMeta(true, selectedType)
                                    }
                                }
                            }
                        }
                    } ?: createBroken(c, storableElement)

            Log.d("History", "Created ChatElement: id = ${chatElement.eId}, type = ${chatElement.elementType()}, class: ${chatElement::class.java.simpleName}\n____________________\n")
            chatElement
        } catch (ex: JsonSyntaxException){
            // Only JsonSyntaxException is caught. Any other exception from Gson or the
            // deserializer reaches the caller.
            Log.e("History", "Storable element can't be parsed to chat element")
            createBroken(c, storableElement)
        }
    }

    // Builds an element marked as broken (status -2), wrapped in the target class when it supports it
    private fun createBroken(c: Class<out Any>, element: StorableChatElement): ChatElement {
        // The `return` inside apply leaves createBroken itself, so the element built by apply is
        // returned only from the catch branch.
        return ContentChatElement(element).apply {
            status = StatementModels.StatusBroken
            return try {
                // getConstructor finds only a public constructor that takes exactly a
                // ContentChatElement. If there is one, the broken element is wrapped in the target
                // class. Reflection errors other than NoSuchMethodException are not caught.
                c.getConstructor(ContentChatElement::class.java).newInstance(this) as ChatElement
            } catch (ex: NoSuchMethodException) {
                Log.e("History", "ChatElement StorableFactory: failed to create broken chat element")
                this
            }
        }
    }
}
