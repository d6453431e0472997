/*
 * Declares what a chat input view exposes as a ChatComponent over ChatInputData. This covers its
 * visible area and feature flags, its UI config, its send component factory, a hook for requesting
 * permissions, its listeners and its send callbacks.
 */
package com.welrolix.convesationui.views.autocomplete

import android.content.Context
import android.graphics.Rect

import com.welrolix.convesationui.structure.components.ChatComponent
import com.welrolix.convesationui.structure.providers.SendCmpUIProvider
import com.welrolix.nanoengine.model.conversation.statement.UserInput

interface ChatInputViewProvider: ChatComponent<ChatInputData> {

      /**
       * The default getter returns null, so an implementer must override it to expose a context.
       */
      val vContext: Context?
               get() = null

      var visibleRect: Rect

      var isUploadEnabled: Boolean

      var isSpeechEnabled: Boolean

      /**
       * This flag is read-only, unlike isSpeechEnabled, so implementers decide its value
       * themselves.
       */
      val isSpeechNotificationsEnabled: Boolean

      var uiConfig: AutocompleteViewUIConfig

      var sendCmpFactory: SendCmpUIProvider.SendCmpUIProviderFactory?

      var requestPermissions: ((String, (Boolean) -> Unit) -> Unit)

      var listener: AutocompleteListener?

      var inputListener: InputViewListener?

      @Deprecated("This method is deprecated.",
                  replaceWith = ReplaceWith("ChatInputViewProvider.onSend: ((text: CharSequence) -> Unit)?"),
                  level = DeprecationLevel.WARNING)
      var onSendInput: ((UserInput) -> Unit)?

      var onSend: ((CharSequence) -> Unit)?
}
