package com.welrolix.convesationui.views

/**
 * Both members have empty default bodies, so an implementation that ignores text or drawable
 * resources need not override them.
 */
interface TypingUIAdapter : FloatingTextCmpAdapter<Unit>{

    /**
     *  Sets the component's drawable from a drawable resource, with the given compound drawable padding.
     * */
    @Deprecated("Use the one with the DrawableConfig", replaceWith = ReplaceWith("setDrawable(drawableConfig: DrawableConfig)"))
    fun setDrawable(drawableRes: Int, compoundDrawablePadding: Int) {}

    /**
     * Set a corresponding text to the component according to the provided.
     *
     * @param text corresponding to the component
     *
     * */
    fun setText(text: String) {}

}
