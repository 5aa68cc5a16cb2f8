/*
 * Drives Sslite sockets over loopback through client authentication, session resumption,
 * renegotiation and pass-through. Each test starts a server with TestKeys.server, runs the
 * accepting side in TestKeys.serve, whose future carries that side's result or exception, and
 * connects with TestKeys.connect. As these tests use them, a session's inputDataStream holds the
 * certificate received and outputDataStream the one sent, which subject reads. Server hooks
 * shouldRetry and allowOpen are overridden to steer or count decisions, and a one-byte write
 * answered by a read makes sure a handshake has finished before session state is inspected.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** Client authentication, session resumption, a second handshake and pass-through mode. */
class HandshakeTest
{
    /**
     * Gives null when that side holds no certificate instead of failing, otherwise the subject
     * name, e.g. "CN=client".
     */
    static String subject(SslDataStream item) {
        return item == null ? null : item.cert.getSubjectX500Principal().getName();
    }

    /** Server options with its key, trusting the test CA, asking for a client certificate. */
    static SslOptions asking(SslOptions server) throws Exception {
        KeyRing trust = new KeyRing();
        trust.load(TestKeys.store("trust.p12"), null);
        server.addHandler(trust);
        KeyRing keys = new KeyRing();
        keys.load(TestKeys.store("server.p12"), TestKeys.PASSWORD);
        server.addHandler(keys);
        server.debug = true;
        return server;
    }

    @Test
    void clientAuthentication() throws Exception {
        SslServerSocket server = TestKeys.server(asking(new SslOptions()));
        Future<String> served = TestKeys.serve(server, s -> {
            // Reading one byte makes the server wait until the handshake and the first record are
            // done before it looks at the session.
            s.getInputStream().read();
            return subject(((SslSocket) s).getSession().inputDataStream);
        });
        SslOptions client = TestKeys.client();
        KeyRing keys = new KeyRing();
        keys.load(TestKeys.store("client.p12"), TestKeys.PASSWORD);
        client.addHandler(keys);
        client.ready = true; // pick the key by the server's CA names
        try (SslSocket socket = TestKeys.connect(server.getLocalPort(), client)) {
            socket.getOutputStream().write(1);
            assertEquals("CN=client", served.get());
            // The same certificate shows on both ends: sent by the client here and received by the
            // server above.
            assertEquals("CN=client", subject(socket.getSession().outputDataStream));
        }
    }

    /** A client without a key sends no certificate: shouldRetry decides. */
    @Test
    void clientWithoutCertificate() throws Exception {
        // shouldRetry returning true lets the handshake go on without a client certificate, so the
        // server's session has none and subject gives null.
        SslServerSocket server = TestKeys.server(asking(new SslOptions() {
            protected boolean shouldRetry(Object o) {
                return true;
            }
        }));
        Future<String> served = TestKeys.serve(server, s -> {
            s.getInputStream().read();
            return subject(((SslSocket) s).getSession().inputDataStream);
        });
        try (SslSocket socket = TestKeys.connect(server.getLocalPort(), TestKeys.client())) {
            socket.getOutputStream().write(1);
            assertNull(served.get());
        }

        // Plain options leave shouldRetry as is, and the server refuses the client that sends no
        // certificate.
        SslServerSocket refusing = TestKeys.server(asking(new SslOptions()));
        // The accept task returns the socket itself; a handshake failure comes out as the future's
        // exception.
        Future<Object> refused = TestKeys.serve(refusing, s -> s);
        // the client fails on the alert, or on the closed connection when it is still writing
        assertThrows(java.io.IOException.class, () -> TestKeys.connect(refusing.getLocalPort(), TestKeys.client()));
        // The server's SslException arrives wrapped in ExecutionException; its reason and alert
        // fields are compared with fixed values.
        SslException e = (SslException) assertThrows(ExecutionException.class, refused::get).getCause();
        assertEquals(2, e.reason);
        assertEquals(SslException.EXCEPTION_CODE_6, e.alert);
    }

    @Test
    void sessionResumption() throws Exception {
        // Counts allowOpen calls; four connections of which one resumes end at 3, so it runs only
        // for sessions that are newly opened.
        AtomicInteger opened = new AtomicInteger();
        SslOptions serverOptions = new SslOptions() {
            protected boolean allowOpen(Object o, SessionKey s) {
                opened.incrementAndGet();
                return true;
            }
        };
        // Borrows the key handler from the standard server options for the overriding subclass.
        serverOptions.addHandler(TestKeys.options("server.p12", TestKeys.PASSWORD).handlers[0]);
        SslServerSocket server = TestKeys.server(serverOptions);
        // serve handles the first accepted connection; the loop accepts the three that follow on
        // the same server socket and reads one byte from each.
        Future<Object> served = TestKeys.serve(server, first -> {
            first.getInputStream().read();
            for (int i = 0; i < 3; i++) {
                try (Socket s = server.accept()) {
                    s.getInputStream().read();
                }
            }
            return null;
        });
        SslOptions client = TestKeys.client();
        // Connection 0 opens a session and 1 resumes it, giving the same id; 1 then invalidates it
        // so 2 gets a new one, and 3 runs with a zero timeout so 2's session cannot be reused.
        byte[][] ids = new byte[4][];
        for (int i = 0; i < 4; i++) {
            if (i == 3) client.setTimeout(SslOptions.levelLow, 0); // its time is up
            try (SslSocket socket = TestKeys.connect(server.getLocalPort(), client)) {
                socket.getOutputStream().write(i);
                ids[i] = socket.getSession().getId();
                if (i == 1) socket.getSession().invalidate();
            }
        }
        served.get();
        assertArrayEquals(ids[0], ids[1]);
        assertFalse(java.util.Arrays.equals(ids[1], ids[2]));
        assertFalse(java.util.Arrays.equals(ids[2], ids[3]));
        // 3 opened: connections 0, 2 and 3 created sessions while 1 resumed.
        assertEquals(3, opened.get());
    }

    /** startHandshake from the client end, then from the server end with client authentication. */
    @Test
    void secondHandshake() throws Exception {
        SslOptions serverOptions = TestKeys.options("server.p12", TestKeys.PASSWORD);
        SslServerSocket server = TestKeys.server(serverOptions);
        // Echoes each byte plus one; after the client's renegotiation it starts its own handshake
        // that asks for a client certificate, writes 10, echoes once more and returns the client
        // subject.
        Future<String> served = TestKeys.serve(server, accepted -> {
            SslSocket s = (SslSocket) accepted;
            s.getOutputStream().write(s.getInputStream().read() + 1);
            s.getOutputStream().write(s.getInputStream().read() + 1); // the client's handshake runs in this read
            s.startHandshake(asking(new SslOptions()));
            s.getOutputStream().write(10);
            s.getOutputStream().write(s.getInputStream().read() + 1);
            return subject(s.getSession().inputDataStream);
        });
        SslOptions client = TestKeys.client();
        KeyRing keys = new KeyRing();
        keys.load(TestKeys.store("client.p12"), TestKeys.PASSWORD);
        client.addHandler(keys);
        try (SslSocket socket = TestKeys.connect(server.getLocalPort(), client)) {
            SessionKey first = socket.getSession();
            socket.getOutputStream().write(1);
            assertEquals(2, socket.getInputStream().read());
            // Client-started renegotiation with the same options; the server works through it
            // inside its second read.
            socket.startHandshake(client);
            SessionKey second = socket.getSession();
            // Each completed handshake replaces the session object, so identity comparison detects
            // it.
            assertNotSame(first, second);
            socket.getOutputStream().write(3);
            assertEquals(4, socket.getInputStream().read());
            assertEquals(10, socket.getInputStream().read()); // the server's HelloRequest is answered here
            assertNotSame(second, socket.getSession());
            socket.getOutputStream().write(5);
            assertEquals(6, socket.getInputStream().read());
            // The server's final session holds the client certificate from the handshake the
            // server started.
            assertEquals("CN=client", served.get());
        }
    }

    @Test
    void passThroughMode() throws Exception {
        SslOptions serverOptions = TestKeys.options("server.p12", TestKeys.PASSWORD);
        serverOptions.verify = true;
        SslServerSocket server = TestKeys.server(serverOptions);
        Future<Integer> served = TestKeys.serve(server, accepted -> {
            SslSocket s = (SslSocket) accepted;
            // After mode 1 the server's writes reach the plain socket underneath unchanged, as the
            // client's direct read of "raw" shows.
            s.setMode(1);
            s.getOutputStream().write("raw".getBytes());
            return s.getInputStream().read();
        });
        Socket plain = new Socket(TestKeys.LOOPBACK, server.getLocalPort());
        // Wraps an already-connected plain socket as a client; the test keeps using that plain
        // socket to read and write underneath the SSL layer.
        try (SslSocket socket = new SslSocket(plain, false, TestKeys.client(), false, null)) {
            assertThrows(SslStateException.class, () -> socket.setMode(1)); // restricted
            byte[] raw = new byte[3];
            // Reads straight from the plain socket, past the SslSocket, so the bytes come as the
            // server wrote them.
            new java.io.DataInputStream(plain.getInputStream()).readFully(raw);
            assertEquals("raw", new String(raw));
            // The server's read returns this byte as is, so the future yields 9.
            plain.getOutputStream().write(9);
            assertEquals(9, served.get());
        }
    }
}
