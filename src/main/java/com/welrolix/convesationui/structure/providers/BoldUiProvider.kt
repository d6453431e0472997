/*
 * Exposes the chat UI provider's queue component provider through a field of its own.
 */
package com.welrolix.convesationui.structure.providers

internal class BoldUiProvider(chatUIProvider: ChatUIProvider) {
    var queueCmpUIProvider = chatUIProvider.queueCmpUIProvider
}
