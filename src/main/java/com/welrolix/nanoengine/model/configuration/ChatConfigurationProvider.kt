package com.welrolix.nanoengine.model.configuration

import com.welrolix.nanoengine.model.conversation.statement.StatementResponse

/**
 * Adds chat values to the general and feedback providers; every value here may be null.
 */
internal interface ChatConfigurationProvider : ConfigurationProvider, FeedbackConfigurationProvider {

    val fAQs: StatementResponse?
    val welcomeArticleId: String?
    val eventTrackingSamplingLevel: Float?
    val kbLanguageCode: String?
    val textInputHint: String?
}
