package com.welrolix.nanoengine

import com.welrolix.sdkcore.utils.toJson

/**
 * The entities a bot answer asked for, as the host provided them; sent as JSON.
 */
class NRConversationMissingEntities(val entities: List<Entity>) {
    override fun toString(): String = entities.toJson()
}
