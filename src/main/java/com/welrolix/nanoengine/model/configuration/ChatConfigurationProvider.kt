/*
 * Adds chat-specific lookups to feature and feedback configuration: FAQs, welcome article,
 * sampling level, knowledge-base language and input hint, all nullable.
 */
package com.welrolix.nanoengine.model.configuration

import com.welrolix.nanoengine.model.conversation.statement.StatementResponse

interface ChatConfigurationProvider : ConfigurationProvider, FeedbackConfigurationProvider {

    fun getFAQs(): StatementResponse?
    fun getWelcomeArticleId(): String?
    fun getEventTrackingSamplingLevel(): Float?
    fun getKbLanguageCode(): String?
    fun getTextInputHint(): String?
}
