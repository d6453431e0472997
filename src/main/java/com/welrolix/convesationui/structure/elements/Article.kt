/*
 * Holds an article's id, title and content, built either from a statement response or from
 * nullable values that fall back to 0 and empty strings.
 */
package com.welrolix.convesationui.structure.elements

import com.welrolix.nanoengine.model.conversation.statement.StatementResponse

class Article(var articleId: Long = 0, var title :String = "" , var content : String = ""){

    constructor(statement : StatementResponse) :
            this(statement.articleId, statement.articleMeta?.transformedTitle,statement.text)

    constructor(articleId : Long?, title: String?, content: String?) :
            this(articleId ?: 0, title ?: "", content ?: "")
}
