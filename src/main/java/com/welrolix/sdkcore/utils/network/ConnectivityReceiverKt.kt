/*
 * True only when a context is given and its active network is fully connected; a null context,
 * missing service or no active network yields false.
 */
@file:JvmName("ConnectivityReceiverKt")

package com.welrolix.sdkcore.utils.network

import android.content.Context
import android.net.ConnectivityManager

internal fun hasNetworkConnection(context: Context?): Boolean {

    return (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.run {
        val networkInfo = activeNetworkInfo

        networkInfo != null && networkInfo.isConnected
    }?: false
}
