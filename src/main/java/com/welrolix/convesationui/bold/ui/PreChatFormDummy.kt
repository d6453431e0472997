/*
 * Fragment that shows the text returned by logFormBrandings on the pre-chat data. Each time it
 * stops, it hands the chat form to the listener as completion. Data and listener are set only
 * through create. The listener is held weakly, so nothing is delivered once it has been collected.
 */
package com.welrolix.convesationui.bold.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.garrilio.bold.boldchat.core.PreChatData
import com.welrolix.convesationui.R
import com.welrolix.sdkcore.utils.weakRef

import java.lang.ref.WeakReference

class PreChatFormDummy: Fragment() {

    private var data: PreChatData? = null
    private var listener: WeakReference<FormListener>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_prechat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val textView = view.findViewById<TextView>(R.id.prechat_text)
        textView?.text = data?.logFormBrandings()

    }

    override fun onStop() {
        super.onStop()

        // Runs on every stop, so onComplete can fire more than once; when chatForm is null,
        // nothing is sent.
        data?.chatForm?.apply {
            listener?.get()?.onComplete(this)
        }
    }

    companion object {
        @JvmStatic
        fun create(data: PreChatData, listener: FormListener): Fragment = PreChatFormDummy().apply {
            this.data = data
            this.listener = listener.weakRef()
            // Keeps this instance, with its data and listener, across configuration changes.
            retainInstance = true
        }
    }
}
