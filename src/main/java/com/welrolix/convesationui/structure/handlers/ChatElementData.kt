/*
 * Pairs a ChatStatement with an integer status, both fixed at construction.
 */
package com.welrolix.convesationui.structure.handlers

import com.welrolix.sdkcore.model.ChatStatement

class ChatElementData(val statement: ChatStatement, val status: Int)
