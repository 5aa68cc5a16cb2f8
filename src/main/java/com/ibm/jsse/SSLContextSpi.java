package com.ibm.jsse;

import javax.net.ssl.SSLEngine;

/**
 * Base of the provider's contexts: this code has sockets only, no SSLEngine.
 */
public abstract class SSLContextSpi extends javax.net.ssl.SSLContextSpi {

    /**
     * Both engine factories throw, so SSLContext.createSSLEngine fails for this provider's
     * contexts.
     */
    protected SSLEngine engineCreateSSLEngine() {
        throw new UnsupportedOperationException();
    }

    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        throw new UnsupportedOperationException();
    }
}
