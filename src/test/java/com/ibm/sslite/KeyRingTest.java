/*
 * Tests KeyRing's chain checks, key lookup and load errors, and the key stores that feed
 * SslOptions. chain builds streams from the PKCS12 test stores with each issuer linked behind its
 * leaf, so next() walks upward. trust() gives a fresh ring of certificates on each call.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyRingTest
{
    /**
     * Wraps the first two certificates of the alias's chain and links the second behind the first,
     * so leaf.next() is the issuer; a chain of one certificate fails with an index error.
     */
    static SslDataStream chain(String store, String alias) throws Exception {
        Certificate[] certs = TestKeys.store(store).getCertificateChain(alias);
        SslDataStream leaf = new SslDataStream(certs[0].getEncoded(), (String) null);
        new SslDataStream(certs[1].getEncoded(), (String) null).link(leaf, true);
        return leaf;
    }

    static KeyRing trust() throws Exception {
        KeyRing ring = new KeyRing();
        // A null password loads the store's certificates rather than its keys, as TestKeys.options
        // also relies on.
        ring.load(TestKeys.store("trust.p12"), null);
        return ring;
    }

    @Test
    void verifyAndContainsOnCaSignedChain() throws Exception {
        SslDataStream leaf = chain("server.p12", "server");
        assertTrue(trust().verify(leaf, false));
        assertTrue(trust().contains(leaf, false));
        assertFalse(new KeyRing().contains(leaf, false));
        // the rogue's self-signed certificate is not trusted
        KeyStore rogue = TestKeys.store("rogue.p12");
        SslDataStream alone = new SslDataStream(rogue.getCertificate("rogue").getEncoded(), (String) null);
        // A stream with nothing linked is its own next, so the self-signed certificate stands as
        // its own issuer.
        assertSame(alone, alone.next());
        assertFalse(trust().verify(alone, false));
        // signed by another key than its issuer's: reason 2
        leaf.next().link(alone, true);
        assertEquals(2, assertThrows(SslStateException.class, () -> alone.verify(true)).reason);
    }

    @Test
    void keyItemsAndFlags() throws Exception {
        KeyRing ring = new KeyRing();
        ring.load(TestKeys.store("client.p12"), TestKeys.PASSWORD);
        SslDataStream key = ring.find(1, false, true);
        // The key item loaded with a password reports flags 4; under -1 the ring lists both chain
        // certificates, but none as TRUSTED.
        assertEquals(4, ring.getFlags(key));
        assertEquals(2, ring.getCertificates(-1).length);
        assertEquals(0, ring.getCertificates(KeyRing.TRUSTED).length);
        // the CertificateRequest's names pick the key by its issuer
        byte[] ca = key.next().cert.getSubjectX500Principal().getEncoded();
        // Builds a name list as a two-byte length and then the DER subject; only the low length
        // byte is set, which holds for names under 256 bytes.
        byte[] names = new byte[ca.length + 2];
        names[1] = (byte) ca.length;
        System.arraycopy(ca, 0, names, 2, ca.length);
        assertSame(key, ring.findAll(names, 0, names.length, 1, false)[0]);
        // A zero-length list matches nothing and gives null, not an empty array.
        assertEquals(null, ring.findAll(names, 0, 0, 1, false));
        // A wrong password gives reason 3 here, while FileKeyStore below reports it as an
        // IOException.
        assertEquals(3, assertThrows(SslStateException.class,
                () -> new KeyRing().load(TestKeys.store("client.p12"), "wrong")).reason);
    }

    /** Keys from a key store image with its password serve a handshake; an image without one gives trust. */
    @Test
    void keyStoresServeHandshake() throws Exception {
        PasswordKeyStore keys = new PasswordKeyStore();
        keys.load(TestKeys.bytes("server.p12"), TestKeys.PASSWORD);
        SslOptions serverOptions = new SslOptions();
        serverOptions.addHandler(keys);
        ByteKeyStore trust = new ByteKeyStore();
        trust.load(TestKeys.bytes("trust.p12"));
        SslOptions clientOptions = new SslOptions();
        clientOptions.addHandler(trust);

        SslServerSocket server = TestKeys.server(serverOptions);
        // The server reads one byte and the client writes 7, so a match means the handshake passed
        // with the server's key and the client's trust. served.get() waits on the server thread.
        Future<Integer> served = TestKeys.serve(server, s -> s.getInputStream().read());
        try (SslSocket client = TestKeys.connect(server.getLocalPort(), clientOptions)) {
            client.getOutputStream().write(7);
            assertEquals(7, served.get());
        }
    }

    @Test
    void fileKeyStore(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("server.p12");
        Files.write(file, TestKeys.bytes("server.p12"));
        FileKeyStore keys = new FileKeyStore(file.toString());
        keys.load(TestKeys.PASSWORD);
        assertNotNull(keys.find(1, false, true));
        assertThrows(IOException.class, () -> new FileKeyStore(file.toString()).load("wrong"));
    }
}
