package com.welrolix.convesationui.structure.handlers

import android.util.Log
import com.garrilio.core.StateEvent
import com.garrilio.core.Uploader
import com.welrolix.nanoengine.model.configuration.ConfigurationProvider
import com.welrolix.sdkcore.model.EventTrackerHandler
import com.welrolix.sdkcore.utils.Event
import com.welrolix.sdkcore.utils.EventListener
import com.welrolix.sdkcore.utils.runMain
import com.welrolix.sdkcore.utils.weakRef
import java.lang.ref.WeakReference

/**
 * The [BaseChatHandler] class is an abstract base implementation of the [ChatHandler] interface.
 * It provides the core functionality for managing chat sessions, handling events
 * and tracking the paused state of the chat.
 *
 * This class is designed to be extended by other chat handlers that may have specific
 * chat behaviors or external integrations.
 */
abstract class BaseChatHandler : ChatHandler {

    companion object { const val TAG_BaseChatHandler = "BaseChatHandler" }

    internal open var eventTracker: EventTrackerHandler? = null
    protected var chatStarted: Boolean = false
    private var wEventListener: WeakReference<EventListener>? = null

    protected var paused: Boolean = false
    open val configurationProvider: ConfigurationProvider?  = null
    internal open var uploader: Uploader? = null

    val listener: EventListener? get() = wEventListener?.get()

    /**
     * Sets the event listener for this handler.
     * The listener is stored as a weak reference to avoid memory leaks.
     *
     * @param value The event listener to be set.
     */
    protected fun listener(value: EventListener?) {
        // A null value removes the reference entirely, which also makes getListener return null.
        wEventListener = value?.weakRef()
    }

    /**
     * The chat is active when it was started and is not paused.
     */
    override val isActive: Boolean
        get() = chatStarted && !paused

    /**
     * Passes an event to the registered listener.
     *
     * @param event The event to be passed to the listener.
     */
    protected fun passEvent(event: Event) {
        // When no listener is set, or it has been collected, the event is dropped without any
        // error.
        listener?.run {
            // Dispatch goes through runMain and is keyed by the event's own type.
            runMain { this.handleEvent(event.type, event) }
        }
    }

    /**
     * Passes a state event to the registered listener.
     * A state event is a type of event that signifies a state change.
     *
     * @param event The state event to be passed to the listener.
     */
    protected open fun passStateEvent(event: StateEvent) {
        passEvent(event)
    }

    /**
     * Passes a state topic event with optional data to the listener.
     *
     * @param state The state topic to be sent as an event.
     * @param data Optional data associated with the state event.
     */
    protected open fun passStateEvent(state: String, data: Any? = null) {
        // The scope is read from scope when the event is built, not when the handler was
        // created.
        passEvent(StateEvent(state, scope, data))
    }

    /**
     * Sets the event listener for the chat handler.
     *
     * @param value The listener to handle events.
     */
    override fun setListener(value: EventListener?) {
        listener(value)
    }

    /**
     * Cleans up resources and clears the weak reference to the event listener.
     */
    override fun destruct() {
        Log.d(TAG_BaseChatHandler, ":destruct")
        // This clears the reference but leaves wEventListener non-null. get() then returns null,
        // so later events are dropped until setListener is called again.
        wEventListener?.clear()
    }

    override fun onPause() {
        Log.d(TAG_BaseChatHandler, "${this::class.java.name} :onPause")
        // Pausing clears isActive but leaves chatStarted alone, so onResume makes the chat active
        // again only if it had been started.
        paused = true
    }

    override fun onResume() {
        Log.d(TAG_BaseChatHandler, "${this::class.java.name} :onResume")
        paused = false
    }

    /**
     * Every feature reports disabled unless a subclass overrides this.
     */
    override fun isEnabled(featureName: String): Boolean = false

}
