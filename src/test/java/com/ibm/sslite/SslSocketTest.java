/*
 * Runs full handshakes over loopback between SslSocket and SslServerSocket, with the server keyed
 * from server.p12 and the client trusting trust.p12. Each case echoes data through the server,
 * then checks the session's suite, protocol and peer chain. The last test shows both ends failing
 * with the same alert when the server is untrusted.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

class SslSocketTest
{
    /** A handshake per suite and protocol; data both ways, more than a record's worth; close gives -1. */
    @ParameterizedTest
    @CsvSource({ "47, true, true, TLSv1", "53, false, true, SSLv3", "10, true, false, SSLv3",
                 "5, true, true, TLSv1", "4, false, true, SSLv3" })
    void handshakeAndData(int suite, boolean serverTls, boolean clientTls, String protocol) throws Exception {
        SslOptions serverOptions = TestKeys.options("server.p12", TestKeys.PASSWORD);
        serverOptions.allowTls = serverTls;
        SslServerSocket server = TestKeys.server(serverOptions);
        Future<String> served = TestKeys.serve(server, s -> {
            // 40000 bytes spans several records, since one SSL or TLS record carries at most 16384
            // bytes of data.
            byte[] b = new byte[40000];
            new DataInputStream(s.getInputStream()).readFully(b);
            s.getOutputStream().write(b);
            return ((SslSocket) s).getSession().getProtocolName();
        });
        SslOptions clientOptions = TestKeys.client();
        clientOptions.allowTls = clientTls;
        // The client offers only this suite code, which cipherSuiteId is later checked against.
        clientOptions.cipherCodes = new short[] { (short) suite };
        try (SslSocket client = TestKeys.connect(server.getLocalPort(), clientOptions)) {
            byte[] data = new byte[40000];
            // Seed 1 gives the same bytes on every run.
            new Random(1).nextBytes(data);
            client.getOutputStream().write(data);
            byte[] back = new byte[data.length];
            new DataInputStream(client.getInputStream()).readFully(back);
            assertArrayEquals(data, back);
            assertEquals(protocol, served.get());
            // The server thread has returned and closed its socket, so the next read sees end of
            // stream.
            assertEquals(-1, client.getInputStream().read());

            SessionKey session = client.getSession();
            assertEquals(suite, session.cipherSuiteId);
            assertEquals(protocol, session.getProtocolName());
            // inputDataStream is the server's chain as received: the leaf names the server, and
            // its next() is the test CA.
            assertTrue(session.inputDataStream.cert.getSubjectX500Principal().getName().contains("server"));
            assertTrue(session.inputDataStream.next().cert.getSubjectX500Principal().getName().contains("Test CA"));
            assertNotNull(client.getCipherSuite());
        }
    }

    /** A server certificate that the client does not trust: the client fails with a certificate alert. */
    @Test
    void untrustedServer() throws Exception {
        SslServerSocket server = TestKeys.server(TestKeys.options("rogue.p12", TestKeys.PASSWORD));
        Future<Object> served = TestKeys.serve(server, s -> s);
        SslException e = assertThrows(SslException.class,
                                      () -> TestKeys.connect(server.getLocalPort(), TestKeys.client()));
        // The two ends give different reasons but the same alert; the server's exception arrives
        // as the cause of the ExecutionException.
        assertEquals(2, e.reason);
        assertEquals(SslException.EXCEPTION_CODE_8, e.alert);
        SslException seen = (SslException) assertThrows(ExecutionException.class, served::get).getCause();
        assertEquals(1, seen.reason);
        assertEquals(SslException.EXCEPTION_CODE_8, seen.alert);
    }
}
