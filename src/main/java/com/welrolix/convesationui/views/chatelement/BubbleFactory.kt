/*
 * Builds the bubble views for incoming and outgoing chat elements and gives them a fixed default
 * look. The create methods return a new view on each call. The two apply functions change the
 * given BubbleContentUIAdapter in place and return that same instance. Outgoing bubbles sit at the
 * bottom end, with no avatar and with the status bar on. Incoming bubbles sit at the bottom start,
 * with the bot avatar, the timestamp shown and the status view hidden.
 */
package com.welrolix.convesationui.views.chatelement

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import androidx.core.content.ContextCompat
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.providers.IncomingElementUIProvider
import com.welrolix.convesationui.structure.providers.OutgoingElementUIProvider
import com.welrolix.convesationui.views.adapters.BubbleContentUIAdapter
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.nanoengine.model.configuration.TimestampStyle
import com.welrolix.sdkcore.utils.px

object BubbleFactory: IncomingElementUIProvider.IncomingBubbleFactory, OutgoingElementUIProvider.OutgoingFactory {

    /**
     * Incoming and outgoing plain bubbles are built the same way; they differ only in the
     * customization applied afterwards.
     */
    override fun createIncoming(context: Context): BubbleContentView = BubbleContentView(context)

    /**
     * Returns the extended view typed as ExtendedBubbleContentAdapter, so the incoming
     * customization can later clear its text background.
     */
    override fun createExtendedIncoming(context: Context): ExtendedBubbleContentAdapter = ExtendedBubbleContentView(context)

    override fun createOutgoing(context: Context): BubbleContentView = BubbleContentView(context)

    private fun <T : BubbleContentAdapter> T.setDefaultStyle(textColor: Int): T = apply {
        setTextStyle(StyleConfig(16, textColor))
        setTimestampStyle(TimestampStyle("hh:mm aa",
                10, Color.parseColor("#aeaeae") ))
    }

    /**
     * Uses apply so every setter below acts on the passed adapter, and the same object is handed
     * back for chaining.
     */
    internal fun applySDKOutgoingCustomization(adapter: BubbleContentUIAdapter): BubbleContentUIAdapter =  adapter.apply {

        adaptSelectableText = true
        // Text
        setTextStyle(StyleConfig(16, ContextCompat.getColor(adapter.uiContext, R.color.outgoing_text)))
        // Timestamps use a 12-hour pattern with an AM/PM marker, size 10, in a fixed grey; the
        // incoming style uses the same values.
        setTimestampStyle(TimestampStyle("hh:mm aa",
                10, Color.parseColor("#aeaeae") ))
        // Avatar remove
        setAvatar(null)
        // Bubble background
        setBackground(ContextCompat.getDrawable(adapter.uiContext, R.drawable.outgoing_back))
        // Paddings
        setBubblePadding(0, 0, 0, 5.px)
        setTextPadding(10.px, 10.px, 10.px, 10.px)
        // Status view
        setStatusIconConfig(R.style.chat_textview_status_icon_style)
        setStatusMargins(8.px, 0, 0, 0)
        // Full bubble margins
        setMargins(16.px, 0, 16.px, 0)
        // Gravity position in the message root element
        setComponentAlignment(Gravity.BOTTOM or Gravity.END)

        // Status layout styles
        setStatusbarComponentsAlignment(Gravity.END)
        enableStatusbar(true)
        // Links get the same color as the outgoing text, so they stand out only by their link
        // styling and not by color.
        setLinkTextColor(ContextCompat.getColor(adapter.uiContext, R.color.outgoing_text))
    }

    /**
     * Uses uiContext from the adapter itself for its colors and drawables.
     */
    internal fun applySDKIncomingCustomization(adapter: BubbleContentUIAdapter): BubbleContentUIAdapter  = adapter.apply {
            // Text
        adaptSelectableText = true
            setTextStyle(StyleConfig(16, ContextCompat.getColor(uiContext, R.color.incoming_text)))
            setTimestampStyle(TimestampStyle("hh:mm aa",
                    10, Color.parseColor("#aeaeae") ))
            // Avatar
            setAvatar(ContextCompat.getDrawable(uiContext, R.drawable.bot_avatar))
            setAvatarMargins(0, 0, 10.px, 0)
            // Bubble background
            setBackground(ContextCompat.getDrawable(uiContext, R.drawable.incoming_back))

            // Paddings
            setBubblePadding(0, 0, 0, 5.px)
            setMargins(16.px, 0, 16.px, 0)
            // Text paddings
            setTextPadding(10.px, 10.px, 10.px, 10.px)
            // Status icon
            setStatusIconConfig(R.style.chat_textview_status_icon_style)
            // Gravity position in the message root element
            setComponentAlignment(Gravity.BOTTOM or Gravity.START)

            // Incoming bubbles show the timestamp but hide the delivery status view.
            enableTimestampView(true)
            enableStatusView(false)
        // Only the extended adapter type offers a text background, so it is cleared only when the
        // runtime type matches.
        if (adapter is ExtendedBubbleContentAdapter) {
            adapter.setTextBackground(null)
        }
    }
}
