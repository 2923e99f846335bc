package com.evroria.android.util;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A socket factory with the trust manager behind it, as OkHttp takes them.
 */
public class SSLWrapper {
    public final SSLSocketFactory sslSocketFactory;
    public final X509TrustManager trustManager;

    public SSLWrapper(SSLSocketFactory sslSocketFactory, X509TrustManager trustManager) {
        this.sslSocketFactory = sslSocketFactory;
        this.trustManager = trustManager;
    }
}
