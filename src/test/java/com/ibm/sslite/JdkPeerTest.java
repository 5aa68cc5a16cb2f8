/*
 * Checks that Sslite interoperates with the JDK's own TLS in both roles, with each parameterised
 * test running once for TLSv1 and once for SSLv3. The JDK side is always pinned to that one
 * protocol and the single suite SUITE, using a context from a test PKCS#12 store, while the Sslite
 * side uses TestKeys options. Each connection trades one line each way through exchange, which
 * also ensures the handshake is complete before session fields are compared. Two tests add client
 * authentication, once with the JDK server requiring a certificate and once with the JDK client
 * presenting one.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.security.Security;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The JDK's own TLS as the peer, both ways. */
class JdkPeerTest
{
    /**
     * The only suite the JDK side enables; its RSA key exchange needs the cleared
     * disabled-algorithms list in the static block.
     */
    static final String SUITE = "TLS_RSA_WITH_AES_128_CBC_SHA";

    static {
        // the JDK refuses TLSv1, SSLv3 and RSA key exchange by default
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
    }

    static SSLContext jdkContext() throws Exception {
        return TestKeys.jdkContext("server.p12");
    }

    /**
     * Binds to loopback on a free port with a backlog of 5 and allows only the given protocol and
     * SUITE, so the handshake can settle on nothing else.
     */
    static SSLServerSocket jdkServer(String protocol) throws Exception {
        SSLServerSocket server = (SSLServerSocket) jdkContext().getServerSocketFactory()
                .createServerSocket(0, 5, TestKeys.LOOPBACK);
        server.setEnabledProtocols(new String[] { protocol });
        server.setEnabledCipherSuites(new String[] { SUITE });
        return server;
    }

    /**
     * Writes one line with autoflush, then reads one back; both ends write before reading, so
     * neither waits on the other.
     */
    static String exchange(Socket s, String line) throws Exception {
        PrintStream out = new PrintStream(s.getOutputStream(), true);
        out.println(line);
        return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
    }

    @ParameterizedTest
    @ValueSource(strings = { "TLSv1", "SSLv3" })
    void ourClientToJdkServer(String protocol) throws Exception {
        SSLServerSocket server = jdkServer(protocol);
        Future<String> served = TestKeys.serve(server, s -> exchange(s, "from jdk"));
        SslOptions options = TestKeys.client();
        // true only for the TLSv1 run; the SSLv3 run turns it off to match the server's single
        // protocol.
        options.allowTls = protocol.equals("TLSv1");
        try (SslSocket client = TestKeys.connect(server.getLocalPort(), options)) {
            assertEquals("from jdk", exchange(client, "from us"));
            assertEquals("from us", served.get());
            assertEquals(protocol, client.getSession().getProtocolName());
            // 0x002F is the standard TLS identifier of TLS_RSA_WITH_AES_128_CBC_SHA, the one suite
            // the JDK server allows.
            assertEquals(0x002F, client.getSession().cipherSuiteId);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "TLSv1", "SSLv3" })
    void jdkClientToOurServer(String protocol) throws Exception {
        // Default Sslite server options; only the JDK client restricts the protocol and suite.
        SslServerSocket server = TestKeys.server(TestKeys.options("server.p12", TestKeys.PASSWORD));
        Future<String> served = TestKeys.serve(server, s -> exchange(s, "from us"));
        try (SSLSocket client = (SSLSocket) jdkContext().getSocketFactory()
                .createSocket(TestKeys.LOOPBACK, server.getLocalPort())) {
            client.setEnabledProtocols(new String[] { protocol });
            client.setEnabledCipherSuites(new String[] { SUITE });
            assertEquals("from us", exchange(client, "from jdk"));
            assertEquals("from jdk", served.get());
            assertEquals(protocol, client.getSession().getProtocol());
        }
    }

    /** Client authentication with the JDK as the server. */
    @ParameterizedTest
    @ValueSource(strings = { "TLSv1", "SSLv3" })
    void ourClientCertificateToJdk(String protocol) throws Exception {
        SSLServerSocket server = jdkServer(protocol);
        // Required rather than requested, so the handshake fails unless the client sends a
        // certificate.
        server.setNeedClientAuth(true);
        Future<String> served = TestKeys.serve(server, s -> {
            exchange(s, "from jdk");
            // The JDK reports the verified peer principal, expected to be "CN=client".
            return ((SSLSocket) s).getSession().getPeerPrincipal().getName();
        });
        SslOptions options = TestKeys.client();
        options.allowTls = protocol.equals("TLSv1");
        KeyRing keys = new KeyRing();
        keys.load(TestKeys.store("client.p12"), TestKeys.PASSWORD);
        // The client ring from client.p12 is the only key source, and it answers the JDK server's
        // certificate request.
        options.addHandler(keys);
        try (SslSocket client = TestKeys.connect(server.getLocalPort(), options)) {
            assertEquals("from jdk", exchange(client, "from us"));
            assertEquals("CN=client", served.get());
        }
    }

    /** Client authentication with the JDK as the client. */
    @ParameterizedTest
    @ValueSource(strings = { "TLSv1", "SSLv3" })
    void jdkClientCertificateToUs(String protocol) throws Exception {
        // Reuses HandshakeTest's options, whose trust ring lets the server accept the JDK client's
        // certificate.
        SslServerSocket server = TestKeys.server(HandshakeTest.asking(new SslOptions()));
        Future<String> served = TestKeys.serve(server, s -> {
            exchange(s, "from us");
            return ((SslSocket) s).getSession().inputDataStream.cert.getSubjectX500Principal().getName();
        });
        // A JDK context built from client.p12, so the JDK client presents the client certificate.
        try (SSLSocket client = (SSLSocket) TestKeys.jdkContext("client.p12").getSocketFactory()
                .createSocket(TestKeys.LOOPBACK, server.getLocalPort())) {
            client.setEnabledProtocols(new String[] { protocol });
            client.setEnabledCipherSuites(new String[] { SUITE });
            assertEquals("from us", exchange(client, "from jdk"));
            assertEquals("CN=client", served.get());
        }
    }
}
