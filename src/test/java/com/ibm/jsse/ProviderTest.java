/*
 * Exercises the Sslite provider only through the standard javax.net.ssl calls a JCA user makes,
 * with key stores, sockets and fixtures taken from TestKeys. The provider is added once before any
 * test; every factory lookup names it, so no JDK implementation can stand in. Contexts are built
 * by context, which loads keys through keys and always trusts the test CA; serverSocket binds them
 * on loopback. echo and TestKeys.serve run the server side in the background, and each test ends
 * on the returned Future, so a server-side exception fails the test that caused it.
 */
package com.ibm.jsse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.sslite.TestKeys;

/** The provider as a JCA user calls it. */
class ProviderTest
{
    /**
     * Passed as the provider argument of every getInstance call, so the lookup fails rather than
     * falling back to another provider's implementation.
     */
    static final String NAME = "Sslite";

    @BeforeAll
    static void addProvider() {
        // addProvider puts the provider after those already installed, which is why the lookups
        // below must name it.
        Security.addProvider(new SsliteProvider());
    }

    static KeyManager[] keys(String store) throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance("X509", NAME);
        // The key password is the store password, so each test store must use one password for
        // both.
        factory.init(TestKeys.store(store), TestKeys.PASSWORD.toCharArray());
        return factory.getKeyManagers();
    }

    static SSLContext context(String keyStore) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS", NAME);
        // A null store means no key managers: such a context can only be a client that sends no
        // certificate. The null random leaves the choice of source to the context.
        context.init(keyStore == null ? null : keys(keyStore), new TrustManager[] { TestKeys.trustingCa() }, null);
        return context;
    }

    static SSLServerSocket serverSocket(SSLContext context) throws Exception {
        // Port 0 takes any free port and backlog 5 bounds pending connects; callers read
        // getLocalPort to connect.
        return (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, TestKeys.LOOPBACK);
    }

    /** A server that answers each line with the line, until the client closes. */
    static Future<String> echo(SSLServerSocket server) {
        return TestKeys.serve(server, s -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            PrintStream out = new PrintStream(s.getOutputStream(), true);
            // The loop ends only when readLine sees end of stream after the client closes, so the
            // Future completes only then; tests call get after their try block for that reason.
            for (String line; (line = in.readLine()) != null;) out.println(line);
            // Null when the client sent no certificate, as with the want-client-auth server below.
            return peer(((SSLSocket) s).getSession());
        });
    }

    /**
     * The subject of the peer's certificate that the session holds. SessionInfo's own
     * getters give none here: getPeerCertificates() asks for a hidden certificate type, and
     * getPeerCertificateChain() for the javax.security.cert classes that this JDK has dropped.
     */
    static String peer(javax.net.ssl.SSLSession session) throws Exception {
        // Reads the package-visible session key field; getData gives the peer certificate's DER
        // bytes, parsed again so getName gives a form such as CN=server.
        com.ibm.sslite.SslDataStream chain = ((SessionInfo) session).sessionKey.inputDataStream;
        return (chain == null) ? null : ((X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(chain.getData()))).getSubjectX500Principal().getName();
    }

    static String exchange(Socket s, String line) throws Exception {
        // Auto-flush println sends the line with its terminator, which echo's readLine needs
        // before it answers.
        new PrintStream(s.getOutputStream(), true).println(line);
        return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
    }

    @Test
    void contextSocketsAndSessions() throws Exception {
        SSLServerSocket server = serverSocket(context("server.p12"));
        // Confirms the factory came from this provider, not the JDK.
        assertTrue(server instanceof JsseServerSocket);
        Future<String> served = echo(server);
        SSLContext client = context(null);
        AtomicInteger handshakes = new AtomicInteger();
        try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket(TestKeys.LOOPBACK,
                                                                                    server.getLocalPort())) {
            assertTrue(socket instanceof JsseSocket);
            // Counts each completed handshake, including the one forced further down.
            socket.addHandshakeCompletedListener(e -> handshakes.incrementAndGet());
            socket.startHandshake();
            assertEquals("one", exchange(socket, "one"));
            byte[] id = socket.getSession().getId();
            assertEquals("TLSv1", socket.getSession().getProtocol());
            assertEquals("CN=server", peer(socket.getSession()));
            assertThrows(SSLPeerUnverifiedException.class, () -> socket.getSession().getPeerCertificates());
            // The new session's id must be listed by the client context's session cache.
            assertTrue(Collections.list(client.getClientSessionContext().getIds()).stream()
                    .anyMatch(i -> java.util.Arrays.equals(i, id)));

            // A second startHandshake on a live socket asks for a new handshake; the count of 2
            // and the changed id show a fresh session was made, not the old one resumed.
            socket.startHandshake();
            assertEquals("two", exchange(socket, "two"));
            assertEquals(2, handshakes.get());
            assertFalse(java.util.Arrays.equals(id, socket.getSession().getId()));
        }
        served.get();
    }

    @Test
    void clientAuthentication() throws Exception {
        SSLServerSocket server = serverSocket(context("server.p12"));
        // With need set, the client context built from client.p12 must present its certificate,
        // and echo then reports CN=client.
        server.setNeedClientAuth(true);
        Future<String> served = echo(server);
        try (Socket socket = context("client.p12").getSocketFactory().createSocket(TestKeys.LOOPBACK,
                                                                                   server.getLocalPort())) {
            assertEquals("a", exchange(socket, "a"));
        }
        assertEquals("CN=client", served.get());

        SSLServerSocket wanting = serverSocket(context("server.p12"));
        // With want set, a client without keys still completes the exchange and echo reports no
        // peer.
        wanting.setWantClientAuth(true);
        Future<String> wanted = echo(wanting);
        try (Socket socket = context(null).getSocketFactory().createSocket(TestKeys.LOOPBACK,
                                                                          wanting.getLocalPort())) {
            assertEquals("b", exchange(socket, "b"));
        }
        assertEquals(null, wanted.get());
    }

    /** A session is resumed only by the context that made it: another context's trust manager is asked. */
    @Test
    void sessionsStayWithTheirContext() throws Exception {
        SSLServerSocket server = serverSocket(context("server.p12"));
        // Reading one byte finishes the first handshake; the next two accepts take the refused
        // connection, whose IOException is swallowed, and the resuming one.
        Future<Object> served = TestKeys.serve(server, first -> {
            first.getInputStream().read();
            for (int i = 0; i < 2; i++) {
                try (Socket s = server.accept()) {
                    s.getInputStream().read();
                } catch (java.io.IOException refused) {
                }
            }
            return null;
        });
        AtomicInteger asked = new AtomicInteger();
        SSLContext refusing = SSLContext.getInstance("TLS", NAME);
        refusing.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            // Refuses every server chain and counts how often it is asked.
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                asked.incrementAndGet();
                throw new CertificateException("refused");
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        SSLContext trusting = context(null);
        byte[][] ids = new byte[2][];
        // Connection 0 and 2 use the trusting context and connection 1 the refusing one; ids[i /
        // 2] stores connections 0 and 2 in slots 0 and 1.
        for (int i = 0; i < 3; i++) {
            try (SSLSocket socket = (SSLSocket) (i == 1 ? refusing : trusting).getSocketFactory()
                    .createSocket(TestKeys.LOOPBACK, server.getLocalPort())) {
                if (i == 1) {
                    // The refusing context has no cached session, so it runs a full handshake and
                    // its trust manager throws.
                    assertThrows(java.io.IOException.class, socket::startHandshake);
                    continue;
                }
                // The write starts the handshake implicitly before the session id is read.
                socket.getOutputStream().write(i);
                ids[i / 2] = socket.getSession().getId();
            }
        }
        served.get();
        // One refusal shows connection 1 did not resume the session cached by the trusting
        // context; equal ids show connection 2 did resume it.
        assertEquals(1, asked.get());
        assertArrayEquals(ids[0], ids[1]);
    }

    /** A base socket whose stream is a FileInputStream gets the trace stream; a read of no bytes answers. */
    @Test
    void traceStreamReadsNoBytes() throws Exception {
        SSLServerSocket server = serverSocket(context("server.p12"));
        Future<String> served = echo(server);
        Socket plain = new Socket(TestKeys.LOOPBACK, server.getLocalPort()) {
            public InputStream getInputStream() throws IOException {
                InputStream in = super.getInputStream();
                // Wraps the real stream as a FileInputStream over an unopened descriptor; only the
                // array read and close are overridden, and both go to the socket's stream.
                return new FileInputStream(new FileDescriptor()) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        return in.read(b, off, len);
                    }

                    public void close() throws IOException {
                        in.close();
                    }
                };
            }
        };
        // autoClose true: closing the layered socket closes plain too.
        try (Socket socket = context(null).getSocketFactory().createSocket(plain, "localhost", server.getLocalPort(),
                                                                          true)) {
            new PrintStream(socket.getOutputStream(), true).println("e");
            InputStream in = socket.getInputStream();
            assertTrue(in instanceof TraceInputStream);
            // A zero-length read must return 0 at once; the timeout turns a blocked read into a
            // failure instead of a hang.
            assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> in.read(new byte[1], 0, 0)));
            assertEquals('e', in.read());
        }
        served.get();
    }

    @Test
    void layeredSocketLeavesPlainSocketOpen() throws Exception {
        SSLServerSocket server = serverSocket(context("server.p12"));
        Future<String> served = echo(server);
        Socket plain = new Socket(TestKeys.LOOPBACK, server.getLocalPort());
        // autoClose false, so closing the layered socket must leave plain open; the test closes
        // plain itself.
        Socket layered = context(null).getSocketFactory().createSocket(plain, "localhost", server.getLocalPort(),
                                                                       false);
        assertEquals("c", exchange(layered, "c"));
        layered.close();
        assertFalse(plain.isClosed());
        plain.close();
        served.get();
    }

    @Test
    void keyStoreKeyManager() throws Exception {
        KeyStoreKeyManager manager = (KeyStoreKeyManager) keys("server.p12")[0];
        // The CA-issued server chain has two certificates: the server's and the CA's.
        assertArrayEquals(new String[] { "server" }, manager.getServerAliases("RSA", null));
        assertEquals("server", manager.chooseClientAlias(new String[] { "RSA" }, null, null));
        X509Certificate ca = TestKeys.trustingCa().getAcceptedIssuers()[0];
        // Filtering by the CA's subject keeps the alias because the chain was issued by that CA.
        assertArrayEquals(new String[] { "server" },
                          manager.getClientAliases("RSA", new java.security.Principal[] { ca.getSubjectX500Principal() }));
        assertEquals(2, manager.getCertificateChain("server").length);
        assertTrue(manager.getPrivateKey("server") != null);

        // a CA-signed chain of two before a self-signed key: the issuer filter reaches the second
        KeyStore both = KeyStore.getInstance("PKCS12");
        both.load(null, null);
        KeyStore rogue = TestKeys.store("rogue.p12");
        char[] password = TestKeys.PASSWORD.toCharArray();
        both.setKeyEntry("server", manager.getPrivateKey("server"), password, manager.getCertificateChain("server"));
        both.setKeyEntry("outsider", rogue.getKey("rogue", password), password, rogue.getCertificateChain("rogue"));
        KeyManagerFactory factory = KeyManagerFactory.getInstance("X509", NAME);
        factory.init(both, password);
        X509Certificate outsider = (X509Certificate) rogue.getCertificate("rogue");
        // The rogue certificate is its own issuer, so filtering by its subject must skip the
        // CA-signed entry and return only outsider.
        assertArrayEquals(new String[] { "outsider" }, ((KeyStoreKeyManager) factory.getKeyManagers()[0])
                .getServerAliases("RSA", new java.security.Principal[] { outsider.getSubjectX500Principal() }));

        // The key password is checked at init, so a wrong one fails there, not at first use.
        assertThrows(java.security.UnrecoverableKeyException.class,
                     () -> factory.init(TestKeys.store("server.p12"), "wrong".toCharArray()));
    }

    @Test
    void keyStoreTrustManager() throws Exception {
        javax.net.ssl.TrustManagerFactory factory = javax.net.ssl.TrustManagerFactory.getInstance("X509", NAME);
        factory.init(TestKeys.store("trust.p12"));
        X509TrustManager manager = (X509TrustManager) factory.getTrustManagers()[0];
        assertTrue(manager instanceof KeyStoreTrustManager);
        KeyStore server = TestKeys.store("server.p12");
        java.security.cert.Certificate[] chain = server.getCertificateChain("server");
        // Arrays.copyOf with a target type turns the Certificate array into the X509Certificate
        // array the method needs.
        manager.checkServerTrusted(java.util.Arrays.copyOf(chain, chain.length, X509Certificate[].class), "RSA");
        X509Certificate[] rogue = { (X509Certificate) TestKeys.store("rogue.p12").getCertificate("rogue") };
        assertThrows(CertificateException.class, () -> manager.checkServerTrusted(rogue, "RSA"));
        // An empty chain is rejected as a bad argument rather than as an untrusted certificate.
        assertThrows(IllegalArgumentException.class, () -> manager.checkServerTrusted(new X509Certificate[0], "RSA"));
        // The trust store yields exactly one accepted issuer.
        assertEquals(1, manager.getAcceptedIssuers().length);
    }

    /** Keys loaded by type and file: the type that the hidden names leave reachable reads a trust image. */
    @Test
    void loadKeys(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
        java.nio.file.Path trust = dir.resolve("trust.p12");
        java.nio.file.Files.write(trust, TestKeys.bytes("trust.p12"));
        // An empty anonymous subclass, so the context's methods are called directly.
        SSLContextImpl context = new SSLContextImpl() {
        };
        context.engineInit(null, null, null);
        // Loading the trust image from a real file; a missing file must raise
        // KeyManagementException instead.
        context.loadKeys("", trust.toString(), null);
        assertThrows(java.security.KeyManagementException.class,
                     () -> context.loadKeys("", dir.resolve("missing.p12").toString(), null));

        com.ibm.sslite.SslServerSocket server = TestKeys.server(TestKeys.options("server.p12", TestKeys.PASSWORD));
        Future<Integer> served = TestKeys.serve(server, s -> s.getInputStream().read());
        try (Socket socket = context.engineGetSocketFactory().createSocket(TestKeys.LOOPBACK, server.getLocalPort())) {
            socket.getOutputStream().write(5);
            // The byte arriving shows the handshake passed with only the loaded trust store to
            // check the server.
            assertEquals(5, served.get());
        }
    }

    /** The default configuration: the JDK's managers refuse the empty auth type. */
    @Test
    void defaultConfiguration() throws Exception {
        com.ibm.sslite.SslServerSocket server = TestKeys.server(TestKeys.options("server.p12", TestKeys.PASSWORD));
        // The Future is never awaited: the server only needs to accept the connection.
        TestKeys.serve(server, s -> s);
        try (SSLSocket socket = (SSLSocket) new JSSESocketFactory().createSocket(TestKeys.LOOPBACK,
                                                                                   server.getLocalPort())) {
            // The plain TCP connect succeeds; failure comes only with the handshake.
            assertTrue(socket.isConnected());
            assertThrows(javax.net.ssl.SSLHandshakeException.class, socket::startHandshake);
            // A failed handshake leaves an invalid session rather than a usable one.
            assertFalse(socket.getSession().isValid());
        }
    }
}
