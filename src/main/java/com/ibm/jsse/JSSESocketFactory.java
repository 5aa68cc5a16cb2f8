/*
 * Passes its single SSLConfig to each JsseSocket it creates, whether unconnected, connected to a
 * host or address, bound to a local address and port, or layered over an existing socket. It
 * answers the cipher-suite queries from the same config.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Creates the provider's client sockets with a configuration.
 */
public class JSSESocketFactory extends SSLSocketFactory {

    /**
     * Shared by every socket made here, so all of them use the same configuration.
     */
    private final SSLConfig config;

    JSSESocketFactory(SSLConfig config) {
        this.config = config;
    }

    /**
     * A factory with the default configuration: the JDK's default key and trust managers.
     */
    public JSSESocketFactory() {
        this(SSLConfig.getInstance());
    }

    public String[] getDefaultCipherSuites() {
        // Returns the enabled suites of the config, not the full supported list.
        return config.getEnabledSuites();
    }

    public String[] getSupportedCipherSuites() {
        return config.getSupportedCipherSuites();
    }

    public Socket createSocket() {
        return new JsseSocket(config);
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers over a socket that is already connected; autoClose is handed on and decides
        // whether closing the new socket also closes the underlying one.
        return new JsseSocket(socket, host, port, config, autoClose);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return new JsseSocket(host, port, config);
    }

    public Socket createSocket(InetAddress address, int port) throws IOException {
        return new JsseSocket(address, port, config);
    }

    public Socket createSocket(String host, int port, InetAddress clientAddress, int clientPort)
            throws IOException {
        return new JsseSocket(host, port, clientAddress, clientPort, config);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress clientAddress, int clientPort)
            throws IOException {
        return new JsseSocket(address, port, clientAddress, clientPort, config);
    }
}
