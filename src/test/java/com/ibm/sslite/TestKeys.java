package com.ibm.sslite;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The test key stores (see the README) and a loopback server that runs one connection.
 */
public final class TestKeys
{
    /**
     * Opens every store in store() and is also the key password given to the JDK key manager.
     */
    public static final String PASSWORD = "password";
    public static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    public interface Peer<T>
    {
        T run(Socket accepted) throws Exception;
    }

    public static KeyStore store(String name) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // A missing resource yields a null stream. KeyStore.load(null, ...) then gives an empty
        // store rather than an error.
        try (InputStream in = TestKeys.class.getResourceAsStream("/" + name)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        return keyStore;
    }

    /** The JDK's own TLS with the key store's key, trusting the test CA. */
    public static javax.net.ssl.SSLContext jdkContext(String keyStore) throws Exception {
        javax.net.ssl.KeyManagerFactory keys = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        keys.init(store(keyStore), PASSWORD.toCharArray());
        javax.net.ssl.TrustManagerFactory trust = javax.net.ssl.TrustManagerFactory.getInstance("PKIX");
        trust.init(store("trust.p12"));
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
        // A null SecureRandom lets the JDK pick its default.
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /**
     * A trust manager that takes what the hidden names leave it: SSLConfig hands trust
     * managers an empty auth type and a chain it could not parse (nulls); it trusts the test CA.
     */
    public static javax.net.ssl.X509TrustManager trustingCa() throws Exception {
        X509Certificate ca = (X509Certificate) store("trust.p12").getCertificate("ca");
        return new javax.net.ssl.X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[] { ca };
            }
        };
    }

    public static byte[] bytes(String name) throws Exception {
        try (InputStream in = TestKeys.class.getResourceAsStream("/" + name)) {
            // A missing resource leaves in null, so this throws NullPointerException.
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
        // The executor has one thread and runs one task per server.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Callable<T> task = () -> {
            try (Socket s = server.accept()) {
                return peer.run(s);
            } finally {
                // This runs after the accepted socket has closed, even if accept or the peer
                // throws, so each server takes exactly one connection.
                server.close();
            }
        };
        Future<T> result = executor.submit(task);
        // shutdown stops new tasks but lets the submitted one run to the end, and the thread exits
        // afterwards.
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
