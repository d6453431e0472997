/*
 * Holds the feedback and article UI providers, both read once from a ChatUIProvider at
 * construction.
 */
package com.welrolix.convesationui.structure.providers

internal class BotUiProvider(chatUIProvider: ChatUIProvider) {

    var feedbackUIProvider = chatUIProvider.chatElementsUIProvider.incomingUIProvider.feedbackUIProvider
    var articleUIProvider = chatUIProvider.articleUIProvider
}
