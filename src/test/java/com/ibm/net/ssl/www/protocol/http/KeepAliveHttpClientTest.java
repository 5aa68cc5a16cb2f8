/*
 * Exercises the plain HTTP client layer end to end and its parsers on fixed input.
 * requestAndResponse drives a KeepAliveHttpClient against the JDK's HttpServer on loopback, in the
 * order open, writeRequest, readResponse, getResponseStream. parsers feeds literal ASCII text to
 * MessageHeader, HostPatternPool, KeepAliveHeaderParser and ChunkedInputStream and checks what
 * each extracts. digestResponseProof computes an MD5 proof by hand from the values given to
 * DigestState and DigestAuthInfo, and verifyResponse must accept it.
 */
package com.ibm.net.ssl.www.protocol.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import com.ibm.net.ssl.www.protocol.https.HostPatternException;
import com.ibm.net.ssl.www.protocol.https.HostPatternPool;
import com.ibm.net.ssl.www.protocol.https.MessageHeader;
import com.ibm.sslite.TestKeys;
import com.sun.net.httpserver.HttpServer;

class KeepAliveHttpClientTest
{
    /**
     * Builds an in-memory stream of exactly the characters written, CR LF included, so the parsers
     * see a byte-for-byte message.
     */
    static InputStream bytes(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
    }

    /** A request and its response through the client; the body ends where the server closes. */
    @Test
    void requestAndResponse() throws Exception {
        // Port 0 lets the system choose a free port; the URL below reads the chosen port back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(TestKeys.LOOPBACK, 0), 0);
        server.createContext("/x", e -> {
            byte[] b = ("you asked " + e.getRequestURI()).getBytes(StandardCharsets.US_ASCII);
            e.sendResponseHeaders(200, b.length);
            e.getResponseBody().write(b);
            e.close();
        });
        server.start();
        try {
            // The query is kept so the echoed URI shows that getRequestFile carries both path and
            // query, "/x?q=1", into the request line.
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/x?q=1");
            KeepAliveHttpClient client = KeepAliveHttpClient.open(url);
            MessageHeader request = new MessageHeader();
            // A null key stores the request line as the first entry, the same slot where
            // getValue(0) later finds the response's status line.
            request.set(null, "GET " + client.getRequestFile() + " HTTP/1.1");
            request.set("Host", "127.0.0.1");
            request.set("Connection", "close");
            client.writeRequest(request);
            MessageHeader response = new MessageHeader();
            // The response header is filled with the status line at index 0 and the fields after
            // it; the body stream is only taken after this call has consumed the header.
            client.readResponse(response, new ResponseCacheEntry());
            assertEquals("HTTP/1.1 200 OK", response.getValue(0));
            try (InputStream body = client.getResponseStream()) {
                assertEquals("you asked /x?q=1", new String(body.readAllBytes(), StandardCharsets.US_ASCII));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    void parsers() throws Exception {
        MessageHeader header = new MessageHeader();
        // Fields differing only in case are kept as separate entries: 0 is the status line, 1
        // Server, 2 X-A, 3 x-a, so getValue(3) is "2"; "body" lies past the blank line and is not
        // read as a header.
        header.parseHeader(bytes("HTTP/1.1 404 Not Found\r\nServer: test\r\nX-A: 1\r\nx-a: 2\r\n\r\nbody"));
        assertEquals("HTTP/1.1 404 Not Found", header.getValue(0));
        // findValue compares names regardless of case, so "server" finds "Server".
        assertEquals("test", header.findValue("server"));
        assertEquals("2", header.getValue(3));
        // set replaces the existing Server entry in place instead of appending, as the printed
        // order below shows.
        header.set("Server", "other");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        header.print(new PrintStream(printed, true, "US-ASCII"));
        // Each entry is printed with CR LF, the status line without a key, and an empty line ends
        // the block.
        assertEquals("HTTP/1.1 404 Not Found\r\nServer: other\r\nX-A: 1\r\nx-a: 2\r\n\r\n", printed.toString("US-ASCII"));
        header.reset();
        assertNull(header.getValue(0));

        HostPatternPool pool = new HostPatternPool();
        // An exact name matches regardless of case, "*." matches names under that domain,
        // example.com matches neither, and a star inside a label is rejected with
        // HostPatternException.
        pool.add("localhost", "exact");
        pool.add("*.example.org", "domain");
        assertEquals("exact", pool.match("LOCALHOST"));
        assertEquals("domain", pool.match("www.example.org"));
        assertNull(pool.match("example.com"));
        assertThrows(HostPatternException.class, () -> pool.add("a*b", "bad"));

        // Parameters split on commas, names match regardless of case, quotes around a value are
        // dropped, and an absent name yields the supplied default of 5.
        KeepAliveHeaderParser parser = new KeepAliveHeaderParser("timeout=15, max=\"100\"");
        assertEquals(15, parser.findInt("timeout", 5));
        assertEquals(100, parser.findInt("MAX", 5));
        assertEquals(5, parser.findInt("other", 5));

        KeepAliveHttpClient owner = new KeepAliveHttpClient();
        owner.noKeepAlive = true;
        MessageHeader trailer = new MessageHeader();
        // Chunk sizes are hex: 5 yields "hello", 7 yields ", world" with ";x=y" skipped, 0 ends
        // the body and "T: v" goes into the trailer header; "next" after the blank line is never
        // returned, so later reads give -1.
        InputStream chunked = new ChunkedInputStream(bytes("5\r\nhello\r\n7;x=y\r\n, world\r\n0\r\nT: v\r\n\r\nnext"),
                                                     owner, trailer);
        assertEquals("hello, world", new String(chunked.readAllBytes(), StandardCharsets.US_ASCII));
        assertEquals("v", trailer.findValue("T"));
        assertEquals(-1, chunked.read());
    }

    /**
     * Lower-case hex MD5 of the ASCII bytes, the form the proof is compared in.
     */
    static String md5(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.US_ASCII)));
    }

    /** The server's digest proof is checked under the nonce count the request sent (lower-case hex). */
    @Test
    void digestResponseProof() throws Exception {
        DigestState state = new DigestState();
        state.setNonce("n");
        state.setQop("auth");
        state.setAlgorithm("MD5");
        for (int i = 0; i < 10; i++) state.refreshCnonce();
        DigestAuthInfo info = new DigestAuthInfo(false, "localhost", 443, "r", "Digest",
                                                 new PasswordAuthentication("u", "p".toCharArray()), state);
        // the parts as the digest joins them, with its hidden (empty) separators; the count is 10
        String proof = md5(md5("u" + "r" + "p") + "n" + "a" + DigestState.cnonceOf(state) + md5("/a"));
        // verifyResponse gets the proof after an equals sign, the method, and the URL whose path
        // "/a" was hashed above; returning without an exception is the pass condition.
        info.verifyResponse("=" + proof, "GET", new URL("http://localhost/a"));
    }
}
