package com.zalroria.newtodos

import android.content.Context
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

object NetworkSecurity {
    @Volatile
    private var shared: OkHttpClient? = null

    /** One client for all network code; it trusts the platform's authorities and ISRG Root X1. */
    fun client(context: Context): OkHttpClient = shared ?: synchronized(this) {
        shared ?: build(context.applicationContext).also { shared = it }
    }

    private fun build(context: Context): OkHttpClient {
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        platformTrustManager(null).acceptedIssuers.forEachIndexed { index, certificate ->
            keyStore.setCertificateEntry("platform-$index", certificate)
        }
        context.resources.openRawResource(R.raw.isrg_root_x1).use {
            keyStore.setCertificateEntry("isrg_root_x1", CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate)
        }
        val trustManager = platformTrustManager(keyStore)
        val sslContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }
        return OkHttpClient.Builder().sslSocketFactory(sslContext.socketFactory, trustManager).build()
    }

    private fun platformTrustManager(keyStore: KeyStore?): X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()
}
