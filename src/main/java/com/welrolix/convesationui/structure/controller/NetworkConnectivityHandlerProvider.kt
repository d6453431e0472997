/*
 * Function object that returns a new NetworkConnectivityHandler each time it is invoked.
 */
package com.welrolix.convesationui.structure.controller

import com.welrolix.convesationui.structure.NetworkConnectivityHandler

private object NetworkConnectivityHandlerProvider : () -> NetworkConnectivityHandler {

    override fun invoke(): NetworkConnectivityHandler = NetworkConnectivityHandler()

}
