/*
 * An event named actionRequest that carries a lambda to run with an AccountSessionListener as its
 * receiver.
 */
package com.welrolix.convesationui.structure

import com.welrolix.convesationui.structure.handlers.AccountSessionListener
import com.welrolix.sdkcore.utils.Event

internal class AccountListenerEvent(val listenerInvoke: AccountSessionListener.() -> Unit) : Event("actionRequest")
