/*
 * Accepting-end SocketEngine: with client false and port 0, its connection runs the server
 * handshake on construction.
 */
package com.ibm.sslite;

import java.io.IOException;

/**
 * The engine of the accepting end.
 */
final class ServerSocketEngine extends SocketEngine
{
    ServerSocketEngine(SslSocket socket, boolean keepBase, SslOptions options,
                       boolean restricted) throws IOException {
        super(socket, keepBase, options, false, 0, restricted);
    }
}
