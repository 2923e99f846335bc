/*
 * Builds the TLS setup once and hands it both to the OkHttp side, as an SSLWrapper, and to the
 * loopj client, as an Apache-style socket factory made from the same wrapper. Both values are
 * cached in static fields behind synchronized accessors, so concurrent first calls build each only
 * once.
 */
package com.evroria.android.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS for the app's HTTP clients: one context trusting the platform's certificate store.
 */
public final class SSLHelper {
    private static SSLWrapper sslWrapper;
    private static cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory apacheSslSocketFactory;

    private SSLHelper() {
    }

    /**
     * Null when the platform offers no TLS context or X.509 trust manager.
     */
    public static synchronized SSLWrapper sslWrapper() {
        if (sslWrapper == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default certificate store.
                factory.init((KeyStore) null);
                // The first X509TrustManager found is used, and the break stops the scan once the
                // wrapper exists.
                for (TrustManager trustManager : factory.getTrustManagers()) {
                    if (trustManager instanceof X509TrustManager) {
                        SSLContext context = SSLContext.getInstance("TLS");
                        // No key managers means no client certificate is offered, and a null
                        // SecureRandom lets the platform choose one.
                        context.init(null, new TrustManager[]{trustManager}, null);
                        sslWrapper = new SSLWrapper(context.getSocketFactory(), (X509TrustManager) trustManager);
                        break;
                    }
                }
            } catch (GeneralSecurityException e) {
                // Failure leaves sslWrapper null, so the next call tries again.
                e.printStackTrace();
            }
        }
        return sslWrapper;
    }

    /**
     * The same trust for the loopj client, with host names checked against the certificate.
     */
    public static synchronized cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory apacheSslSocketFactory() {
        if (apacheSslSocketFactory == null) {
            SSLWrapper wrapper = sslWrapper();
            // Without a wrapper the library's default factory is cached instead and is not rebuilt
            // later, even if sslWrapper() would then succeed.
            apacheSslSocketFactory = wrapper == null
                    ? cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory.getSocketFactory()
                    : new cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory(wrapper.sslSocketFactory,
                    cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        }
        return apacheSslSocketFactory;
    }
}
