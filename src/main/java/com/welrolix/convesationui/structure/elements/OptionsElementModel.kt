package com.welrolix.convesationui.structure.elements

import com.welrolix.nanoengine.model.conversation.statement.QuickOption

/***
 *
 * interface defines an element that holds an ordered set of options
 * */
interface OptionsElementModel : ElementModel {

    /**
     * Null by default. Implementors that hold options override this and keep their order.
     */
    val elemOptions: List<QuickOption>?
        get() = null
}
