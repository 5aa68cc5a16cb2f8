/*
 * Turns the exception-based checks of the wrapped manager into true or false answers.
 */
package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A javax.net.ssl trust manager seen as an older one; the key type of the first
 * certificate is the authentication type.
 */
public final class X509TrustManagerComIBMWrapper implements X509TrustManager {

    private final javax.net.ssl.X509TrustManager manager;

    public X509TrustManagerComIBMWrapper(javax.net.ssl.X509TrustManager manager) {
        this.manager = manager;
    }

    public Object unWrap() {
        return manager;
    }

    public boolean isClientTrusted(X509Certificate[] chain) {
        try {
            // The auth type passed on is the algorithm of the first certificate's public key, for
            // example RSA for an RSA key. A null or empty chain fails here with a runtime
            // exception instead of returning false.
            manager.checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    public boolean isServerTrusted(X509Certificate[] chain) {
        try {
            manager.checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return manager.getAcceptedIssuers();
    }
}
