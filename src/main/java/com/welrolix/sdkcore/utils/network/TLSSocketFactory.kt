/*
 * Wraps the platform's default TLS socket factory and restricts every SSLSocket it hands out to
 * TLSv1.2 and TLSv1.1. The trust manager is resolved lazily and then used to initialise the TLS
 * context behind socketFactory, so the first construction both loads the default trust store and
 * builds the context. Each createSocket overload creates its socket through that inner factory and
 * then passes it through withTLSSupport. A shared instance lives in the companion object.
 */
package com.welrolix.sdkcore.utils.network

import android.util.Log
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class TLSSocketFactory : SSLSocketFactory() {
    val trustManager: X509TrustManager by lazy {
        // Passing a null KeyStore makes the factory load the system's default trust store.
        val trustManagerFactory: TrustManagerFactory = TrustManagerFactory
            .getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
        val trustManagers: Array<TrustManager> = trustManagerFactory.trustManagers
        // first X509 manager of the default factory, or the fallback manager if none exists
        (trustManagers.firstOrNull { it is X509TrustManager } ?: trustNoneManager) as X509TrustManager
    }

    /**
     * Declared after trustManager, so the lazy block runs here during construction; a null key
     * manager and SecureRandom select the context's defaults.
     */
    var socketFactory: SSLSocketFactory = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf<TrustManager>(trustManager), null)
    }.socketFactory


    override fun getDefaultCipherSuites(): Array<String> {
        return socketFactory.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return socketFactory.supportedCipherSuites
    }

    /**
     * Non-SSL sockets are returned untouched; SSL sockets are changed in place and the same object
     * is returned.
     */
    private fun withTLSSupport(socket: Socket): Socket = socket.also {
        (it as? SSLSocket)?.run {
            // setEnabledProtocols throws IllegalArgumentException if any listed protocol is not in
            // supportedProtocols.
            enabledProtocols = arrayOf("TLSv1.2", "TLSv1.1")
            Log.d("TLSSocketFactory", "supported protocols = ${
                supportedProtocols.joinToString { it }
            }, enabled protocols: ${
                enabledProtocols.joinToString { it }
            }")
        }
    }

    override fun createSocket(): Socket {
        return withTLSSupport(socketFactory.createSocket())
    }

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        return withTLSSupport(socketFactory.createSocket(s, host, port, autoClose))
    }

    override fun createSocket(host: String, port: Int): Socket {
        return withTLSSupport(socketFactory.createSocket(host, port))
    }

    override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int): Socket {
        return withTLSSupport(socketFactory.createSocket(host, port, localHost, localPort))
    }

    override fun createSocket(host: InetAddress, port: Int): Socket {
        return withTLSSupport(socketFactory.createSocket(host, port))
    }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        return withTLSSupport(socketFactory.createSocket(address, port, localAddress, localPort))
    }

    companion object {
        val instance = TLSSocketFactory()
    }
}
