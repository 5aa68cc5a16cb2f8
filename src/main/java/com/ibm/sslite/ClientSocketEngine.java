package com.ibm.sslite;

import java.io.IOException;

/**
 * The engine of the connecting end; its sessions are kept by the peer's host and port.
 */
final class ClientSocketEngine extends SocketEngine
{
    ClientSocketEngine(SslSocket socket, boolean keepBase, SslOptions options, int port,
                       boolean restricted) throws IOException {
        // true marks the client end; the port becomes part of the client session cache key.
        super(socket, keepBase, options, true, port, restricted);
    }
}
