/*
 * Shows quick options as RecyclerView rows, building each row's view through the provider's
 * override factory and wiring every holder to one shared selection listener. When a row reports a
 * selection, the adapter redraws all rows, sends a "user_action" event carrying the current chat
 * statement and the chosen option, then forwards the selection to registered listeners. setItems
 * and clear swap the option list and statement, then redraw.
 */
package com.welrolix.convesationui.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garrilio.core.IncomingElementEvent
import com.welrolix.convesationui.structure.providers.QuickOptionUIProvider
import com.welrolix.convesationui.views.OptionActionListener
import com.welrolix.nanoengine.model.conversation.statement.QuickOption
import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.utils.EventListener
import com.welrolix.sdkcore.utils.weakRef
import java.lang.ref.WeakReference

const val TAG_QuickOptionsAdapter = "QuickOptionsAdapter"

/**
 * [RecyclerView.Adapter] responsible for rendering the Quick option items
 */
class QuickOptionsAdapter(
    private var quickOptions: List<QuickOption>?,
    protected var chatStatement: ChatStatement,
    private val quickOptionUIProvider: QuickOptionUIProvider,
    private val eventListener: EventListener
) : RecyclerView.Adapter<OptionItemViewHolder>() {

    /**
     * Held as weak references so registering does not keep a listener alive; stays null until the
     * first registration.
     */
    private var actionListeners: ArrayList<WeakReference<OptionActionListener>>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        val factory = with(quickOptionUIProvider.overrideFactory) {

            val view = create(parent.context, parent)

            return@with OptionItemViewHolder(
                view,
                info().innerActiveViewId,
                viewType,
                ::generateDefaultChannelImage
            )
        }

        // Every holder gets the same optionActionListener, so selections from any row take one
        // path.
        return factory.apply { listener(optionActionListener) }
    }

    fun addOptionSelectedListener(listener: OptionActionListener) {
        if (actionListeners == null) {
            actionListeners = ArrayList()
        }

        actionListeners?.add(listener.weakRef())
    }

    /**
     * Initialized during construction, before RecyclerView can call onCreateViewHolder, so holders
     * never receive a null listener.
     */
    private val optionActionListener = object : OptionActionListener {
        override fun onSelected(option: QuickOption, position: Int) {

            notifyDataSetChanged()

            eventListener.handleEvent(
                "user_action",
                IncomingElementEvent(chatStatement, "quick_option_selection", option))

            // Listeners whose references were cleared are skipped but stay in the list.
            actionListeners?.forEach { listener ->
                listener.get()?.onSelected(option, position)
            }
        }
    }

    override fun onBindViewHolder(holder: OptionItemViewHolder, position: Int) {
        quickOptions?.apply {
            // An out-of-range position is only logged, yet the margin below is still applied.
            if (position >= 0 && position < size)
                holder.bind(get(position), getItemViewType(position))
            else
                Log.e(TAG_QuickOptionsAdapter, "onBindViewHolder: position is outOfRange ($position/$size)")

            val params = holder.itemView.layoutParams as? ViewGroup.MarginLayoutParams
            if (params != null) {

                // Only margin layout params are adjusted; for options [A, B, C], A gets
                // startMargin while B and C get optionsMargin.
                params.leftMargin = if (position == 0)
                    quickOptionUIProvider.startMargin
                else
                    quickOptionUIProvider.optionsMargin
            }
        } ?: kotlin.run {
            Log.e(TAG_QuickOptionsAdapter, "onBindViewHolder: quickOptions list is null")
        }
    }


    override fun getItemCount(): Int {

        // Both a null list and an empty list report zero rows.
        return if (quickOptions.isNullOrEmpty()) 0 else {
            quickOptions?.size ?: 0
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Uses the option's channel type when the option and its nRchannel are both non-null,
        // otherwise falls back to 0.
        quickOptions?.let { optionsList ->
            optionsList[position]?.let { option ->

                option.nRchannel?.let { channel ->
                    return channel.getChannelType()
                }
            }
        }

        return 0
    }


    fun setItems(
        quickOptions: List<QuickOption>?,
        chatStatement: ChatStatement? = null
    ) {
        // A null argument becomes an empty list, so after this call quickOptions is never null.
        this.quickOptions = quickOptions ?: ArrayList()
        // The statement changes only when one is passed; the default keeps the current statement.
        chatStatement?.also { this.chatStatement = it }
        notifyDataSetChanged()
    }

    fun clear() {
        quickOptions = arrayListOf()
        // A new empty statement replaces the old one, so later selection events carry it.
        chatStatement = ChatStatement()
        notifyDataSetChanged()
    }
}
