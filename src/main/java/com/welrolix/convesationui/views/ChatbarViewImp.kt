/*
 * Builds a horizontal chat bar and exposes it as `view`. The bar holds an agent label with an
 * avatar drawable, an image button for the transcript action that starts hidden, and an end-chat
 * area, all in one LinearLayout. configAgentCmp and configEndCmp merge styling into per-component
 * ChatbarCmpConfig objects and apply it to the views. End-chat styling is deferred to a lambda
 * that runs only inside the next updateData. updateData stores or merges the incoming ChatbarData,
 * then refreshes texts, drawables and click actions; enable(false) blanks the texts and clear
 * drops the click listeners.
 */
package com.welrolix.convesationui.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.MarginLayoutParamsCompat
import androidx.core.view.ViewCompat
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.placeDrawable
import com.welrolix.convesationui.structure.setStyleConfig
import com.welrolix.sdkcore.utils.px
import com.welrolix.sdkcore.utils.visibility

internal class ChatbarViewImp(val context: Context) :
    ChatbarComponent.ChatbarViewProvider {
    companion object {
        const val TAG = "Chatbar"
        /**
         * Used as both width and height of the agent drawable, read back through the agent view's
         * tag in updateCmpDrawable.
         */
        private val AvatarSize = 35.px
        private val EndSize = 25.px
    }

    /**
     * Last fallback in updateAgent, used when neither the data nor the agent config supplies a
     * drawable.
     */
    private var avatarPlaceHolder =
        ContextCompat.getDrawable(context, R.drawable.agent)

    private lateinit var chatBarContainer: LinearLayout
    /**
     * Set by the first updateData; later calls merge into it, while the views are refreshed from
     * the incoming data.
     */
    private var cmpData: ChatbarData? = null

    private lateinit var agentCmp: TextView
    private var agentCmpConfig = ChatbarCmpConfig()

    private lateinit var endChatCmp: EndChatView
    private var endChatCmpConfig = ChatbarCmpConfig()

    override var positionInChat: Int = PositionInChat.Floating

    init {
        // Must run at construction because every lateinit view field is assigned in createViews.
        createViews()
    }

    private fun createViews() {

        endChatCmp = EndChatView(context)

        agentCmp = AppCompatTextView(context).apply {
            // Width 0 with weight 0.7 against the container's weightSum of 1 gives the agent 70%
            // of the space left after the wrap-content transcript button; EndChatView takes the
            // other 30%.
            layoutParams =
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.7F).apply {
                    // The 8 is passed as is, unlike setPadding and setMargin below, which convert
                    // with px.
                    MarginLayoutParamsCompat.setMarginEnd(this, 8)
                }
            ellipsize = TextUtils.TruncateAt.END
            isClickable = false
            // the tag holds the size used for the component's drawable bounds
            tag = AvatarSize
        }

        transcriptCmp = AppCompatImageButton(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { MarginLayoutParamsCompat.setMarginEnd(this, 8); gravity = Gravity.START or Gravity.CENTER }

            contentDescription =
                context.getString(R.string.open_email_transcript_form_cd)

            background = ContextCompat.getDrawable(context, android.R.color.transparent)
            // Becomes visible only in updateData, and only when a transcript action and an image
            // are both present.
            visibility = View.GONE
        }

        chatBarContainer = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            weightSum = 1f
            addView(agentCmp)
            addView(transcriptCmp)
            // Children sit left to right in this order: agent, transcript button, end chat.
            addView(endChatCmp)

            isClickable = true
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }

    /**
     * Declared here but assigned inside createViews, which runs from init.
     */
    private lateinit var transcriptCmp: AppCompatImageButton

    override fun configEndCmp(config: ChatbarCmpConfig) {
        // Applies nothing yet: it replaces applyConfig, which EndChatView.update calls, so only
        // the last config passed takes effect, on the next updateData.
        endChatCmp.applyConfig = {
            onConfigChanged(endChatCmp.endView, endChatCmpConfig, config)
        }
    }

    override fun configAgentCmp(config: ChatbarCmpConfig) {
        onConfigChanged(agentCmp, agentCmpConfig, config)
    }

    /**
     * Copies each non-null field of update into the stored cmpConfig and applies it to cmpView, so
     * a later partial update keeps earlier settings.
     */
    private fun onConfigChanged(
        cmpView: TextView, cmpConfig: ChatbarCmpConfig,
        update: ChatbarCmpConfig
    ) {
        update.gravity?.let { gravity ->
            cmpConfig.gravity = gravity
            // Sets both the text gravity inside the view and, when the parent is a LinearLayout,
            // the view's own placement.
            cmpView.gravity = gravity

            (cmpView.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.gravity = gravity
            }
        }

        update.drawableConfig.also { upDrConfig ->
            cmpConfig.drawableConfig.also { drConfig ->

                update.textStyle?.let {
                    cmpConfig.textStyle = it
                    cmpView.setStyleConfig(it)
                }

                upDrConfig.compoundDrawablesPadding?.let {
                    drConfig.compoundDrawablesPadding = it
                    cmpView.compoundDrawablePadding = it
                }

                // The drawable is re-placed only when the drawable or location differs from what
                // is stored. If update has a null drawable while one is stored, they differ, but
                // the null does not overwrite, so the stored drawable is placed again.
                if (
                    upDrConfig.drawable != drConfig.drawable
                    || upDrConfig.drawableLocation != drConfig.drawableLocation
                ) {
                    upDrConfig.drawable?.let { drConfig.drawable = it }
                    upDrConfig.drawableLocation?.let { drConfig.drawableLocation = it }

                    // Nothing is drawn until both a drawable and a location are known; here the
                    // location has no default.
                    drConfig.drawableLocation?.let { location ->
                        drConfig.drawable?.let { drawable ->
                            updateCmpDrawable(cmpView, drawable, location = location)
                        }
                    }
                }
            }
        }
    }

    override var cmpElevation: Float?
        get() = ViewCompat.getElevation(chatBarContainer)
        set(value) {
            // A null elevation is applied as 0.
            ViewCompat.setElevation(chatBarContainer, value ?: 0f)
        }

    override fun updateData(chatBarData: ChatbarData) {

        // The first call keeps this instance; later calls merge it into the stored one.
        cmpData?.also { it.merge(chatBarData) } ?: chatBarData.also { cmpData = chatBarData }

        // Set agent data
        chatBarData.run { updateAgent(agentText, agentDrawable) }

        // Set end chat data
        endChatCmp.update(chatBarData)

        // Configure user transcript option
        chatBarData.onUserTranscript?.let { clickAction ->
            userTranscriptImage?.let {
                // With no image set through userTranscriptImage, the button is hidden and its
                // listener removed. If onUserTranscript is null, the button keeps its previous
                // state.
                transcriptCmp.apply {
                    setImageDrawable(it)
                    visibility = View.VISIBLE
                    setOnClickListener { clickAction() }
                }
            } ?: transcriptCmp.apply {
                visibility = View.GONE
                setOnClickListener(null)
            }
        }
    }

    /**
     * A null text keeps the current text. The avatar is chosen from the argument, then the
     * configured drawable, then the placeholder, and is re-placed on every call at the configured
     * location or 0.
     */
    private fun updateAgent(text: String? = null, avatar: Drawable? = null) {

        text?.let { agentCmp.text = it }
        (avatar ?: agentCmpConfig.drawableConfig.drawable ?: avatarPlaceHolder)?.let { drawable ->
            updateCmpDrawable(
                agentCmp,
                drawable,
                location = agentCmpConfig.drawableConfig.drawableLocation ?: 0
            )
        }
    }

    /**
     * Defaults use the view's tag when it is an Int. For the agent, tag 35.px gives square bounds
     * of 35.px by 35.px whatever the drawable's intrinsic size; a view without an Int tag uses the
     * intrinsic width and height.
     */
    private fun updateCmpDrawable(
        cmpView: TextView, drawable: Drawable,
        drWidth: Int = ((cmpView.tag as? Int)
            ?: drawable.intrinsicWidth), drHeight: Int = (cmpView.tag as? Int)
            ?: drawable.intrinsicHeight, location: Int = 0
    ) {
        drawable.setBounds(0, 0, drWidth, drHeight)
        cmpView.placeDrawable(drawable, location)
    }

    /**
     * Reads and writes the button's image directly, so updateData can show the button only after
     * an image has been set here.
     */
    override var userTranscriptImage: Drawable?
        get() = transcriptCmp.drawable
        set(value) {
            transcriptCmp.setImageDrawable(value)
        }

    override val view: View get() = chatBarContainer

    /**
     * Does something only when the container's layout params are FrameLayout.LayoutParams; with
     * any other params the call has no effect.
     */
    override fun layoutGravity(gravity: Int) {
        (chatBarContainer.layoutParams as? FrameLayout.LayoutParams)?.apply {
            this.gravity = gravity
        }
    }

    override fun enable(enable: Boolean) {
        // Disabling clears the agent text and drawable and the end-chat text. Enabling restores
        // nothing, so content returns only on the next updateData.
        if (!enable) {
            agentCmp.run {
                setCompoundDrawables(null, null, null, null)
                text = ""
            }
            endChatCmp.text = ""
        }

        chatBarContainer.visibility(enable)
    }

    override fun clear() {
        endChatCmp.clear()
        transcriptCmp.setOnClickListener(null)
    }

    /**
     * A 30%-weight frame holding the end-chat text; the frame itself receives the click.
     */
    internal inner class EndChatView(context: Context) : FrameLayout(context) {
        var applyConfig: () -> Unit = {}
        var endView: TextView

        init {
            layoutParams =
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.3F)
                    .apply { gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL }

            endView = AppCompatTextView(context).apply {
                layoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
                    }

                gravity = Gravity.RIGHT
                // Makes end-chat drawables 25.px square in updateCmpDrawable.
                tag = EndSize
            }

            addView(endView)

            isClickable = true
        }

        var text: CharSequence
            get() = endView.text
            set(value) {
                endView.text = value
            }

        fun update(chatBarData: ChatbarData) {
            // A blank or null end text leaves the current text and sets only the content
            // description.
            chatBarData.endChatText?.takeIf { it.isNotBlank() }?.also { cmpText ->
                text = cmpText
            } ?: run {
                endView.contentDescription =
                    context.getString(R.string.end_chat_cd)
            }

            // Runs the styling stored by configEndCmp, so end styling follows each data update.
            applyConfig()

            chatBarData.onEndChat?.also { clickAction ->
                setOnClickListener {
                    // The frame disables itself before running the action, so further taps are
                    // ignored; nothing here enables it again. A null onEndChat keeps any earlier
                    // listener.
                    it.isEnabled = false
                    clickAction()
                }
            }
        }

        fun clear() {
            setOnClickListener(null)
        }
    }

    override fun pause() {
        Log.i(TAG, "activating pause")
    }

    override fun setBackground(background: Drawable?) {
        chatBarContainer.background = background
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // Arguments are converted with px before use, and callers pass unconverted values;
        // setMargin below does the same.
        chatBarContainer.setPadding(left.px, top.px, right.px, bottom.px)
    }

    override fun gravity(gravity: Int) {
        chatBarContainer.gravity = gravity
    }

    override fun setMargin(left: Int, top: Int, right: Int, bottom: Int) {
        (chatBarContainer.layoutParams as? FrameLayout.LayoutParams)?.apply {
            rightMargin = right.px
            bottomMargin = bottom.px
            leftMargin = left.px
            topMargin = top.px
        }
    }
}
