/*
 * Hosts an autocomplete text input backed by a bot conversation that lives in an activity-scoped
 * view model. When the activity is created, it either starts a conversation through the bot chat
 * and an internal listener or reuses the existing session, then installs an autocomplete provider
 * on the input. Input text and dropdown visibility are kept in the view model's savedState bundle
 * instead of the framework bundle: onPause writes them and onResume reapplies them. Selections and
 * errors go to the view model, and getArticle fetches an article by id and reports back through a
 * callback.
 */
package com.welrolix.convesationui.views.autocomplete

import android.content.res.Configuration
import android.os.Bundle
import android.text.Spannable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.welrolix.convesationui.databinding.BotCompleteViewBinding
import com.welrolix.convesationui.fragments.BoundFragment
import com.welrolix.convesationui.structure.elements.Article
import com.welrolix.convesationui.structure.providers.AutocompleteBot
import com.welrolix.convesationui.structure.providers.AutocompleteProvider
import com.welrolix.convesationui.structure.providers.SpannedArticle
import com.welrolix.nanoengine.bot.BotAccount
import com.welrolix.nanoengine.bot.BotChat
import com.welrolix.nanoengine.bot.BotChatListener
import com.welrolix.nanoengine.model.conversation.SessionInfo
import com.welrolix.nanoengine.model.conversation.statement.ArticleRequest
import com.welrolix.nanoengine.model.conversation.statement.OnStatementResponse
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.isPortraitMode
import com.welrolix.sdkcore.utils.network.Response
import com.welrolix.sdkcore.utils.runMain

class BotAutocompleteFragment : BoundFragment<BotCompleteViewBinding>() {

    /**
     * Refreshed in onViewStateRestored, and read when saving to decide whether the dropdown flag
     * is stored.
     */
    private var isPortraitMode: Boolean = true;

    private val botViewModel: BotCompletionViewModel by lazy {
        // Scoped to the activity, so the bot chat and savedState are shared with it and outlive
        // this fragment's recreation; activity!! throws if the fragment is detached.
        ViewModelProviders.of(activity!!)[BotCompletionViewModel::class.java]
    }

    private val internalListener by lazy { object : BotChatListener {
        override fun conversationIdUpdated(conversationId: String) {
            // The session info is stored on the account before the main-thread block runs, so
            // onConversationReady receives an account that already carries the new id.
            botChat.account.info = SessionInfo(conversationId)

            Log.d(TAG, "conversationIdUpdated: new conversation was created $conversationId")

            // The view model dispatch and the input changes are posted through runMain rather than
            // run on the callback's thread.
            runMain {
                botViewModel.dispatchConversationId(conversationId)
                onConversationReady(botChat.account)
            }
        }

        override fun onError(error: NRError) {
            Log.e(TAG, "createConversation: Failed to create conversation, $error")
            runMain { botViewModel.dispatchError(error) }
        }

    }}

    /**
     * The listener is attached before initConversation so that the conversation's callbacks reach
     * internalListener.
     */
    private fun createConversation(botChat: BotChat) {

        botChat.setBotChatListener(internalListener)
        botChat.initConversation()
    }

    private val botChat: BotChat
        get() = botViewModel.botChat

    override fun onSaveInstanceState(outState: Bundle) {

        // Once this bundle exists, onConversationReady no longer applies the opening query.
        if (botViewModel.savedState == null) {
            botViewModel.savedState = Bundle()
        }

        // Nothing is written while isStateSaved is true.
        botViewModel.savedState?.takeUnless { isStateSaved }?.apply {
            Log.d("autocomplete", "frag onSaveInstanceState: saving state: popup showing? ${binding.completionInput.isPopupShowing}, isPortraitMode = $isPortraitMode")
            // Stored as a plain String, so any spans in the text are dropped.
            putCharSequence("textState", binding.completionInput.text.toString())

            // In landscape the dropdown flag is not written, and any value saved earlier in
            // portrait is kept.
            if (isPortraitMode) {
                putBoolean("dropdownState", binding.completionInput.isPopupShowing)
            }
        }

        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        isPortraitMode = context.isPortraitMode()
        Log.d("autocomplete", "frag onViewStateRestored: isPortraitMode = $isPortraitMode")
        super.onViewStateRestored(savedInstanceState)

        val isPortrait =  context.isPortraitMode()

        // Autocomplete is enabled only in portrait.
        binding.completionInput.autocompleteEnabled = isPortrait

        botViewModel.savedState?.apply {
            // A missing key defaults to true, for example when the bundle was only ever saved in
            // landscape.
            val showDropdown = if (containsKey("dropdownState")){
                 getBoolean("dropdownState")
            } else true

            Log.v("autocomplete", "frag onViewStateRestored: showDropdown = $showDropdown")

            val text: CharSequence = getCharSequence("textState") ?: ""

            // For example, portrait with a saved flag of true focuses the input and assigns the
            // text. Landscape, or a false flag, uses setTextOnly instead.
            if (isPortrait && showDropdown) {
                binding.completionInput.apply {
                    getFocused()
                    this.text = text
                }
            } else {
                binding.completionInput.setTextOnly(text)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Log.d("autocomplete", "frag onConfigurationChanged")
        super.onConfigurationChanged(newConfig)
    }

    override fun onPause() {
        Log.v("autocomplete", "frag onPause: ")
        // A throwaway Bundle is passed because the state goes to the view model. This runs before
        // super.onPause and dismissDropdown, so the dropdown state is captured while the popup is
        // still showing.
        this.onSaveInstanceState(Bundle())
        super.onPause()
        binding.completionInput.dismissDropdown()
    }

    override fun onResume() {
        super.onResume()

        // Called with null because the state is read from the view model, not from a framework
        // bundle.
        onViewStateRestored(null)
    }

    /**
     * A null config is ignored and leaves the current one in place.
     */
    private val configObserver = Observer<AutocompleteViewUIConfig> {  uiConfig ->
        uiConfig?.apply { binding.completionInput.uiConfig = this }
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): BotCompleteViewBinding =
                BotCompleteViewBinding.inflate(inflater, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.v(TAG, "onViewCreated:")

        activity?.window?.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)

        binding.completionInput.apply {

            listener = object : AutocompleteListener {
                override fun onSelection(selected: Spannable) {
                    if (selected is SpannedArticle) {

                        botViewModel.dispatchSelection(Selection(selected.articleId, selected, ::getArticle))
                    }
                }
                override fun onError(error: NRError) {
                    botViewModel.dispatchError(error)
                }
            }

            // The view's own state saving is off, so its text comes back only through the view
            // model bundle.
            isSaveEnabled = false
            autocompleteEnabled = context.isPortraitMode()
        }

        // Bound to this fragment's lifecycle and removed again in onDestroy.
        botViewModel.autocompleteUIConfig.observe(this, configObserver)

        if (savedInstanceState != null) {
            onViewStateRestored(savedInstanceState)
        }
    }

    override fun onDestroy() {
        botViewModel.autocompleteUIConfig.removeObserver(configObserver)

        super.onDestroy()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The bot chat lives in the view model, so a recreated fragment reuses its session instead
        // of starting a new conversation.
        if (!botChat.hasSession) {
            Log.i(TAG, "onActivityCreated: need to create conversation")
            createConversation(botChat)
        } else {
            Log.i(TAG, "onActivityCreated: conversation already ready")
            onConversationReady(botChat.account)
        }
    }

    private fun onConversationReady(account: BotAccount) {

        Log.v(TAG, "onConversationReady: ${Thread.currentThread().name}")

        binding.completionInput
            .setAutocomplete(AutocompleteProvider(source = AutocompleteBot(account)))

        // The opening query is applied only when no saved state exists, which is only before the
        // first save.
        botViewModel.savedState ?: binding.completionInput.apply {
            getFocused()
            text = botViewModel.openingQuery
        }
    }

    override fun onDestroyView() {
        binding.completionInput.clear()
        super.onDestroyView()
    }

    fun getArticle(articleId: String, onReady: ((ArticleResult) -> Unit)? = null) {
        // An id that is not numeric, such as "abc", is sent as 0.
        botChat.postRequest(ArticleRequest(articleId.toLongOrNull() ?: 0), object : OnStatementResponse.Defaults() {
            override fun onResponse(response: Response<StatementResponse>) {
                var article: Article? = null
                // A response error takes precedence. Otherwise, null data yields an "Empty
                // response" error, and present data builds the article with a null error.
                val error: NRError? = response.error ?: if (response.data == null) {
                    NRError("Empty response", "failed fetching article: $articleId")
                } else {
                    article = Article(response.data?.articleId, response.data?.articleMeta?.transformedTitle, response.data?.text)
                    null
                }
                onReady?.invoke(ArticleResult(article, error))

            }

            override fun onError(error: NRError) {
                // A failed request gives a result with no article and only the error.
                onReady?.invoke(ArticleResult(null, error))
            }
        })
    }

    companion object {
        private const val TAG = "BotAutocompleteFragment"
    }
}
