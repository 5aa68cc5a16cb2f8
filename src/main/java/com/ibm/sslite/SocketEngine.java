/*
 * Base of the engine behind an SslSocket: the constructor builds an SslConnection and runs its
 * first handshake, so construction fails when the handshake fails, and state becomes open only
 * afterwards. It then hands out one shared pair of record-layer streams and the negotiated
 * session.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The engine of an SslSocket: runs the first handshake when it is made and
 * gives the streams of the connection.
 */
abstract class SocketEngine
{
    SslConnection connection;
    // 1 = open, 4 = closed
    int state;
    int mode;
    boolean restricted;
    private InputStream input;
    private OutputStream output;

    SocketEngine(SslSocket socket, boolean keepBase, SslOptions options, boolean client,
                 int port, boolean restricted) throws IOException {
        this.restricted = restricted;
        connection = new SslConnection(this, socket, options, client, port, keepBase);
        connection.handshake(false);
        state = 1;
    }

    void close() throws IOException {
        connection.close();
    }

    /**
     * Made on the first call and returned on every later one, so all callers share one stream.
     */
    synchronized InputStream getInputStream() throws IOException {
        return (input == null) ? (input = new SslInputStream(connection)) : input;
    }

    synchronized OutputStream getOutputStream() throws IOException {
        return (output == null) ? (output = new SslOutputStream(connection)) : output;
    }

    SessionKey getSession() {
        return connection.session;
    }
}
