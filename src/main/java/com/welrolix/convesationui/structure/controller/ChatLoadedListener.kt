/*
 * Completion callback typed to deliver a ChatLoadResponse, adding no members of its own.
 */
package com.welrolix.convesationui.structure.controller

import com.welrolix.sdkcore.utils.Completion

interface ChatLoadedListener: Completion<ChatLoadResponse>
