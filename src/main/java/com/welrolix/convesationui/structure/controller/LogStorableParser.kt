/*
 * Renders stored elements as one Spanned text, each shown with its toString and text, wrapped in
 * prefix and postfix.
 */
package com.welrolix.convesationui.structure.controller

import android.text.SpannableString
import android.text.Spanned
import com.welrolix.convesationui.structure.elements.StorableChatElement

class LogStorableParser(var prefix: String = "", var postfix: String = ""): StorableElementParser<Spanned> {

    override fun parse(elements: List<StorableChatElement>): Spanned {

        val spannables = elements.map { e-> SpannableString("$e : ${e.text}\n")}
        // Each entry ends in \n and the join adds another, so entries are separated by a blank
        // line.
        val content = "$prefix${spannables.joinToString("\n")}${postfix}"

        return SpannableString(content)
    }
}
