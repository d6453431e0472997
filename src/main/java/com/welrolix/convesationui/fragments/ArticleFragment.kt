/*
 * Shows an article screen: a title, an HTML body rendered in a WebView, a horizontal list of
 * channels and an optional feedback view, all filled from the state held in ArticleViewModel.
 * onViewCreated sets up the WebView and the channel list first. It then either fetches the full
 * article for the stored response's id or shows the stored response as it is. Both paths end in
 * updateArticleDisplay. Link clicks, channel selections and feedback choices become events that
 * reach the view model through onEventCall or the feedback controller.
 */
package com.welrolix.convesationui.fragments

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.garrilio.core.IncomingElementEvent
import com.garrilio.core.MessageEvent
import com.garrilio.core.UserEvent
import com.welrolix.convesationui.adapter.ChannelListener
import com.welrolix.convesationui.adapter.ChannelsAdapter
import com.welrolix.convesationui.bot.InstantFeedbackController
import com.welrolix.convesationui.databinding.ArticleFragmentBinding
import com.welrolix.convesationui.structure.UiConfigurations
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.structure.elements.FeedbackElement
import com.welrolix.convesationui.structure.feedback.FeedbackOption
import com.welrolix.convesationui.structure.feedback.FeedbackUIAdapter
import com.welrolix.convesationui.structure.feedback.FeedbackViewHolder
import com.welrolix.convesationui.structure.setStyleConfig
import com.welrolix.convesationui.utils.linkedArticleId
import com.welrolix.convesationui.viewholder.controllers.UIElementController
import com.welrolix.nanoengine.FeedbackConfiguration
import com.welrolix.nanoengine.LinkedArticleHandler
import com.welrolix.nanoengine.model.ChannelsList
import com.welrolix.nanoengine.model.NRChannel
import com.welrolix.nanoengine.model.conversation.statement.ArticleRequest
import com.welrolix.nanoengine.model.conversation.statement.IncomingStatement
import com.welrolix.nanoengine.model.conversation.statement.OnStatementResponse
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse
import com.welrolix.nanoengine.model.conversation.statement.getChannels
import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.Event
import com.welrolix.sdkcore.utils.EventListener
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.SystemUtil

class ArticleFragment : BoundFragment<ArticleFragmentBinding>() {

    /**
     * Resolved lazily through viewModelProvider on first access, so any replacement provider must
     * be assigned before onViewCreated first reads this property.
     */
    private val articleViewModel: ArticleViewModel by lazy { viewModelProvider().get(ArticleViewModel::class.java) }

    private var feedbackHolder: FeedbackViewHolder? = null

    private var channelingAdapter: ChannelsAdapter? = null

    /**
     * Replaceable factory for the ViewModelProvider; the default one asserts lifecycleActivity is
     * non-null and throws if the fragment has no activity yet.
     */
    var viewModelProvider: () -> ViewModelProvider = {
        ViewModelProviders.of(lifecycleActivity!!)
    }

    /**
     * Assigned in handleFeedbackDisplay to a listener that forwards every event it receives to
     * articleViewModel.onEventCall.
     */
    var listener: EventListener? = null

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): ArticleFragmentBinding =
        ArticleFragmentBinding.inflate(inflater, container, false)

    /**
     * The WebView client and the recycler layout must be in place before updateArticleDisplay
     * runs, because it loads HTML and sets an adapter on them. If the view model holds no
     * articleResponse, nothing is displayed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initWebView()
        initChannelsRecycler()

        articleViewModel.articleResponse?.let {
            if (articleViewModel.isArticle)
                fetchArticle(it.articleId)

            else
                updateArticleDisplay(ChanneledResponse(it))
        }
    }

    private fun fetchArticle(articleId: Long) {

        // On success the fetched response is shown with channels taken from its quickOptions. On
        // error the stored response is shown with an empty ChannelsList. The `!!` relies on the
        // stored response still being present when the callback arrives.
        articleViewModel.onPostRequestCall(
            ArticleRequest(articleId),
            object : OnStatementResponse {
                override fun onResponse(response: StatementResponse) {
                    // Only a non-null stored text overrides the fetched text; a null one leaves
                    // the fetched text in place.
                    articleViewModel.articleResponse?.text?.let {
                        response.text = it // keep the text of the stored response
                    }
                    updateArticleDisplay(
                        ChanneledResponse(
                            response,
                            response.quickOptions?.getChannels()
                        )
                    )

                }

                override fun onError(error: NRError) {
                    Log.e("readmore", "Failed to get article data. Using provided response data instead")
                    updateArticleDisplay(
                        ChanneledResponse(
                            articleViewModel.articleResponse!!,
                            ChannelsList()
                        )
                    )
                }

            })
    }

    private fun initChannelsRecycler() {
        // Animations are disabled and the size is fixed because the adapter is replaced wholesale
        // rather than updated item by item.
        binding.articleChanneling.apply {
            itemAnimator = null
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
    }

    private fun initWebView() {
        binding.articleWebview.apply {
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    // The page can finish loading after the fragment is detached, so view updates
                    // are skipped then. While the fragment is still added, the body is revealed
                    // and the progress bar hidden only once the page has loaded.
                    if (!isAdded) {
                        return
                    }
                    Log.d("readmore", "onPageFinished: webView loaded")
                    binding.articleProgressbar.visibility = View.GONE
                    binding.articleBody.visibility = View.VISIBLE
                }

                // Newer platform versions call this overload with a request, older ones the String
                // overload below; both go through shouldOverrideUrl.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest?
                ): Boolean {
                    val url = request?.url?.toString()
                    return shouldOverrideUrl(view, url)
                }

                override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                    return shouldOverrideUrl(view, url)
                }

                private fun shouldOverrideUrl(
                    view: WebView?,
                    url: String?
                ): Boolean {

                    // A URL for which linkedArticleId returns an id sends a "linked_article" event
                    // with that id in NanoBotScope. A null id sends "link_clicked" with the raw
                    // URL, which may itself be null.
                    url?.linkedArticleId()?.let {
                        articleViewModel.onEventCall(
                            UserEvent(
                                "linked_article", it, StatementScope.NanoBotScope)
                        )
                    } ?: articleViewModel.onEventCall(
                        UserEvent("link_clicked",
                            url)
                    )

                    // Returning true for every URL means the WebView never navigates away from the
                    // article; clicks only produce events.
                    return true
                }
            }
            // JavaScript is enabled so scripts inside the article body can run.
            settings.javaScriptEnabled = true
        }
    }

    private fun updateArticleDisplay(article: Article) {
        // Fetch callbacks can arrive after the fragment was removed, so nothing is touched once it
        // is no longer added.
        if (!isAdded)
            return

        // A null title hides the title view instead of showing an empty one.
        article.title?.let { title ->
            binding.articleTitle.run {
                text = title
                visibility = View.VISIBLE
            }
        } ?: run {
            binding.articleTitle.visibility = View.GONE
        }

        applyUIConfig()

        article.body?.let { body ->
            // Load the article body into the webView

            val css = articleViewModel.articleUIProvider.articleUIConfig?.body?.toCss()
                ?: "table{table-layout: fixed;max-width: none;width: auto;min-width: 100%;border: solid thin;}td {border: solid thin}tbody {border: solid thin;}"

            // The body is wrapped in a full HTML document with the configured CSS, or the fallback
            // table styling, in a style tag, and then rewritten by
            // LinkedArticleHandler.updateLinkedArticles before loading.
            val html =
                LinkedArticleHandler.updateLinkedArticles("<!DOCTYPE html><html><Style>$css</Style><body>$body</body></html>")
            // Above API 18 the page loads through loadDataWithBaseURL with a null base URL; older
            // versions use loadData.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
                binding.articleWebview.loadDataWithBaseURL(
                    null, html, "text/html; charset=utf-8", "UTF-8", null
                )
            else
                binding.articleWebview.loadData(
                    html, "text/html; charset=utf-8",
                    "UTF-8"
                )
        }

        // The adapter is replaced only for a non-empty channel list, with null entries removed, so
        // an empty list, as on the error path, leaves any existing adapter in place.
        // ChannelHandler needs the stored response to be an IncomingStatement; otherwise the cast
        // throws.
        article.channels?.takeIf {
            !it.channels.isNullOrEmpty()
        }?.let {
            channelingAdapter = ChannelsAdapter(
                it.channels.filterNotNull(),
                articleViewModel.articleUIProvider.channelsUIProvider,
                ChannelHandler(
                    articleViewModel,
                    articleViewModel.articleResponse!! as IncomingStatement
                ))
            binding.articleChanneling.adapter = channelingAdapter
        }

        // Feedback is handled last, after the body and channels, on every display update.
        handleFeedbackDisplay()
    }

    private fun applyUIConfig() {
        // Styling applies only when an article UI config exists. The padding arrays are read as
        // left, top, right and bottom, so they need at least four entries.
        articleViewModel.articleUIProvider.articleUIConfig?.let {cfg ->
            binding.closeView.apply {
                setUiConfig(cfg.closeUIConfig)
                setOnClickListener {
                    popBack()
                }
            }
            cfg.contentPadding?.let {
                binding.articleBody.setPadding(it[0], it[1], it[2], it[3])
            }
            cfg.padding?.let {
                binding.root.setPadding(it[0], it[1], it[2], it[3])
            }

            binding.articleBody.background = cfg.background
            binding.articleTitle.apply {
                setStyleConfig(cfg.title.font)
                background = cfg.title.background
            }
        }
    }

    private fun handleFeedbackDisplay() {
        // Without a feedback element the container is hidden. The display type comes from the
        // feedback config, or else from the feature default, whose `!!` requires that default to
        // be registered.
        articleViewModel.feedbackElement?.let { feedbackElement ->

            listener = object: EventListener{
                override fun handleEvent(name: String, event: Event) {
                    articleViewModel.onEventCall(event)
                }

            }

            val displayType =
                articleViewModel.feedbackConfig?.type ?: UiConfigurations.FeaturesDefaults.getDefault<Int>("InstantFeedbackDisplayType")!!

            val feedbackUIAdapter = fetchFeedbackView(feedbackElement, displayType)

            // The holder's controller reports the view model's feedback configuration when one is
            // set, falling back to the default from UIElementController.Empty.
            feedbackHolder = FeedbackViewHolder(
                feedbackUIAdapter,
                object : UIElementController.Empty(context!!) {
                    override val feedbackConfiguration: FeedbackConfiguration
                        get() = articleViewModel.feedbackConfig ?: super.feedbackConfiguration
                }
            )

            Log.d("feedback", "updateArticleDisplay: setting listener on element ${feedbackElement.statementResponse.articleId}")
            feedbackHolder?.setFeedbackListener(
                ArticleFeedbackListener(
                    feedbackElement,
                    feedbackUIAdapter,
                    listener,
                    dismiss = {
                        popBack()
                    }
                )
            )

            // Binding happens after the listener is attached, and the container is made visible
            // only after both.
            feedbackHolder?.bind(feedbackElement as ChatElement, 0, 0)

            binding.fbContainer.visibility = View.VISIBLE
        } ?: run {
            binding.fbContainer.visibility = View.GONE
        }
    }

    /**
     * The adapter is created by the view model's generateFeedbackView factory, and its view is
     * added to fbContainer as a side effect. It returns null when there is no context, no factory,
     * or the factory returns null.
     */
    private fun fetchFeedbackView(
        feedbackElement: FeedbackElement,
        feedbackDisplayType: Int
    ): FeedbackUIAdapter? {
        context?.let { ctx ->
            articleViewModel.generateFeedbackView?.invoke(ctx, feedbackDisplayType)?.let {
                binding.fbContainer.addView(it.view)
                return it
            }
        }
        return null
    }

    /**
     * Pops the top back-stack entry; it does nothing if the fragment has no fragmentManager.
     */
    fun popBack() {
        fragmentManager?.popBackStack()
    }

    private class ArticleFeedbackListener(
        feedbackElement: FeedbackElement,
        feedbackUIAdapter: FeedbackUIAdapter?,
        eventListener: EventListener?,
        private val dismiss: () -> Unit
    ) : FeedbackViewHolder.FeedbackListenerHolder(feedbackElement, feedbackUIAdapter, eventListener) {

        /**
         * A null option is logged and ignored. Otherwise the selection is recorded on the element
         * and turned into a "feedback" UserEvent in the element's scope.
         */
        override fun onFeedback(feedback: FeedbackOption?) {

            if (feedback == null) {
                Log.e("feedback", "onFeedback: feedbackOption is null")
                return
            }

            feedbackElement.selectedType = feedback.value

            Log.d("feedback", "onFeedback: passing feedback of type ${feedback.value} for ${feedbackElement.statementResponse.articleId}}")

            val event = UserEvent(
                "feedback",
                InstantFeedbackController.feedbackSelectionEventOption(
                    feedback,
                    feedbackElement.statementResponse
                ), feedbackElement.scope
            )

            val meta = feedbackElement.statementResponse.feedbackMeta

            // When feedback meta exists and no feedback is pending, the statement is first re-sent
            // as a "message" event with a fresh timestamp. The "user_action" event is sent from
            // that message's callback, so it follows the message. Otherwise, including when meta
            // is null, "user_action" is sent directly.
            if (meta != null && !meta.pendingFeedback) { // no pending feedback
                controller?.run {

                    val message: ChatStatement = feedbackElement.run {
                        statementResponse.timestamp = SystemUtil.generateTimestamp()
                        statementResponse
                    }

                    handleEvent("message",
                        MessageEvent(message) {
                            // The `!!` asserts the controller is still set when the message
                            // callback runs.
                            controller!!.handleEvent("user_action", event)
                        })
                }

            } else {
                controller?.let {
                    it.handleEvent("user_action", event)
                }
            }
        }
    }

    private class ChannelHandler(
        private val articleModel: ArticleViewModel,
        private val incomingStatement: IncomingStatement
    ) : ChannelListener {

        /**
         * Each selected channel becomes an "option_selection" event tied to the statement the
         * channels came from.
         */
        override fun onChannelSelected(channel: NRChannel) {
            articleModel.onEventCall(
                IncomingElementEvent(
                    incomingStatement,
                    "option_selection",
                    channel
                )
            )
        }
    }

    override fun onStop() {
        // The view model is notified only when the fragment is actually being removed, not when it
        // is merely stopped. The tag must be a non-null String or the cast throws.
        if (isRemoving) {
            articleViewModel.onDismissed(tag as String)
        }
        super.onStop()
    }

    companion object {
        @JvmStatic
        fun create(): ArticleFragment {
            return ArticleFragment()
        }
    }
}
