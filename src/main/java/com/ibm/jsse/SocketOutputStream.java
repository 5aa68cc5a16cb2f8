/*
 * Defers to the engine's output stream, which it fetches on the first write or flush after the
 * socket sets up its engine. Closing this stream closes the whole socket, not just the output
 * side.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output of a JsseSocket: the engine's stream, the engine made at the first use.
 */
final class SocketOutputStream extends OutputStream {

    private final JsseSocket connection;
    private OutputStream delegate;

    SocketOutputStream(JsseSocket s) {
        connection = s;
    }

    private OutputStream stream() throws IOException {
        // The stream is cached after the first call, so even a flush before any write triggers
        // initEngine, and only once.
        if (delegate == null) {
            connection.initEngine();
            delegate = connection.engine.getOutputStream();
        }
        return delegate;
    }

    public void write(int data) throws IOException {
        stream().write(data);
    }

    public void write(byte[] src, int pos, int len) throws IOException {
        stream().write(src, pos, len);
    }

    public void flush() throws IOException {
        stream().flush();
    }

    public void close() throws IOException {
        connection.close();
    }
}
