/*
 * Wraps the user's entered text; the two-argument constructor discards inputSource.
 */
package com.welrolix.nanoengine.model.conversation.statement

class UserInput(val text: String) {

    @Deprecated("We're no longer using InputSource on events raised from input field")
    constructor(text: String, inputSource: String) : this(text)

}
