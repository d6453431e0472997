/*
 * Adds an optional chat statement and a value of any type to a quick option.
 */
package com.welrolix.nanoengine.model.conversation.statement

import com.welrolix.sdkcore.model.ChatStatement

class StatementOption @JvmOverloads constructor(text: String,
                      type: String,
                      kind: String,
                      var statement: ChatStatement? = null,
                      var value: Any? = null): QuickOption(text, type, kind)
