/*
 * Gives incoming elements default values: the bot element type, and null for the article id,
 * persistent options and feedback value unless an implementer overrides them.
 */
package com.welrolix.convesationui.structure.elements

import com.welrolix.nanoengine.model.conversation.statement.QuickOption

/**
 * defines an element that holds statement response data
 *
 */
interface IncomingElementModel : ElementModel {

    @ElementType
    override val elemType: Int
        get() = ElementType.BOT

    val elemArticleId: String?
        get() = null

    val elemPersistentOptions: List<QuickOption>?
        get() = null

    val elemFeedbackValue: String?
        get() = null
}
