package com.ibm.jsse;

/**
 * The handshake side that a configuration plays: 0 server, 1 client.
 */
final class HandshakeState {

    int role;

    /**
     * Stored as given; nothing here checks that it is 0 or 1.
     */
    void setRole(int role) {
        this.role = role;
    }
}
