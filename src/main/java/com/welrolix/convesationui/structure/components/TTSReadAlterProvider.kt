/*
 * Lets a caller rewrite a ReadRequest, passing the result to callback.
 */
package com.welrolix.convesationui.structure.components

interface TTSReadAlterProvider {
    fun alter(readRequest: ReadRequest, callback: (ReadRequest) -> Unit)
}
