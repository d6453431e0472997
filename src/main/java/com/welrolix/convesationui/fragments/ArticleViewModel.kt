/*
 * Holds state shared between an article screen and its host. Events and post requests are pushed
 * into observable holders through the call methods, and a dismissal value goes to the observer
 * each lifecycle owner registers. Feedback data, the article response, the bot account and a
 * feedback-view factory are kept as plain mutable fields.
 */
package com.welrolix.convesationui.fragments

import android.content.Context
import android.util.Pair

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.welrolix.convesationui.structure.SingleLiveData
import com.welrolix.convesationui.structure.elements.FeedbackElement
import com.welrolix.convesationui.structure.feedback.FeedbackUIAdapter
import com.welrolix.convesationui.structure.providers.ArticleUIProvider
import com.welrolix.nanoengine.FeedbackConfiguration
import com.welrolix.nanoengine.bot.BotAccount
import com.welrolix.nanoengine.model.conversation.statement.StatementRequest
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse
import com.welrolix.sdkcore.utils.Event
import com.welrolix.sdkcore.utils.network.OnDataResponse

internal class ArticleViewModel : ViewModel() {

   /**
    * Must be assigned before its first read, because lateinit throws if it is read while unset.
    */
   lateinit var articleUIProvider: ArticleUIProvider
   val onEvent = SingleLiveData<Event>()
   val onPostRequest = SingleLiveData<Pair<StatementRequest, OnDataResponse<*>>>()

   private val dismissed = SingleLiveData<String>()

   fun onEventCall(eventCall: Event){onEvent.value = eventCall}

   /**
    * Pairs the request with its callback so that observers receive both as a single value.
    */
   fun onPostRequestCall(request: StatementRequest, callback: OnDataResponse<*>) {
      this.onPostRequest.value = Pair(request, callback)
   }

   /**
    * Removes every observer the owner already registered before adding the new one, so repeated
    * calls do not stack observers. Passing null only clears them.
    */
   fun observeDismissal(owner: LifecycleOwner, observer: Observer<String>?) {
      dismissed.removeObservers(owner)
      observer?.let {
         dismissed.observe(owner, observer)
      }
   }

   fun onDismissed(dismissed: String?) {
      this.dismissed.value = dismissed
   }

   var feedbackElement: FeedbackElement? = null
   var feedbackConfig: FeedbackConfiguration? = null

   fun setFeedbackData(feedbackElement: FeedbackElement?, configurations: FeedbackConfiguration?){
      this.feedbackElement = feedbackElement
      this.feedbackConfig = configurations
   }

   var articleResponse: StatementResponse? = null
   var botAccount: BotAccount? = null

   var generateFeedbackView: ((Context, Int) -> FeedbackUIAdapter?)? = null

   var isArticle = true
}
