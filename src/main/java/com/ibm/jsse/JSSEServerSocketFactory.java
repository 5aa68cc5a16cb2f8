/*
 * Hands the single SSLConfig it holds to each JsseServerSocket it creates, and answers both
 * cipher-suite queries from that same config.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Creates the provider's server sockets with a configuration.
 */
public class JSSEServerSocketFactory extends SSLServerSocketFactory {

    /**
     * Shared by every socket this factory creates; set once at construction.
     */
    private final SSLConfig config;

    JSSEServerSocketFactory(SSLConfig config) {
        this.config = config;
    }

    /**
     * A factory with the default configuration: the JDK's default key and trust managers.
     */
    public JSSEServerSocketFactory() {
        this(SSLConfig.getInstance());
    }

    public String[] getDefaultCipherSuites() {
        // Reports the config's enabled suites rather than its full supported list.
        return config.getEnabledSuites();
    }

    public String[] getSupportedCipherSuites() {
        return config.getSupportedCipherSuites();
    }

    public ServerSocket createServerSocket() throws IOException {
        return new JsseServerSocket(config);
    }

    public ServerSocket createServerSocket(int port) throws IOException {
        // With no backlog given, 50 is passed on, the same default that java.net.ServerSocket
        // uses.
        return new JsseServerSocket(port, 50, config);
    }

    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return new JsseServerSocket(port, backlog, config);
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
        return new JsseServerSocket(port, backlog, address, config);
    }
}
