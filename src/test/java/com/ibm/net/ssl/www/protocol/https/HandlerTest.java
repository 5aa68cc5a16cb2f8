/*
 * Runs https URLs through this package's protocol handler against one JDK HttpsServer that all
 * tests share. start clears the JDK's disabled-algorithm list, points java.protocol.handler.pkgs
 * at this package tree, registers the Sslite provider and builds a client SSLContext that trusts
 * the test CA, while the server is pinned to TLSv1 and one RSA suite. Each test opens its
 * connection through open, which installs the client socket factory and asks for Connection:
 * close. The cases are GET, POST, a CONNECT tunnel through a tiny proxy, a read timeout against a
 * silent Sslite server, and a Digest challenge.
 */
package com.ibm.net.ssl.www.protocol.https;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.jsse.SsliteProvider;
import com.ibm.net.ssl.www.protocol.http.AuthRequest;
import com.ibm.sslite.TestKeys;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/** https URLs through the handler, against the JDK's HttpsServer on loopback. */
class HandlerTest
{
    /**
     * Created in start, shared by every test, stopped in stop.
     */
    static HttpsServer server;
    /**
     * Client context from the Sslite provider; every connection in the tests uses its socket
     * factory.
     */
    static SSLContext client;

    @BeforeAll
    static void start() throws Exception {
        // the JDK refuses TLSv1 and RSA key exchange by default
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        // Makes https URLs resolve to the handler in this package tree; it has to be in place
        // before the https handler is first looked up in the JVM.
        System.setProperty("java.protocol.handler.pkgs", "com.ibm.net.ssl.www.protocol");
        // Registered first so that getInstance on the next line can find the "Sslite" provider
        // name.
        Security.addProvider(new SsliteProvider());
        client = SSLContext.getInstance("TLS", "Sslite");
        // No key managers, so the client presents no certificate; the trust manager accepts the
        // test CA's server certificate.
        client.init(null, new TrustManager[] { TestKeys.trustingCa() }, null);

        server = HttpsServer.create(new InetSocketAddress(TestKeys.LOOPBACK, 0), 0);
        // configure runs for each new connection and narrows the server to TLSv1 and a single RSA
        // key-exchange suite, which the cleared disabled-algorithms list permits.
        server.setHttpsConfigurator(new HttpsConfigurator(TestKeys.jdkContext("server.p12")) {
            public void configure(HttpsParameters params) {
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                p.setProtocols(new String[] { "TLSv1" });
                p.setCipherSuites(new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA" });
                params.setSSLParameters(p);
            }
        });
        server.createContext("/x", e -> answer(e, 200, "hello"));
        // Echoes the request body after "got ", so the POST test sees exactly what arrived.
        server.createContext("/post", e -> answer(e, 200, "got " + new String(e.getRequestBody().readAllBytes())));
        // Answers 401 with a Digest challenge on every request, so the test can count how often
        // the Authenticator is consulted.
        server.createContext("/auth", e -> {
            e.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"test\", nonce=\"abc\", qop=\"auth\"");
            answer(e, 401, "no");
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Every response carries X-Test so tests can check headers reach getHeaderField; the length is
     * declared before the body is written.
     */
    static void answer(HttpExchange e, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.US_ASCII);
        e.getResponseHeaders().set("X-Test", "yes");
        e.sendResponseHeaders(code, b.length);
        e.getResponseBody().write(b);
        e.close();
    }

    /** A connection through the handler; the server closes after the answer (the client sees no length). */
    static HttpsURLConnection open(String path, Proxy proxy) throws Exception {
        URL url = new URL("https://127.0.0.1:" + server.getAddress().getPort() + path);
        // openConnection(proxy) is used only when a proxy is given; otherwise the default route
        // applies.
        HttpsURLConnection c = (HttpsURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
        c.setSSLSocketFactory(client.getSocketFactory());
        c.setRequestProperty("Connection", "close");
        return c;
    }

    static String body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    @Test
    void get() throws Exception {
        HttpsURLConnection c = open("/x", null);
        // The handler's connection also implements AuthRequest.
        assertTrue(c instanceof AuthRequest);
        assertEquals(200, c.getResponseCode());
        assertEquals("yes", c.getHeaderField("X-Test"));
        assertEquals("hello", body(c));
        assertNotNull(c.getCipherSuite()); // empty: the suite names are hidden
        assertThrows(SSLPeerUnverifiedException.class, c::getServerCertificates); // so is the certificate type
    }

    @Test
    void post() throws Exception {
        HttpsURLConnection c = open("/post", null);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Length", "4"); // the client's own name for it is hidden
        try (OutputStream out = c.getOutputStream()) {
            out.write("data".getBytes(StandardCharsets.US_ASCII));
        }
        assertEquals(200, c.getResponseCode());
        assertEquals("got data", body(c));
    }

    @Test
    void throughProxy() throws Exception {
        ServerSocket proxy = new ServerSocket(0, 5, TestKeys.LOOPBACK);
        // A minimal proxy: it reads the CONNECT line, skips headers up to the empty line, dials
        // the port after the colon, answers 200 and copies bytes both ways until each side ends,
        // then returns the request line.
        Future<String> tunnelled = TestKeys.serve(proxy, s -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            String request = in.readLine();
            while (in.readLine().length() > 0) {
            }
            String target = request.split(" ")[1];
            try (Socket out = new Socket(TestKeys.LOOPBACK, Integer.parseInt(target.substring(target.indexOf(':') + 1)))) {
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // A second thread copies server to client while this thread copies client to
                // server; join waits for both directions before the sockets close.
                Thread back = new Thread(() -> pipe(out, s));
                back.start();
                pipe(s, out);
                back.join();
            }
            return request;
        });
        HttpsURLConnection c = open("/x", new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()));
        assertEquals("hello", body(c));
        // disconnect closes the tunnel, so the proxy's copies reach end of stream and the future
        // can complete.
        c.disconnect();
        assertTrue(tunnelled.get().startsWith("CONNECT 127.0.0.1:" + server.getAddress().getPort()));
    }

    /**
     * Copies until end of stream, then half-closes the other socket so its reader sees end of
     * stream too; an I/O error simply ends the copy.
     */
    static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (java.io.IOException e) {
        }
    }

    /** A server that completes the handshake and never answers: the read timeout ends the wait. */
    @Test
    @org.junit.jupiter.api.Timeout(value = 10, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD)
    void readTimeout() throws Exception {
        // A bare Sslite server socket instead of the HttpsServer, so the handshake completes but
        // nothing answers.
        com.ibm.sslite.SslServerSocket silent = TestKeys.server(TestKeys.options("server.p12", TestKeys.PASSWORD));
        // The accepted side reads until the client closes, so the future holds every byte that
        // arrived.
        Future<byte[]> served = TestKeys.serve(silent, s -> s.getInputStream().readAllBytes());
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + silent.getLocalPort() + "/x")
                .openConnection();
        c.setSSLSocketFactory(client.getSocketFactory());
        // A 300 ms read timeout; the test's 10 s limit only guards against a hang.
        c.setReadTimeout(300);
        assertThrows(java.net.SocketTimeoutException.class, c::getResponseCode);
        c.disconnect();
        // A non-empty result shows the handshake and the request reached the server before the
        // timeout fired.
        assertTrue(served.get().length > 0);
    }

    /** A Digest challenge: the Authenticator is asked, but the entry cannot answer (its nonce name is hidden). */
    @Test
    void digestChallenge() throws Exception {
        // Counts calls to the default Authenticator during one connection.
        AtomicInteger asked = new AtomicInteger();
        Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                asked.incrementAndGet();
                return new PasswordAuthentication("user", "secret".toCharArray());
            }
        });
        try {
            HttpsURLConnection c = open("/auth", null);
            assertEquals(401, c.getResponseCode());
            // One call only: the connection asks once and then gives the 401 back without asking
            // again.
            assertEquals(1, asked.get());
        } finally {
            // The default Authenticator is JVM-wide, so it is cleared even on failure to keep it
            // out of other tests.
            Authenticator.setDefault(null);
        }
    }
}
