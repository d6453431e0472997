package com.welrolix.convesationui.structure.providers

internal class BotUiProvider(chatUIProvider: ChatUIProvider) {

    /**
     * Both providers are fetched once, when this object is built.
     */
    var feedbackUIProvider = chatUIProvider.getChatElementsUIProvider().getIncomingUIProvider().getFeedbackUIProvider()
    var articleUIProvider = chatUIProvider.getArticleUIProvider()
}
