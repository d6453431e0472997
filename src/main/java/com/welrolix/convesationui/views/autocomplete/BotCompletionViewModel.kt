/*
 * Keeps the autocomplete view's state in a ViewModel and passes errors, selections and
 * conversation-id updates to observers through SingleLiveData fields. The uiConfig property reads
 * and writes the autocompleteUIConfig live data, so setting it notifies that data's observers.
 */
package com.welrolix.convesationui.views.autocomplete

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.welrolix.convesationui.structure.SingleLiveData
import com.welrolix.nanoengine.bot.BotAccount
import com.welrolix.nanoengine.bot.BotChat
import com.welrolix.sdkcore.utils.NRError

class BotCompletionViewModel : ViewModel() {

    val onError = SingleLiveData<NRError>()
    val onSelection = SingleLiveData<Selection>()
    val onConversationIdUpdate = SingleLiveData<String>()
    internal val autocompleteUIConfig = MutableLiveData<AutocompleteViewUIConfig>()

    var botChat: BotChat = BotChat(BotAccount(""))
    var openingQuery: CharSequence = ""
    internal var savedState: Bundle? = null
    var uiConfig: AutocompleteViewUIConfig?
        get() = autocompleteUIConfig.value
        set(value) {
            autocompleteUIConfig.value = value
        }

    /**
     * Each dispatch method assigns LiveData.value, which has to be done on the main thread.
     */
    internal fun dispatchError(error: NRError){
        onError.value = error
    }

    internal fun dispatchSelection(selection: Selection) {
        onSelection.value = selection
    }

    internal fun dispatchConversationId(conversationId: String) {
        onConversationIdUpdate.value = conversationId
    }

}
