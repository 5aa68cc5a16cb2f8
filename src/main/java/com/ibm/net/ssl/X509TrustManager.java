package com.ibm.net.ssl;

import java.security.cert.X509Certificate;

/**
 * A trust manager of the older form, answering true or false.
 */
public interface X509TrustManager {

    /**
     * Gives only true or false, with no reason for a refusal.
     */
    boolean isClientTrusted(X509Certificate[] chain);

    boolean isServerTrusted(X509Certificate[] chain);

    X509Certificate[] getAcceptedIssuers();
}
