package com.ibm.sslite;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The test key stores (see the README) and a loopback server that runs one connection.
 */
public final class TestKeys
{
    public static final String PASSWORD = "password";
    public static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    public interface Peer<T>
    {
        T run(Socket accepted) throws Exception;
    }

    public static KeyStore store(String name) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = TestKeys.class.getResourceAsStream("/" + name)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        return keyStore;
    }

    public static byte[] bytes(String name) throws Exception {
        try (InputStream in = TestKeys.class.getResourceAsStream("/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Options holding a ring of the store's keys (with a password) or of its certificates (null). */
    public static SslOptions options(String name, String password) throws Exception {
        KeyRing ring = new KeyRing();
        ring.load(store(name), password);
        SslOptions options = new SslOptions();
        options.addHandler(ring);
        return options;
    }

    public static SslOptions client() throws Exception {
        return options("trust.p12", null);
    }

    /** Accepts one connection on the server socket in another thread and runs the peer on it. */
    public static <T> Future<T> serve(java.net.ServerSocket server, Peer<T> peer) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Callable<T> task = () -> {
            try (Socket s = server.accept()) {
                return peer.run(s);
            } finally {
                server.close();
            }
        };
        Future<T> result = executor.submit(task);
        executor.shutdown();
        return result;
    }

    public static SslServerSocket server(SslOptions options) throws Exception {
        return new SslServerSocket(0, 5, LOOPBACK, options, null);
    }

    static SslSocket connect(int port, SslOptions options) throws Exception {
        return new SslSocket(LOOPBACK, port, options, false, null);
    }
}
