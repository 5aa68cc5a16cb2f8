/*
 * Accepts TCP connections and returns each one wrapped in a JsseSocket that carries this server's
 * SSLConfig, client-mode flag and session-creation flag. Cipher-suite, protocol and client-auth
 * settings are read from and written to the SSLConfig object itself, and accepted sockets hold the
 * same object, so later changes here reach them as well. The client-mode and session-creation
 * flags live in this object and are copied into each socket only at accept time. Sockets accepted
 * earlier therefore keep the values they had when they were accepted.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

public final class JsseServerSocket extends SSLServerSocket {

    /**
     * Shared by reference with every JsseSocket this server accepts; each constructor stores the
     * given object as is.
     */
    private SSLConfig config;
    /**
     * Defaults to false, so accepted sockets take the server role unless setUseClientMode(true) is
     * called before accept.
     */
    private boolean useClientMode;
    private boolean enableSessionCreation = true;

    JsseServerSocket(int port, int backlog, SSLConfig config)
        throws IOException
    {
        super(port, backlog);
        this.config = config;
    }

    JsseServerSocket(int port, int backlog, InetAddress localAddr,
            SSLConfig config) throws IOException
    {
        super(port, backlog, localAddr);
        this.config = config;
    }

    /**
     * Uses SSLServerSocket's no-argument constructor, which leaves the socket unbound; it must be
     * bound before accept can succeed.
     */
    JsseServerSocket(SSLConfig config) throws IOException
    {
        this.config = config;
    }

    /**
     * Just call super class, then wrap the Socket with a JsseSocket
     */
    public Socket accept() throws IOException {
        // Blocks in ServerSocket.accept, then reads both flags, so each socket gets the values
        // current at its own accept. No handshake runs here: the JsseSocket builds its engine only
        // when initEngine runs, for example from startHandshake or getSession.
        return new JsseSocket(super.accept(), config, useClientMode,
            enableSessionCreation);
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#getEnabledCipherSuites
     */
    public String[] getEnabledCipherSuites()
    {
        return config.getEnabledSuites();
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#setEnabledCipherSuites
     */
    public void setEnabledCipherSuites(String[] cipherSuites)
        throws IllegalArgumentException
    {
        if (cipherSuites == null) {
            // Only null is rejected here; an empty array is passed on to the config unchecked.
            throw new IllegalArgumentException(decode(""));
        }
        config.setEnabledSuites(cipherSuites);
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#getSupportedCipherSuites
     */
    public String[] getSupportedCipherSuites() {
        return config.getSupportedCipherSuites();
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#getSupportedProtocols
     */
    public String[] getSupportedProtocols()
    {
        return config.getSupportedProtocols();
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#getEnabledProtocols
     */
    public String[] getEnabledProtocols()
    {
        return config.getSupportedProtocols();
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#setEnabledProtocols
     */
    public void setEnabledProtocols(String[] protocols)
        throws IllegalArgumentException
    {
        if (protocols == null) {
            // Same null check as for cipher suites; any non-null array goes to the config as
            // given.
            throw new IllegalArgumentException(decode(""));
        }
        config.setEnabledProtocols(protocols);
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#setNeedClientAuth
     */
    public void setNeedClientAuth(boolean b) {
        config.setNeedClientAuth(b);
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#getNeedClientAuth
     */
    public boolean getNeedClientAuth()
    {
        return config.isNeedClientAuth();
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#setWantClientAuth
     */
    public void setWantClientAuth(boolean b) {
        config.setWantClientAuth(b);
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#getWantClientAuth
     */
    public boolean getWantClientAuth() {
        return config.isWantClientAuth();
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#setUseClientMode
     */
    public void setUseClientMode(boolean useClientMode) {
        // Affects only sockets accepted after this call, because accept copies the value when it
        // wraps each socket.
        this.useClientMode = useClientMode;
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#getUseClientMode
     */
    public boolean getUseClientMode() {
        return useClientMode;
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#setEnableSessionCreation
     */
    public void setEnableSessionCreation(boolean b) {
        // Like the client-mode flag, this is copied at accept time and does not reach sockets
        // already accepted.
        enableSessionCreation = b;
    }

    /**
     * @see javax.net.ssl.SSLServerSocket#getEnableSessionCreation
     */
    public boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

    //
    // Strings are stored masked: each char is XOR-ed with a five-value
    // key chosen by its position.
    //
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        int length = cs.length;
        int i = 0;
        if (length == 0) return s;
        do {
            int mask;
            // The mask cycles with period five over character positions; for example, position 7
            // uses case 7 % 5 = 2.
            switch (i % 5) {
                case 0:
                    mask = 62;
                    break;
                case 1:
                    mask = 10;
                    break;
                case 2:
                    mask = 32;
                    break;
                case 3:
                    mask = 101;
                    break;
                default:
                    mask = 33;
                    break;
            }
            // XOR with the same mask is its own inverse, so running a string through twice gives
            // back the input.
            cs[i] = (char) (cs[i] ^ mask);
            i++;
        } while (i < length);
        return new String(cs);
    }

}
