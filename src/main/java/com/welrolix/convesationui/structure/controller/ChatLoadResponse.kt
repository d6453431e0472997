/*
 * Pairs a loaded chat Fragment with an optional NRError through DataStructure.
 */
package com.welrolix.convesationui.structure.controller

import androidx.fragment.app.Fragment
import com.welrolix.sdkcore.utils.DataStructure
import com.welrolix.sdkcore.utils.NRError

class ChatLoadResponse(fragment: Fragment, error: NRError? = null) : DataStructure<Fragment>(fragment, error) {
    /**
     * Reads the base data with !!, so it throws NullPointerException if data is null.
     */
    val fragment: Fragment
        get() = data!!

}
