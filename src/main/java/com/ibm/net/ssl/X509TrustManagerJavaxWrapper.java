/*
 * Turns the older manager's true or false answers into the exception form, throwing a
 * CertificateException with no message on false. authType is not passed on, because the older
 * methods take only the chain.
 */
package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * An older trust manager seen as a javax.net.ssl one.
 */
public final class X509TrustManagerJavaxWrapper implements javax.net.ssl.X509TrustManager {

    private final X509TrustManager manager;

    public X509TrustManagerJavaxWrapper(X509TrustManager manager) {
        this.manager = manager;
    }

    /**
     * Gives back the wrapped older manager.
     */
    public Object unWrap() {
        return manager;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!manager.isClientTrusted(chain)) throw new CertificateException();
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!manager.isServerTrusted(chain)) throw new CertificateException();
    }

    public X509Certificate[] getAcceptedIssuers() {
        return manager.getAcceptedIssuers();
    }
}
