/*
 * Holds an article's metadata, with visibility kept as a bit mask tested through ArticleVisibility
 * and an escalation level taken from ChatEscalationAction. The attachment url list is marked
 * transient, so serializers that skip transient fields leave it out.
 */
package com.welrolix.nanoengine.model.conversation.statement

/**
 * Article metadata: visibility flags, chat escalation action, transformed title and attachment urls.
 */
data class ArticleMeta(val visibility: Int = 0,
                       val chatEscalationAction: Int = 0,
                       val transformedTitle: String = "",
                       @Transient val attachmentUrls: ArrayList<String>? = null) {

    fun hasVisibility(visibilityType: Int) = ArticleVisibility.hasVisibility(visibility, visibilityType)

    object ArticleVisibility {

        const val online = 0b00000001
        const val search = 0b00000010
        const val supportCenter = 0b00000100
        const val faq = 0b00001000
        const val directLink = 0b00010000
        const val linkToArticle = 0b00100000
        const val agentInterfaces = 0b01000000
        const val conversational: Int = 0b10000000
        const val supportCenterRobotsTxt: Int = 0b00000001_00000000
        const val supportCenterSitemapXml: Int = 0b00000010_00000000
        // The default sets the eight low bits, online through conversational, but not the two
        // support-center file bits.
        const val defaultValue: Int = 0b11111111
        const val all = defaultValue

        // True only when every bit of visibilityType is set in value: with value 0b101 and type
        // 0b100 the and gives 0b100, a match; with type 0b110 it also gives 0b100, so no match.
        @JvmStatic
        fun hasVisibility(value: Int, visibilityType: Int) = value and visibilityType == visibilityType
    }

    object ChatEscalationAction {
        const val lowValueHideChat = 0
        const val normalValue = 1
        const val highValue = 2
        const val highValueShowInvitation = 3
        const val highValuePushChat = 4
    }

}
