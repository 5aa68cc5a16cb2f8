/*
 * Runs one SSL 3.0 or TLS 1.0 connection over the socket's base streams. writeRecord and
 * readRecord frame records, each direction's State encrypts and MACs them, and dispatch sorts
 * incoming records into handshake bytes, application data, cipher changes and alerts. handshake,
 * run when SocketEngine is built and again when read meets a renegotiation, drives clientHandshake
 * or serverHandshake through send and nextMessage, keeping every message except HelloRequest in
 * transcript for the Finished and CertificateVerify hashes. changeKeys derives pending States from
 * the master secret; they take effect only at ChangeCipherSpec.
 */
package com.ibm.sslite;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The record layer and the handshake of SSL 3.0 and TLS 1.0 with RSA key exchange.
 */
final class SslConnection
{
    // suite id, cipher (index into ciphers), key length, IV length (the block size; 0: stream), MAC
    private static final int[][] suites = {
        { 0x002F, 2, 16, 16, SslDataStream.HASH_SHA1 },
        { 0x0035, 2, 32, 16, SslDataStream.HASH_SHA1 },
        { 0x000A, 1, 24, 8, SslDataStream.HASH_SHA1 },
        { 0x0005, 0, 16, 0, SslDataStream.HASH_SHA1 },
        { 0x0004, 0, 16, 0, SslDataStream.HASH_MD5 } };
    /**
     * Indexed by the second column of suites: index 0 is used as a stream cipher, 1 and 2 are run
     * in CBC mode by State.
     */
    private static final String[] ciphers = { "RC4", "DESede", "AES" };
    /**
     * Sender values mixed into the SSL 3.0 Finished hash, one per side; TLS uses the labels in
     * finished instead.
     */
    private static final byte[] CLIENT_SENDER = { 0x43, 0x4C, 0x4E, 0x54 };
    private static final byte[] SERVER_SENDER = { 0x53, 0x52, 0x56, 0x52 };

    private final SocketEngine engine;
    private final SslSocket socket;
    private final boolean client;
    private final boolean keepBase;
    private final int port;
    SslOptions options;
    InputStream rawInput;
    OutputStream rawOutput;
    /**
     * When set, read and available bypass the record layer and use the base input stream directly.
     */
    boolean passThrough;
    SessionKey session;
    int version;

    /**
     * read and handshake hold readLock, so reads wait while a handshake runs; writeRecord holds
     * writeLock so records from different threads never interleave.
     */
    private final Object readLock = new Object();
    private final Object writeLock = new Object();
    /**
     * Start with no cipher or MAC; sendFinished installs the pending write state, dispatch the
     * pending read state when ChangeCipherSpec arrives.
     */
    private State readState = new State();
    private State writeState = new State();
    private State pendingRead;
    private State pendingWrite;
    /**
     * Whether a valid record header has been read yet; readRecord uses it to choose between a
     * silent close and a fatal alert.
     */
    private boolean anyRecord;
    private boolean established;
    private boolean inputClosed;
    private boolean closed;
    /**
     * Set by a received ChangeCipherSpec; receiveFinished requires and clears it, so a Finished
     * without a preceding cipher change is rejected.
     */
    private boolean peerChangedCipher;
    /**
     * Set by a no-certificate warning alert; nextMessage then returns null once instead of waiting
     * for a Certificate message.
     */
    private boolean noCertificate;

    private int recordType;
    private byte[] record;
    /**
     * Every handshake message of the current handshake except HelloRequest, sent and received;
     * reset when each handshake starts.
     */
    private final ByteArrayOutputStream transcript = new ByteArrayOutputStream();
    /**
     * Transcript length before the message nextMessage last returned, so receiveFinished can hash
     * everything before the peer's Finished.
     */
    private int messageStart;
    /**
     * Handshake bytes not yet split into messages; a message may span records and a record may
     * hold several messages.
     */
    private byte[] handshakeBytes = new byte[0];
    /**
     * Decrypted application data; bytes before appPos have already been returned by read.
     */
    private byte[] appData = new byte[0];
    private int appPos;
    private byte[] clientRandom;
    private byte[] serverRandom;

    SslConnection(SocketEngine engine, SslSocket socket, SslOptions options, boolean client,
                  int port, boolean keepBase) throws IOException {
        this.engine = engine;
        this.socket = socket;
        this.options = options;
        this.client = client;
        this.port = port;
        this.keepBase = keepBase;
        rawInput = socket.getBaseInputStream();
        rawOutput = socket.getBaseOutputStream();
    }

    void setOptions(SslOptions options) {
        this.options = options;
    }

    // ---- application data

    int read(byte[] buf, int off, int len) throws IOException {
        // Loops until application data is buffered, since a record may carry handshake, alert or
        // cipher-change content instead.
        synchronized (readLock) {
            while (appPos == appData.length) {
                if (passThrough) return rawInput.read(buf, off, len);
                if (closed || inputClosed) return -1;
                // A clean end of stream before a record header ends input: -1 now and on every
                // later call.
                if (!readRecord()) {
                    inputClosed = true;
                    return -1;
                }
                dispatch();
                // Handshake bytes after the handshake mean renegotiation: a client accepts only
                // HelloRequest (type 0) and runs a full handshake; a server leaves the ClientHello
                // buffered for serverHandshake.
                if (handshakeBytes.length > 0) {
                    // the peer starts a new handshake
                    if (client && (nextMessage()[0] != 0)) throw fail(SslException.EXCEPTION_CODE_1);
                    handshake(true);
                }
            }
            // Returns at most len buffered bytes; e.g. 100 buffered and len 40 gives 40 now, the
            // other 60 on later calls without reading a record.
            int n = Math.min(len, appData.length - appPos);
            System.arraycopy(appData, appPos, buf, off, n);
            appPos += n;
            return n;
        }
    }

    int available() throws IOException {
        return (appData.length - appPos) + (passThrough ? rawInput.available() : 0);
    }

    void writeRecord(int type, byte[] buf, int off, int len, int flag) throws IOException {
        synchronized (writeLock) {
            if (closed) throw new IOException("connection closed");
            // Before a version is negotiated, record headers carry 3.0.
            int v = (version != 0) ? version : 0x0300;
            do {
                // Records hold at most 16384 bytes; e.g. 40000 bytes go as 16384, 16384 and 7232.
                // The do-while sends one record even when len is 0.
                int n = Math.min(len, 16384);
                byte[] body = writeState.seal(type, v, buf, off, n);
                byte[] out = new byte[5 + body.length];
                out[0] = (byte) type;
                out[1] = (byte) (v >> 8);
                out[2] = (byte) v;
                out[3] = (byte) (body.length >> 8);
                out[4] = (byte) body.length;
                System.arraycopy(body, 0, out, 5, body.length);
                rawOutput.write(out);
                off += n;
                len -= n;
            } while (len > 0);
            rawOutput.flush();
        }
    }

    void close() throws IOException {
        if (closed) return;
        try {
            // A warning-level close_notify; failing to send it does not stop the local close.
            writeRecord(21, new byte[] { 1, 0 }, 0, 2, 0);
        } catch (IOException e) {
        }
        shut();
    }

    private void shut() throws IOException {
        closed = true;
        engine.state = 4;
        // The base socket is released unless the engine was made to keep it.
        if (!keepBase) socket.release(false);
    }

    // sends a fatal alert and closes; the exception is for the caller to throw
    private SslException fail(int alert) {
        try {
            // Level 2 is fatal; the alert goes out under the current write state, so before
            // ChangeCipherSpec it is in the clear.
            if (!closed) writeRecord(21, new byte[] { 2, (byte) alert }, 0, 2, 0);
            shut();
        } catch (IOException e) {
        }
        return new SslException(2, alert, null);
    }

    // ---- records

    private boolean readFully(byte[] b, int off, int len, boolean started) throws IOException {
        // Before any byte arrives, a socket timeout is rethrown once socket.currentTimeout
        // milliseconds have passed; after that timeouts are retried, so a record is never left
        // half read.
        long start = System.currentTimeMillis();
        while (len > 0) {
            int n;
            try {
                n = rawInput.read(b, off, len);
            } catch (SocketTimeoutException e) {
                if (!started && (socket.currentTimeout != 0)
                        && (System.currentTimeMillis() - start >= socket.currentTimeout)) throw e;
                continue;
            }
            // End of stream before any byte is a clean close (false); in the middle of data it is
            // an EOFException.
            if (n < 0) {
                if (started) throw new EOFException();
                return false;
            }
            off += n;
            len -= n;
            started = true;
        }
        return true;
    }

    private boolean readRecord() throws IOException {
        byte[] header = new byte[5];
        if (!readFully(header, 0, 5, false)) return false;
        int type = header[0] & 0xFF;
        int len = ((header[3] & 0xFF) << 8) | (header[4] & 0xFF);
        // Only content types 20 to 23 and major version 3; a body may be at most 18432 bytes,
        // 16384 of data plus 2048 of expansion.
        if ((type < 20) || (type > 23) || (header[1] != 3) || (len > 18432)) {
            // A bad first record closes without an alert and throws kind 4; after valid records it
            // is a fatal alert.
            if (anyRecord) throw fail(SslException.EXCEPTION_CODE_1);
            shut();
            throw new SslException(4, 0, null);
        }
        anyRecord = true;
        byte[] body = new byte[len];
        readFully(body, 0, len, true);
        // Decrypting and checking the MAC also advances the read state's sequence number.
        record = readState.open(type, version, body);
        if (record == null) throw fail(SslException.EXCEPTION_CODE_2);
        recordType = type;
        return true;
    }

    private void dispatch() throws IOException {
        switch (recordType) {
        case 22:
            // Handshake records are only buffered; nextMessage splits them into messages.
            handshakeBytes = concat(handshakeBytes, record);
            break;
        case 23:
            if (!established) throw fail(SslException.EXCEPTION_CODE_1);
            // Keeps the unread remainder before the new data, so appPos restarts at 0.
            appData = concat(Arrays.copyOfRange(appData, appPos, appData.length), record);
            appPos = 0;
            break;
        case 20:
            // A ChangeCipherSpec is valid only after changeKeys made a pending read state, and its
            // body must be one byte.
            if ((pendingRead == null) || (record.length != 1)) throw fail(SslException.EXCEPTION_CODE_1);
            readState = pendingRead;
            pendingRead = null;
            peerChangedCipher = true;
            break;
        default:
            if (record.length != 2) throw fail(SslException.EXCEPTION_CODE_1);
            // A fatal alert shuts the connection and throws the peer's description; warnings only
            // mark state.
            if (record[0] == 2) {
                shut();
                throw new SslException(1, record[1] & 0xFF, null);
            }
            // Description 0, close_notify, ends input, so read returns -1.
            if (record[1] == 0) inputClosed = true;
            // EXCEPTION_CODE_7 is the warning clientHandshake sends in SSL 3.0 when it has no
            // certificate.
            if (record[1] == SslException.EXCEPTION_CODE_7) noCertificate = true;
        }
    }

    // ---- handshake messages

    private byte[] nextMessage() throws IOException {
        for (;;) {
            if (handshakeBytes.length >= 4) {
                // Length is the three-byte field after the type plus the 4-byte header; e.g.
                // header 02 00 00 46 gives a 74-byte message.
                int n = 4 + (((handshakeBytes[1] & 0xFF) << 16) | ((handshakeBytes[2] & 0xFF) << 8)
                        | (handshakeBytes[3] & 0xFF));
                if (handshakeBytes.length >= n) {
                    byte[] m = Arrays.copyOfRange(handshakeBytes, 0, n);
                    handshakeBytes = Arrays.copyOfRange(handshakeBytes, n, handshakeBytes.length);
                    // Taken before the message is appended, so it marks where this message begins
                    // in the transcript.
                    messageStart = transcript.size();
                    // HelloRequest stays out of the transcript, as in send.
                    if (m[0] != 0) transcript.writeBytes(m);
                    return m;
                }
            }
            // Complete buffered messages come first; only when none is complete does a
            // no-certificate warning become a null message.
            if (noCertificate) {
                noCertificate = false;
                return null;
            }
            // Input ending mid-handshake is thrown as kind 1 with description 0.
            if (inputClosed || !readRecord()) {
                shut();
                throw new SslException(1, 0, null);
            }
            dispatch();
        }
    }

    private Reader expect(int type) throws IOException {
        byte[] m = nextMessage();
        // Type -1 accepts any message; a null from a no-certificate warning is never accepted.
        if ((m == null) || ((type >= 0) && (m[0] != type))) throw fail(SslException.EXCEPTION_CODE_1);
        return new Reader(m);
    }

    private void send(int type, byte[] body) throws IOException {
        Out m = new Out();
        m.u8(type);
        m.u24(body.length);
        m.writeBytes(body);
        byte[] b = m.toByteArray();
        if (type != 0) transcript.writeBytes(b);
        writeRecord(22, b, 0, b.length, 0);
    }

    // ---- handshake

    /**
     * Asks for a new handshake on the open connection: a client runs it, a server
     * sends HelloRequest and runs it when the client answers.
     */
    void renegotiate() throws IOException {
        // A server's HelloRequest has an empty body; the handshake runs later, when read finds the
        // client's ClientHello.
        if (client) handshake(true);
        else send(0, new byte[0]);
    }

    void handshake(boolean again) throws IOException {
        synchronized (readLock) {
            // A renegotiating server's ClientHello is still in handshakeBytes and enters this
            // fresh transcript when read.
            transcript.reset();
            try {
                // A mode below 0x0300 allows neither SSL 3.0 nor TLS, so nothing is sent.
                if (options.getMode() < 0x0300) throw fail(SslException.EXCEPTION_CODE_6);
                if (client) clientHandshake(again); else serverHandshake();
                // The options decide last, given the session and the SHA-1 of the peer's first
                // certificate, or null when the peer sent none.
                if (!options.allowOpenWith(socket.correlator, session, session.inputDataStream == null ? null
                        : Crypto.digest(SslDataStream.HASH_SHA1, 0, session.inputDataStream.getData(), 0,
                                        session.inputDataStream.getData().length, null, 0))) throw fail(SslException.EXCEPTION_CODE_6);
            } catch (IOException e) {
                // fail has already shut the connection; other I/O errors shut it here.
                if (!closed) shut();
                throw e;
            } catch (RuntimeException e) {
                // Runtime errors, such as Reader reading past a short message, become a fatal
                // alert.
                throw fail(SslException.EXCEPTION_CODE_6);
            }
            session.lastAccessedTime = System.currentTimeMillis();
            established = true;
            // Only the first handshake releases the socket; renegotiations do not.
            if (!again) socket.release(true);
        }
    }

    private void clientHandshake(boolean again) throws IOException {
        int max = options.getMode();
        // Client sessions are cached per options id, peer address and port, joined by colons.
        Object cacheKey = options.id + ":" + socket.getInetAddress().getHostAddress() + ":" + port;
        // A renegotiation never resumes; lookup drops sessions older than the low-level timeout.
        SessionKey cached = again ? null
                : SessionKey.lookup(SessionKey.clientSessions, cacheKey, options.timeouts[SslOptions.levelLow]);
        int[][] offered = enabledSuites();
        clientRandom = Crypto.randomBytes(32);
        Out hello = new Out();
        // The client offers its highest allowed version; the server names the one used.
        hello.u16(max);
        hello.writeBytes(clientRandom);
        byte[] sid = (cached == null) ? new byte[0] : cached.id;
        hello.u8(sid.length);
        hello.writeBytes(sid);
        hello.u16(2 * offered.length);
        for (int i = 0; i < offered.length; i++) hello.u16(offered[i][0]);
        hello.u8(options.compressionMethods.length);
        hello.writeBytes(options.compressionMethods);
        send(1, hello.toByteArray());

        Reader r = expect(2);
        int v = r.u16();
        // The server's version must be at most the offered one and at least 3.0, with 3.0 allowed
        // only by allowV3.
        if ((v > max) || (v < 0x0300) || ((v == 0x0300) && !options.allowV3)) throw fail(SslException.EXCEPTION_CODE_19);
        version = v;
        serverRandom = r.bytes(32);
        byte[] id = r.bytes(r.u8());
        // The suite must be one offered and the compression one of the options' methods.
        int[] suite = suite(offered, r.u16());
        int compression = r.u8();
        if ((suite == null) || (indexOf(options.compressionMethods, compression) < 0)) throw fail(SslException.EXCEPTION_CODE_13);

        // A server echoing the cached id resumes that session, which must keep the same suite and
        // version.
        if ((cached != null) && Arrays.equals(id, cached.id)) {
            if ((cached.cipherSuiteId != suite[0]) || (cached.version != v)) throw fail(SslException.EXCEPTION_CODE_13);
            session = cached;
            changeKeys(suite);
            // When resuming, the server sends Finished first.
            receiveFinished(false);
            sendFinished(true);
            return;
        }

        SessionKey s = new SessionKey();
        s.version = v;
        s.id = id;
        s.cipherSuiteId = suite[0];
        if (!options.allowOpen(socket.correlator, s)) throw fail(SslException.EXCEPTION_CODE_6);
        SslDataStream peer = readChain(expect(11));
        if (peer == null) throw fail(SslException.EXCEPTION_CODE_6);
        checkPeer(peer);
        s.inputDataStream = peer;

        Reader m = expect(-1);
        byte[] names = null;
        // Type 13 is an optional CertificateRequest: the certificate types are skipped and the CA
        // names kept; ServerHelloDone must follow either way.
        if (m.type() == 13) {
            m.bytes(m.u8());
            names = m.bytes(m.u16());
            m = expect(14);
        }
        if (m.type() != 14) throw fail(SslException.EXCEPTION_CODE_1);
        SslDataStream item = null;
        // Only a CertificateRequest leads to a certificate, from a key item whose chain names one
        // of the CAs.
        if (names != null) {
            item = options.findItem(socket.correlator, names, 0, names.length, 1, false);
            if (item != null) {
                item.selectSlot(this, false, true);
                send(11, chain(item));
            } else if (v == 0x0300) {
                writeRecord(21, new byte[] { 1, SslException.EXCEPTION_CODE_7 }, 0, 2, 0);
            } else {
                send(11, new byte[3]);
            }
            s.outputDataStream = item;
        }

        // The pre-master secret is 48 random bytes whose first two carry the version offered in
        // ClientHello, not the negotiated one.
        byte[] pre = Crypto.randomBytes(48);
        pre[0] = (byte) (max >> 8);
        pre[1] = (byte) max;
        byte[] encrypted;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, peer.cert.getPublicKey());
            encrypted = rsa.doFinal(pre);
        } catch (GeneralSecurityException e) {
            throw fail(SslException.EXCEPTION_CODE_9);
        }
        Out exchange = new Out();
        // TLS puts a two-byte length before the encrypted secret; SSL 3.0 sends it bare.
        if (v != 0x0300) exchange.u16(encrypted.length);
        exchange.writeBytes(encrypted);
        send(16, exchange.toByteArray());
        s.masterSecret = masterSecret(pre);
        // Must be set before CertificateVerify, changeKeys and Finished, which read its master
        // secret.
        session = s;
        if (item != null) {
            // Signs the 36-byte hash of all messages so far, up to ClientKeyExchange.
            byte[] signature = item.generateSignature(handshakeHash(transcript.size(), new byte[0]), 0, 36, 0);
            Out verify = new Out();
            verify.u16(signature.length);
            verify.writeBytes(signature);
            send(15, verify.toByteArray());
        }
        changeKeys(suite);
        sendFinished(true);
        receiveFinished(false);
        // Only sessions with a non-empty server id can be resumed, so only those are cached.
        if (id.length > 0) s.cache(SessionKey.clientSessions, cacheKey);
    }

    private void serverHandshake() throws IOException {
        Reader r = expect(1);
        // The lower of the client's version and the options' mode; e.g. 0x0301 with mode 0x0300
        // gives SSL 3.0.
        int v = Math.min(r.u16(), options.getMode());
        clientRandom = r.bytes(32);
        byte[] id = r.bytes(r.u8());
        int[] offered = new int[r.u16() / 2];
        for (int i = 0; i < offered.length; i++) offered[i] = r.u16();
        byte[] compressions = r.bytes(r.u8());
        if ((v < 0x0300) || ((v == 0x0300) && !options.allowV3)) throw fail(SslException.EXCEPTION_CODE_19);
        version = v;
        int[][] enabled = enabledSuites();
        int[] suite = null;
        // The client's order decides: its first offer that is enabled here wins.
        for (int i = 0; (suite == null) && (i < offered.length); i++) suite = suite(enabled, offered[i]);
        int compression = -1;
        // The options' order decides: their first method the client also lists.
        for (int i = 0; (compression < 0) && (i < options.compressionMethods.length); i++)
            if (indexOf(compressions, options.compressionMethods[i] & 0xFF) >= 0) compression = options.compressionMethods[i] & 0xFF;
        if ((suite == null) || (compression < 0)) throw fail(SslException.EXCEPTION_CODE_6);
        serverRandom = Crypto.randomBytes(32);

        // Keyed by a list of options id and session id; ByteBuffer.wrap makes the id compare by
        // content rather than array identity.
        SessionKey cached = (id.length == 0) ? null
                : SessionKey.lookup(SessionKey.serverSessions, Arrays.asList(options.id, ByteBuffer.wrap(id)),
                                    options.timeouts[SslOptions.levelLow]);
        int i = 0;
        while ((cached != null) && (i < offered.length) && (offered[i] != cached.cipherSuiteId)) i++;
        // Resumption needs the cached version to equal the negotiated one and its suite among the
        // client's offers.
        if ((cached != null) && (cached.version == v) && (i < offered.length)) {
            session = cached;
            // Looked up in the full table, not the enabled list.
            suite = suite(suites, cached.cipherSuiteId);
            sendServerHello(cached, compression);
            changeKeys(suite);
            // When resuming, the server sends Finished first.
            sendFinished(false);
            receiveFinished(true);
            return;
        }

        SessionKey s = new SessionKey();
        s.version = v;
        // A new session gets 32 random bytes as its id.
        s.id = Crypto.randomBytes(32);
        s.cipherSuiteId = suite[0];
        if (!options.allowOpen(socket.correlator, s)) throw fail(SslException.EXCEPTION_CODE_6);
        SslDataStream item = options.findItem(socket.correlator, null, 0, 0, 1, false);
        if (item == null) throw fail(SslException.EXCEPTION_CODE_6);
        item.selectSlot(this, false, false);
        s.outputDataStream = item;
        sendServerHello(s, compression);
        send(11, chain(item));
        // A client certificate is requested only when options.debug is set.
        if (options.debug) send(13, certificateRequest());
        send(14, new byte[0]);

        SslDataStream peer = null;
        // The answer may be a Certificate, an empty list or, in SSL 3.0, a no-certificate warning
        // read as null; the last two continue without a peer only when shouldRetry allows.
        if (options.debug) {
            byte[] m = nextMessage();
            if ((m != null) && (m[0] != 11)) throw fail(SslException.EXCEPTION_CODE_1);
            if ((m == null) || ((peer = readChain(new Reader(m))) == null)) {
                if (!options.shouldRetry(socket.correlator)) throw fail(SslException.EXCEPTION_CODE_6);
            } else {
                checkPeer(peer);
            }
            s.inputDataStream = peer;
        }

        Reader exchange = expect(16);
        // SSL 3.0 sends the encrypted secret as the whole body, TLS after a two-byte length.
        byte[] encrypted = exchange.bytes(v == 0x0300 ? exchange.remaining() : exchange.u16());
        byte[] pre;
        try {
            pre = item.decrypt(0, options, encrypted, 0, encrypted.length);
        } catch (RuntimeException e) {
            pre = null;
        }
        // a key exchange that does not decrypt goes on with a random secret and fails at Finished
        if ((pre == null) || (pre.length != 48)) pre = Crypto.randomBytes(48);
        s.masterSecret = masterSecret(pre);
        session = s;
        if (peer != null) {
            // Hashed before CertificateVerify is read, so it covers the messages up to
            // ClientKeyExchange, as the client signed them.
            byte[] hash = handshakeHash(transcript.size(), new byte[0]);
            Reader verify = expect(15);
            byte[] signature = verify.bytes(verify.u16());
            try {
                // NONEwithRSA checks the PKCS#1 signature over the raw 36-byte hash without
                // digesting it again.
                Signature checker = Signature.getInstance("NONEwithRSA");
                checker.initVerify(peer.cert.getPublicKey());
                checker.update(hash);
                if (!checker.verify(signature)) throw fail(v == 0x0300 ? SslException.EXCEPTION_CODE_6 : SslException.EXCEPTION_CODE_17);
            } catch (GeneralSecurityException e) {
                throw fail(v == 0x0300 ? SslException.EXCEPTION_CODE_6 : SslException.EXCEPTION_CODE_17);
            }
        }
        // In a full handshake the client sends Finished first.
        changeKeys(suite);
        receiveFinished(true);
        sendFinished(false);
        s.cache(SessionKey.serverSessions, Arrays.asList(options.id, ByteBuffer.wrap(s.id)));
    }

    private void sendServerHello(SessionKey s, int compression) throws IOException {
        Out hello = new Out();
        hello.u16(version);
        hello.writeBytes(serverRandom);
        hello.u8(s.id.length);
        hello.writeBytes(s.id);
        hello.u16(s.cipherSuiteId);
        hello.u8(compression);
        send(2, hello.toByteArray());
    }

    private byte[] certificateRequest() {
        Out names = new Out();
        for (int i = 0; i < options.handlerCount; i++) {
            SslDataStream[] trusted = options.handlers[i].getCertificates(KeyRing.TRUSTED);
            for (int j = 0; j < trusted.length; j++) {
                byte[] name = trusted[j].cert.getSubjectX500Principal().getEncoded();
                names.u16(name.length);
                names.writeBytes(name);
            }
        }
        Out request = new Out();
        // One certificate type, then names as two-byte lengths and DER subjects from every
        // handler's trusted certificates, the format KeyRing.findAll reads.
        request.u8(1);
        request.u8(1); // rsa_sign
        request.u16(names.size());
        request.writeBytes(names.toByteArray());
        return request.toByteArray();
    }

    private void checkPeer(SslDataStream peer) throws SslException {
        boolean allowed;
        try {
            // The last argument tells the options whether the peer is the client.
            allowed = options.attach(socket.correlator, peer, !client);
        } catch (SslStateException e) {
            // STATE_CODE_16 gets its own alert; every other rejection shares one.
            throw fail(e.reason == SslStateException.STATE_CODE_16 ? SslException.EXCEPTION_CODE_11 : SslException.EXCEPTION_CODE_8);
        } catch (RuntimeException e) {
            throw fail(SslException.EXCEPTION_CODE_8);
        }
        if (!allowed) throw fail(SslException.EXCEPTION_CODE_8);
    }

    // the Certificate message's chain, linked towards the root; null when empty
    private SslDataStream readChain(Reader m) throws SslException {
        SslDataStream first = null;
        SslDataStream last = null;
        try {
            // The list's three-byte total bounds the loop; each certificate has its own three-byte
            // length.
            for (int end = m.u24() + m.position(); m.position() < end;) {
                SslDataStream item = new SslDataStream(m.bytes(m.u24()), (String) null);
                // Each certificate is linked as issuer of the one sent before it.
                if (last != null) item.link(last, true);
                else first = item;
                last = item;
            }
        } catch (SslStateException e) {
            throw fail(SslException.EXCEPTION_CODE_8);
        }
        return first;
    }

    private static byte[] chain(SslDataStream item) {
        Out list = new Out();
        // Follows issuer links and stops after a self-issued one; e.g. a 1000-byte leaf and
        // 800-byte CA give an 1806-byte list and 1809-byte body.
        for (SslDataStream y = item; y != null; y = (y.issuer == y) ? null : y.issuer) {
            list.u24(y.getData().length);
            list.writeBytes(y.getData());
        }
        Out body = new Out();
        body.u24(list.size());
        body.writeBytes(list.toByteArray());
        return body.toByteArray();
    }

    private int[][] enabledSuites() {
        // No cipher codes enables every suite in table order; otherwise the options' order is kept
        // and unknown codes dropped, e.g. 0x0035, 0x1234, 0x0005 give two suites.
        if (options.cipherCodes.length == 0) return suites;
        int[][] found = new int[options.cipherCodes.length][];
        int n = 0;
        for (int i = 0; i < options.cipherCodes.length; i++)
            if ((found[n] = suite(suites, options.cipherCodes[i])) != null) n++;
        return Arrays.copyOf(found, n);
    }

    private static int[] suite(int[][] list, int id) {
        for (int i = 0; i < list.length; i++)
            if (list[i][0] == id) return list[i];
        return null;
    }

    private static int indexOf(byte[] b, int value) {
        for (int i = 0; i < b.length; i++)
            if ((b[i] & 0xFF) == value) return i;
        return -1;
    }

    private void sendFinished(boolean fromClient) throws IOException {
        synchronized (writeLock) {
            // ChangeCipherSpec goes under the old state and the Finished under the new; holding
            // writeLock keeps other writes from landing between the switch.
            writeRecord(20, new byte[] { 1 }, 0, 1, 0);
            writeState = pendingWrite;
        }
        // Covers the whole transcript, including the peer's Finished when it came first.
        send(20, finished(fromClient, transcript.size()));
    }

    private void receiveFinished(boolean fromClient) throws IOException {
        byte[] m = nextMessage();
        // The peer's Finished must follow its ChangeCipherSpec, so it arrives under the new read
        // state.
        if ((m == null) || (m[0] != 20) || !peerChangedCipher) throw fail(SslException.EXCEPTION_CODE_1);
        peerChangedCipher = false;
        // The expected value covers the transcript up to messageStart, the messages before this
        // Finished.
        if (!MessageDigest.isEqual(Arrays.copyOfRange(m, 4, m.length), finished(fromClient, messageStart)))
            throw fail(version == 0x0300 ? SslException.EXCEPTION_CODE_6 : SslException.EXCEPTION_CODE_17);
    }

    // ---- secrets

    private byte[] masterSecret(byte[] pre) {
        // 48 bytes from the pre-master secret with the client random first.
        return (version == 0x0300) ? ssl3Expand(pre, clientRandom, serverRandom, 48)
                : prf(pre, "master secret", concat(clientRandom, serverRandom), 48);
    }

    private void changeKeys(int[] suite) throws SslException {
        int macLen = (suite[4] == SslDataStream.HASH_MD5) ? 16 : 20;
        // A MAC key, cipher key and IV per side; e.g. suite 0x002F needs 2 * (20 + 16 + 16) = 104
        // bytes.
        int n = 2 * (macLen + suite[2] + suite[3]);
        byte[] master = session.masterSecret;
        // Key expansion puts the server random first, the reverse of masterSecret.
        byte[] block = (version == 0x0300) ? ssl3Expand(master, serverRandom, clientRandom, n)
                : prf(master, "key expansion", concat(serverRandom, clientRandom), n);
        try {
            // The block runs client MAC, server MAC, client key, server key, client IV, server IV;
            // for 0x002F the client takes bytes 0-20, 40-56, 72-88 and the server 20-40, 56-72,
            // 88-104.
            State c = new State(suite, version, block, 0, 2 * macLen, 2 * (macLen + suite[2]),
                                client ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
            State s = new State(suite, version, block, macLen, 2 * macLen + suite[2],
                                2 * (macLen + suite[2]) + suite[3],
                                client ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE);
            // Each side writes with its own keys and reads with the other's.
            pendingWrite = client ? c : s;
            pendingRead = client ? s : c;
        } catch (GeneralSecurityException e) {
            throw fail(SslException.EXCEPTION_CODE_21);
        }
    }

    private byte[] finished(boolean fromClient, int length) {
        // SSL 3.0 Finished is the 36-byte sender hash; TLS Finished is 12 PRF bytes over the MD5
        // and SHA-1 of the messages.
        if (version == 0x0300) return handshakeHash(length, fromClient ? CLIENT_SENDER : SERVER_SENDER);
        return prf(session.masterSecret, fromClient ? "client finished" : "server finished",
                   handshakeHash(length, null), 12);
    }

    // MD5 and SHA-1 of the handshake messages; for SSL 3.0 with the sender and master secret
    private byte[] handshakeHash(int length, byte[] sender) {
        // Only the first length bytes, so receiveFinished can leave out the message just received.
        byte[] messages = Arrays.copyOf(transcript.toByteArray(), length);
        if (version != 0x0300) return Crypto.digest(Crypto.SIGN_DIGEST, 0, messages, 0, length, null, 0);
        // 16 MD5 bytes and 20 SHA-1 bytes make 36.
        return concat(ssl3Hash("MD5", 48, messages, sender), ssl3Hash("SHA-1", 40, messages, sender));
    }

    private byte[] ssl3Hash(String alg, int padLength, byte[] messages, byte[] sender) {
        MessageDigest md = digest(alg);
        md.update(messages);
        md.update(sender);
        md.update(session.masterSecret);
        // Inner hash of messages, sender, master secret and 0x36 padding; the outer adds master
        // secret and 0x5c padding.
        md.update(pad(0x36, padLength));
        byte[] inner = md.digest();
        md.update(session.masterSecret);
        md.update(pad(0x5c, padLength));
        return md.digest(inner);
    }

    private static byte[] ssl3Expand(byte[] secret, byte[] random1, byte[] random2, int n) {
        MessageDigest md5 = digest("MD5");
        MessageDigest sha = digest("SHA-1");
        byte[] out = new byte[n];
        // Each round gives 16 bytes, MD5 over the secret and a SHA-1 starting with i + 1 copies of
        // the letter for round i; e.g. 104 bytes take 7 rounds, 8 from the last.
        for (int i = 0; i * 16 < n; i++) {
            sha.update(pad('A' + i, i + 1));
            sha.update(secret);
            sha.update(random1);
            sha.update(random2);
            md5.update(secret);
            // digest resets both hashes, so each round starts fresh.
            byte[] d = md5.digest(sha.digest());
            System.arraycopy(d, 0, out, i * 16, Math.min(16, n - i * 16));
        }
        return out;
    }

    private static byte[] prf(byte[] secret, String label, byte[] seed, int n) {
        byte[] s = concat(label.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), seed);
        // Halves share the middle byte when the length is odd; e.g. 48 bytes give 0-24 and 24-48,
        // 5 bytes give 0-3 and 2-5.
        int half = (secret.length + 1) / 2;
        byte[] a = hash("HmacMD5", Arrays.copyOfRange(secret, 0, half), s, n);
        byte[] b = hash("HmacSHA1", Arrays.copyOfRange(secret, secret.length - half, secret.length), s, n);
        // The TLS 1.0 PRF is the XOR of the HMAC-MD5 and HMAC-SHA1 expansions.
        for (int i = 0; i < n; i++) a[i] ^= b[i];
        return a;
    }

    private static byte[] hash(String alg, byte[] secret, byte[] seed, int n) {
        try {
            Mac mac = Mac.getInstance(alg);
            mac.init(new SecretKeySpec(secret, alg));
            byte[] out = new byte[n];
            byte[] a = seed;
            for (int p = 0; p < n;) {
                // a is A(i), the MAC of the previous A starting from the seed; each chunk is the
                // MAC of A(i) then the seed, cut to what n still needs.
                a = mac.doFinal(a);
                mac.update(a);
                byte[] d = mac.doFinal(seed);
                System.arraycopy(d, 0, out, p, Math.min(d.length, n - p));
                p += d.length;
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new SslStateException(SslStateException.STATE_CODE_6);
        }
    }

    static MessageDigest digest(String alg) {
        try {
            return MessageDigest.getInstance(alg);
        } catch (GeneralSecurityException e) {
            throw new SslStateException(SslStateException.STATE_CODE_6);
        }
    }

    static byte[] pad(int value, int n) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) value);
        return b;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * One direction's cipher and MAC; with none, records go as they are.
     */
    static final class State
    {
        private Cipher cipher;
        private Mac hmac;
        private MessageDigest md;
        private byte[] macKey;
        private int macLength;
        private int block;
        /**
         * Starts at 0 in each new State, so it restarts at every cipher change.
         */
        private long sequence;

        State() {
        }

        State(int[] suite, int version, byte[] keys, int macOffset, int keyOffset, int ivOffset, int mode)
                throws GeneralSecurityException {
            // MD5 suites give a 16-byte MAC, SHA-1 suites 20.
            macLength = (suite[4] == SslDataStream.HASH_MD5) ? 16 : 20;
            macKey = Arrays.copyOfRange(keys, macOffset, macOffset + macLength);
            // SSL 3.0 builds its keyed MAC from a plain digest; TLS uses HMAC.
            if (version == 0x0300) {
                md = digest(macLength == 16 ? "MD5" : "SHA-1");
            } else {
                hmac = Mac.getInstance(macLength == 16 ? "HmacMD5" : "HmacSHA1");
                hmac.init(new SecretKeySpec(macKey, hmac.getAlgorithm()));
            }
            block = suite[3];
            String alg = ciphers[suite[1]];
            SecretKeySpec key = new SecretKeySpec(keys, keyOffset, suite[2], alg);
            // Block 0 marks a stream cipher; block ciphers use CBC without padding, since seal and
            // open pad themselves. One Cipher serves every record, so each record's CBC chain
            // continues from the previous record's last block.
            if (block == 0) {
                cipher = Cipher.getInstance(alg);
                cipher.init(mode, key);
            } else {
                cipher = Cipher.getInstance(alg + "/CBC/NoPadding");
                cipher.init(mode, key, new IvParameterSpec(keys, ivOffset, block));
            }
        }

        private byte[] mac(int type, int version, byte[] b, int off, int len) {
            Out h = new Out();
            // The sequence number as 8 big-endian bytes, 3 + 3 + 2.
            h.u24((int) (sequence >>> 40));
            h.u24((int) (sequence >>> 16));
            h.u16((int) sequence);
            h.u8(type);
            // TLS also MACs the record version; SSL 3.0 does not.
            if (md == null) h.u16(version);
            h.u16(len);
            // Each MAC, sent or checked, advances the number, even when open rejects the record.
            sequence++;
            if (md == null) {
                hmac.update(h.toByteArray());
                hmac.update(b, off, len);
                return hmac.doFinal();
            }
            // SSL 3.0 MAC: hash of key, 0x36 padding, header and data, then hash of key, 0x5c
            // padding and that inner hash.
            int padLength = (macLength == 16) ? 48 : 40;
            md.update(macKey);
            md.update(pad(0x36, padLength));
            md.update(h.toByteArray());
            md.update(b, off, len);
            byte[] inner = md.digest();
            md.update(macKey);
            md.update(pad(0x5c, padLength));
            return md.digest(inner);
        }

        byte[] seal(int type, int version, byte[] b, int off, int len) {
            if (cipher == null) return Arrays.copyOfRange(b, off, off + len);
            byte[] m = mac(type, version, b, off, len);
            // Pads data, MAC and length byte to a block multiple; e.g. 10 data bytes, 20-byte MAC
            // and 16-byte blocks give padLength 1 and 32 bytes. For stream ciphers -1 makes pad
            // and length byte vanish.
            int padLength = (block == 0) ? -1 : (block - (len + m.length + 1) % block) % block;
            byte[] plain = new byte[len + m.length + padLength + 1];
            System.arraycopy(b, off, plain, 0, len);
            System.arraycopy(m, 0, plain, len, m.length);
            Arrays.fill(plain, len + m.length, plain.length, (byte) padLength);
            return cipher.update(plain);
        }

        // the plain content, or null when padding or MAC are wrong
        byte[] open(int type, int version, byte[] b) {
            if (cipher == null) return b;
            // Block cipher input must be whole blocks.
            if ((b.length == 0) || ((block != 0) && (b.length % block != 0))) return null;
            byte[] plain = cipher.update(b);
            int n = plain.length;
            if (block != 0) {
                int padLength = plain[n - 1] & 0xFF;
                n -= padLength + 1;
                // SSL 3.0 only needs the pad shorter than a block; TLS needs every pad byte equal
                // to the pad length.
                if ((n < 0) || ((md != null) && (padLength >= block))) return null;
                for (int i = n; (md == null) && (i < plain.length); i++)
                    if (plain[i] != (byte) padLength) return null;
            }
            // The MAC is the last macLength bytes before the pad.
            n -= macLength;
            if (n < 0) return null;
            byte[] m = mac(type, version, plain, 0, n);
            if (!MessageDigest.isEqual(m, Arrays.copyOfRange(plain, n, n + macLength))) return null;
            return Arrays.copyOf(plain, n);
        }
    }

    static final class Out extends ByteArrayOutputStream
    {
        void u8(int v) {
            write(v);
        }

        void u16(int v) {
            write(v >> 8);
            write(v);
        }

        /**
         * Low 24 bits big-endian; write keeps only the low 8 bits of each value.
         */
        void u24(int v) {
            write(v >> 16);
            u16(v);
        }
    }

    static final class Reader
    {
        private final byte[] b;
        /**
         * Starts past the 4-byte handshake header.
         */
        private int p = 4;

        Reader(byte[] message) {
            b = message;
        }

        int type() {
            return b[0];
        }

        int position() {
            return p;
        }

        int remaining() {
            return b.length - p;
        }

        int u8() {
            return b[p++] & 0xFF;
        }

        int u16() {
            return (u8() << 8) | u8();
        }

        int u24() {
            return (u8() << 16) | u16();
        }

        byte[] bytes(int n) {
            // A length beyond the message throws a runtime error that handshake turns into a fatal
            // alert.
            if (p + n > b.length) throw new ArrayIndexOutOfBoundsException(p + n);
            return Arrays.copyOfRange(b, (p += n) - n, p);
        }
    }
}
