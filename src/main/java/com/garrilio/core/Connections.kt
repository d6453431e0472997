/*
 * Extends OkHttpClient.Builder so that, only on devices below API 21, it uses a TLSSocketFactory
 * with its trust manager and allows cleartext, TLS 1.2 modern and compatible TLS connection specs.
 */
package com.garrilio.core

import android.os.Build
import com.welrolix.sdkcore.utils.network.TLSSocketFactory
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion

internal fun OkHttpClient.Builder.enableTLS(){
    if (Build.VERSION.SDK_INT < 21) {
        val sslSocketFactory = TLSSocketFactory()
        this.sslSocketFactory(sslSocketFactory, sslSocketFactory.trustManager)
        val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(TlsVersion.TLS_1_2)
            .build()
        this.connectionSpecs(listOf(ConnectionSpec.CLEARTEXT, cs, ConnectionSpec.COMPATIBLE_TLS))
    }
}
