/*
 * A chat element of type DatestampElement for a timestamp, with content that defaults to empty;
 * isRemovable always returns false for it.
 */
package com.welrolix.convesationui.structure.elements

internal class DatestampHeader(timestamp: Long, content: String = "") :
        ChatElement(DatestampElement, content, timestamp) {

        override fun isRemovable(): Boolean {
                return false
        }
}
