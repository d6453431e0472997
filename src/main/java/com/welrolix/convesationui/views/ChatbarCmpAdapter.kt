package com.welrolix.convesationui.views

import android.graphics.drawable.Drawable
import android.view.View
import com.welrolix.convesationui.structure.CmpEvent
import com.welrolix.sdkcore.utils.DispatchContinuation
import com.welrolix.sdkcore.utils.Notifiable

/**
 * Interface for custom implementation of chatbar's chat-header, bottom sheet, agent's card, and user satisfaction card
 */
interface ChatbarCmpAdapter : PortableCmpAdapter<ChatbarData> {

    /**
     * configAgentCmp function
     *
     * Overrides to custom configuration of the agent component
     *
     * @param config - the component configuration
     */

    fun configAgentCmp(config: ChatbarCmpConfig){}

    /**
     * configEndCmp function
     *
     * Overrides to custom configuration of the end component
     *
     * @param config - the component configuration
     */


    fun configEndCmp(config: ChatbarCmpConfig){}

    /**
     * Overrides to custom user-transcript-image drawable
     */

    var userTranscriptImage: Drawable?
        get() = null
        set(value) {}

    /**
     * The component elevation. By default nothing is set and null is returned.
     */
    var cmpElevation: Float?
        get() = null
        set(value) {
        }

    /**
     * Implementation that uses all the default members
     */
    open class Defaults : ChatbarCmpAdapter
}
