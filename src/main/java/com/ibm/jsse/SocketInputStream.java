/*
 * Defers to the engine's input stream, which it fetches on the first read or available call after
 * asking the socket to set up its engine. Closing this stream closes the whole socket.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input of a JsseSocket: the engine's stream, the engine made at the first use.
 */
final class SocketInputStream extends InputStream {

    private final JsseSocket connection;
    private InputStream delegate;

    SocketInputStream(JsseSocket s) {
        connection = s;
    }

    private InputStream stream() throws IOException {
        // The engine stream is cached after the first call, so initEngine runs once per stream
        // object.
        if (delegate == null) {
            connection.initEngine();
            delegate = connection.engine.getInputStream();
        }
        return delegate;
    }

    public int read() throws IOException {
        return stream().read();
    }

    public int read(byte[] dest, int pos, int len) throws IOException {
        return stream().read(dest, pos, len);
    }

    public int available() throws IOException {
        return stream().available();
    }

    public void close() throws IOException {
        connection.close();
    }
}
