/*
 * SSL socket that holds a plain Socket and creates an SslSocket engine from it on demand. Once the
 * engine exists, most socket options and queries are forwarded to it instead of the plain socket.
 * initEngine builds the engine from startHandshake or getSession, turns engine failures into SSL
 * exceptions, and fixes the client/server role from then on. completeHandshake then takes the
 * session from the client or server session context and notifies registered listeners. Settings
 * live in an SSLConfig that other sockets may share, while the role and close behaviour are kept
 * per socket. The methods that create the engine or read the session are synchronized on this
 * socket.
 */
package com.ibm.jsse;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import com.ibm.sslite.SessionKey;
import com.ibm.sslite.SslException;
import com.ibm.sslite.SslSocket;

/**
 * SSL socket that wraps a plain socket and hands the SSL work to an engine.
 */
final class JsseSocket extends SSLSocket {

    //
    // Messages by alert number; alert n is at index n - 1.
    //
    static final String[] alertMessages = {
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        decode(""),
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        decode(""),
        decode(""),
        decode(""),
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        decode(""),
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        decode(""),
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        decode(""),
        decode(""),
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        decode(""),
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        decode("") };


    /*
     * These need to be visible within this package.
     */
    SslSocket  engine;
    /**
     * The wrapped connection. Until the engine exists, every option and query goes here. close()
     * closes it directly only when no engine was made and autoClose is set.
     */
    Socket     socket;

    /**
     * Shared object: cipher, protocol and client-auth setters write into it, so other sockets
     * holding the same SSLConfig see the change.
     */
    private SSLConfig config;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Created on the first add and reset to null when the last listener is removed, so null means
     * no listeners are registered.
     */
    private Vector      listeners;

    /**
     * Defaults to true for sockets from the connecting constructors; the accept constructor
     * overwrites it with the server socket's flag.
     */
    boolean     useClientMode   = true;
    boolean     enableSessionCreation = true;
    /**
     * Passed inverted to the engine. It also decides whether close() closes the plain socket when
     * no engine was ever made. Only the layering constructor sets it from an argument.
     */
    boolean     autoClose   = true;

    /**
     * Null until completeHandshake assigns it.
     */
    SessionInfo     session;

    static final byte STATE_IDLE = 0;
    static final byte STATE_ACTIVE = 1;
    static final byte STATE_CLOSED = 2;

    private byte      state;

    //
    // Called when a handshake has finished.
    //
    boolean completeHandshake(SessionKey k) {

        //
        // Keep the current session object if it already belongs to this key,
        // otherwise get one from the client or server context.
        //
        if (session == null || session.sessionKey != k) {
            // The context is chosen by role: client mode uses clientSessionContext, server mode
            // uses serverSessionContext. The current session is kept only when its key is the very
            // same object (a reference comparison), so a handshake with a different key replaces
            // it.
            SessionContext sc = useClientMode ? config.clientSessionContext
                                              : config.serverSessionContext;
            session = sc.getSession(k, config);
        }

        //
        // notify any registered observers that handshake has completed
        //
        int i = 0;
        int l = 0;
        HandshakeCompletedListener ls;
        HandshakeCompletedEvent ev;
        // The size is read once before the loop. One event object is shared by all listeners,
        // which are called in registration order on the calling thread.
        if (listeners != null && (l = listeners.size()) > 0) {
            ev = new HandshakeCompletedEvent(this, session);
            do {
                ls = (HandshakeCompletedListener)listeners.elementAt(i);
                ls.handshakeCompleted(ev);
            } while (++i < l);
        }
        // Every path through this method returns true.
        return true;
    }

    /**
     * Wraps a socket accepted by a server socket.
     * Called from JsseServerSocket.
     */
    JsseSocket(Socket socket, SSLConfig config, boolean useClientMode,
                        boolean enableSessionCreation)
                                throws IOException {
        // Used for server-side accepted sockets: the role and session-creation flags come from the
        // server socket, and autoClose keeps its default of true.
        this.socket = socket;
        this.config = config;
        this.useClientMode = useClientMode;
        this.enableSessionCreation = enableSessionCreation;
    }

    JsseSocket(Socket socket, String host, int port,
                     SSLConfig config, boolean autoClose)
                                throws IOException {
        // An unconnected socket is rejected only when the named system property compares
        // lexicographically at or above a fixed string; otherwise it is accepted as is.
        if (System.getProperties().getProperty(decode(""), "").compareTo(decode("")) >= 0
                && !socket.isConnected()) {
            throw new SocketException(decode(""));
        }
        this.socket = socket;
        this.config = config;
        // This is the only constructor that takes autoClose from its caller; a false value leaves
        // the layered socket open when this one closes without an engine.
        this.autoClose = autoClose;
    }

    /**
     * Constructs an SSL connection to the named host and port.
     */
    JsseSocket(String host, int port, SSLConfig config)
                                throws IOException, UnknownHostException {
        // The plain socket connects at once, but the SSL engine is still created later, when
        // initEngine first runs.
        this.socket = new Socket(host, port);
        this.config = config;
    }

    /**
     * Constructs an SSL connection to the specified address and port.
     */
    JsseSocket(InetAddress address, int port, SSLConfig config)
                                throws IOException, UnknownHostException {
        this.socket = new Socket(address, port);
        this.config = config;
    }

    /**
     * Constructs an SSL connection to the named host and port, bound to the
     * specified local address and port.
     */
    JsseSocket(String host, int port, InetAddress clientAddress,
            int clientPort, SSLConfig config)
                throws IOException, UnknownHostException {
        this.socket = new Socket(host, port, clientAddress, clientPort);
        this.config = config;
    }

    /**
     * Constructs an SSL connection to the specified address and port, bound
     * to the specified local address and port.
     */
    JsseSocket(InetAddress address, int port, InetAddress clientAddress,
            int clientPort, SSLConfig config)
                throws IOException, UnknownHostException {
        this.socket = new Socket(address, port, clientAddress, clientPort);
        this.config = config;
    }

    /**
     * Constructs an unconnected SSLSocket.
     */
    JsseSocket(SSLConfig config) {
        this.socket = new Socket();    //default constructor, then bind and connect later
        this.config = config;
    }

    //
    // Creates the engine once; synchronized so that only one is made.
    // Engine failures are reported as SSL exceptions.
    //
    synchronized void initEngine() throws IOException {
        // The check sits inside the synchronized method, so concurrent callers all see the first
        // engine and return without building a second.
        if (engine != null) return;
        try {
            // The engine receives the inverse of autoClose and of useClientMode, plus this socket.
            engine = new SslSocket(socket, !autoClose, config,
                                       !useClientMode, this);

        } catch (SslException se) {
            // Reasons 1 and 2 become SSLHandshakeException with a message from alertMessages,
            // where alert n reads index n - 1; for example, alert 10 reads index 9. An alert below
            // 1 or above the table length gets a fixed fallback message instead of indexing the
            // table.
            if (se.reason == 1 ||
                se.reason == 2) {
                throw new SSLHandshakeException(
                    se.alert < 1 || se.alert > alertMessages.length ?
                        decode("")
                                    : alertMessages[se.alert - 1]);
            } else if (se.reason == 4) {
                // Reason 4 and all other reasons become SSLProtocolException, each with its own
                // message.
                throw new SSLProtocolException(decode(""));
            } else {
                throw new SSLProtocolException(decode(""));
            }
        }
    }

    public synchronized void close() throws IOException
    {
        // With an engine, closing goes only through engine.close. Without one, the plain socket is
        // closed only when autoClose is set.
        if (engine != null) {
            engine.close();
        } else if (autoClose) {
            socket.close();
        }
    }

    /**
     * @see #getEnabledCipherSuites
     */
    public String[] getSupportedCipherSuites()
    {
        return config.getSupportedCipherSuites();
    }

    /**
     * @see #getSupportedCipherSuites
     */
    public String[] getEnabledCipherSuites()
    {
        return config.getEnabledSuites();
    }

    /**
     * @see #getEnabledCipherSuites
     */
    public void setEnabledCipherSuites(String[] suites)
    {
        // A null array is rejected; an empty one is passed to the shared config unchecked.
        if (suites == null) {
            throw new IllegalArgumentException(decode(""));
        }
        config.setEnabledSuites(suites);
    }



    /**
     * @see #getEnabledProtocols
     */
    public String[] getSupportedProtocols()
    {
        return config.getSupportedProtocols();
    }


    /**
     * @see #getSupportedProtocols
     */
    public String[] getEnabledProtocols()
    {
        return config.getSupportedProtocols();
    }

    /**
     * @see #getEnabledProtocols
     */
    public void setEnabledProtocols(String[] protocols)
        throws IllegalArgumentException
    {
        // Same null check as for cipher suites; the shared config receives the array as given.
        if (protocols == null) {
            throw new IllegalArgumentException(decode(""));
        }
        config.setEnabledProtocols(protocols);
    }

    /**
     * @see #getWantClientAuth
     */
    public void setWantClientAuth(boolean b)
    {
        config.setWantClientAuth(b);
    }

    /**
     * @see #setWantClientAuth
     */
    public boolean getWantClientAuth()
    {
        return config.isWantClientAuth();
    }

    public synchronized SSLSession getSession()
    {
        try {
            // Creates the engine if needed. Any IOException from it is caught here and never
            // reaches the caller.
            initEngine();
        } catch (IOException ioe) {
            // a failed handshake gives an invalid session with the null suite
            if (session == null) {
                // A new invalidated key and session are built on each failing call while no
                // session exists, so repeated calls return distinct objects.
                SessionKey failed = new SessionKey();
                failed.invalidate();
                return new SessionInfo(failed, null);
            }
        }
        // Reached after success, or after a failure when an earlier handshake already set a
        // session; in that case the earlier session is returned.
        return session;
    }

    /**
     * @see #removeHandshakeCompletedListener
     */
    public void addHandshakeCompletedListener(
                               HandshakeCompletedListener listener)
    {
        if (listener == null) {
            // Null is rejected, but the same listener may be added twice and is then notified
            // twice per handshake.
            throw new IllegalArgumentException(decode(""));
        }
        if (listeners == null) {
            // Initial capacity 1, growing by 2 as listeners are added.
            listeners = new Vector(1, 2);
        }
        listeners.addElement(listener);
    }

    /**
     * @see #addHandshakeCompletedListener
     */
    public void removeHandshakeCompletedListener(
                                HandshakeCompletedListener listener)
    {
        if (listeners == null) {
            // Removing when nothing is registered, or removing a listener that is not registered,
            // both throw. removeElement drops only the first match, so a listener added twice
            // needs two removals.
            throw new IllegalArgumentException(decode(""));
        }
        if (!listeners.removeElement(listener)) {
            throw new IllegalArgumentException(decode(""));
        }
        if (listeners.isEmpty()) {
            // Reset to null so that completeHandshake's null check skips building an event when
            // nobody listens.
            listeners = null;
        }
    }

    //
    // The first call creates the engine; later calls start a new
    // handshake on the existing engine.
    //
    public synchronized void startHandshake() throws IOException {
        if (engine == null) {
            initEngine();
        } else {
            // The config is passed on each renewed handshake, so its current settings, including
            // changes made through other sockets sharing it, are handed to the engine.
            engine.startHandshake(config);
        }
    }

    //
    // Once the engine exists, the client/server role can no longer change.
    //
    public synchronized void setUseClientMode(boolean yes) {
        if (engine == null) {
            useClientMode = yes;
        } else throw new IllegalArgumentException(decode(""));
    }

    public synchronized boolean getUseClientMode() { return useClientMode; }


    public synchronized void setNeedClientAuth(boolean yes) {
        // Writes to the shared config, so this also changes the setting for other sockets built
        // with the same SSLConfig object.
        config.setNeedClientAuth(yes);
    }

    public synchronized boolean getNeedClientAuth() {
        return config.isNeedClientAuth();
    }

    public synchronized void setEnableSessionCreation(boolean yes) {
        enableSessionCreation = yes;
    }

    public synchronized boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

    //
    // A file-based stream underneath gets its own stream class; if that
    // cannot be created, the generic one is used.
    //
    public synchronized InputStream getInputStream() throws IOException {
        if (inputStream == null) {

            // The plain stream is fetched only to test its type; both wrappers receive this
            // socket, not the stream. Any Throwable from building the trace wrapper, Errors
            // included, falls back to the plain wrapper. The result is cached, so later calls
            // return the same object.
            InputStream is = socket.getInputStream();
            if (is instanceof FileInputStream) {
                try {
                    inputStream = new TraceInputStream(this);
                } catch (Throwable t) {
                    inputStream = new SocketInputStream(this);
                }
            } else {
                inputStream = new SocketInputStream(this);
            }
        }
        return inputStream;
    }

    public synchronized OutputStream getOutputStream() throws IOException {
        if (outputStream == null) {

            // Mirrors getInputStream: type test on the plain stream, fallback on any Throwable,
            // and a cached result.
            OutputStream os = socket.getOutputStream();
            if (os instanceof FileOutputStream) {
                try {
                    outputStream = new TraceOutputStream(this);
                } catch (Throwable t) {
                    outputStream = new SocketOutputStream(this);
                }
            } else {
                outputStream = new SocketOutputStream(this);
            }
        }
        return outputStream;
    }

    //
    // Socket operations go to the engine once it exists, otherwise to
    // the plain socket.
    //
    public synchronized void setSoTimeout(int i) throws SocketException {
        // The same engine-or-socket choice is used by every option and query below. After
        // initEngine they stop calling the plain socket directly.
        if (engine != null) {
            engine.setSoTimeout(i);
        }
        else socket.setSoTimeout(i);
    }

    public synchronized int getSoTimeout() throws SocketException {
        // Synchronized like the setter, so the engine cannot be created between the null check and
        // the call.
        return (engine != null)? engine.getSoTimeout() : socket.getSoTimeout();
    }

    public boolean getTcpNoDelay() throws SocketException {
        return (engine != null) ? engine.getTcpNoDelay()
                                : socket.getTcpNoDelay();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        if (engine != null) {
            engine.setTcpNoDelay(on);
        } else {
            socket.setTcpNoDelay(on);
        }
    }

    public void setSoLinger(boolean on, int linger) throws SocketException {
        if (engine != null) {
            engine.setSoLinger(on, linger);
        } else {
            socket.setSoLinger(on, linger);
        }
    }

    public int getSoLinger() throws SocketException {
        return (engine != null) ? engine.getSoLinger()
                                : socket.getSoLinger();
    }

    public InetAddress getInetAddress() {
        return (engine != null) ? engine.getInetAddress()
                                : socket.getInetAddress();
    }

    public InetAddress getLocalAddress() {
        return (engine != null) ? engine.getLocalAddress()
                                : socket.getLocalAddress();
    }

    public int getPort() {
        return (engine != null) ? engine.getPort()
                                : socket.getPort();
    }

    public int getLocalPort() {
        return (engine != null) ? engine.getLocalPort()
                                : socket.getLocalPort();
    }

    public boolean getKeepAlive() throws SocketException {
        return (engine != null) ? engine.getKeepAlive()
                                : socket.getKeepAlive();
    }

    public int getReceiveBufferSize() throws SocketException {
        return (engine != null) ? engine.getReceiveBufferSize()
                                : socket.getReceiveBufferSize();
    }

    public int getSendBufferSize() throws SocketException {
        return (engine != null) ? engine.getSendBufferSize()
                                : socket.getSendBufferSize();
    }

    public void setKeepAlive(boolean on) throws SocketException {
        if (engine != null) {
            engine.setKeepAlive(on);
        } else {
            socket.setKeepAlive(on);
        }
    }

    public void setReceiveBufferSize(int size) throws SocketException {
        if (engine != null) {
            engine.setReceiveBufferSize(size);
        } else {
            socket.setReceiveBufferSize(size);
        }
    }

    public void setSendBufferSize(int size) throws SocketException {
        if (engine != null) {
            engine.setSendBufferSize(size);
        } else {
            socket.setSendBufferSize(size);
        }

    }
    //
    // Not supported on this socket.
    //
    public void shutdownInput() throws IOException {
        // UnsupportedOperationException is unchecked, so callers that catch only IOException will
        // not catch it.
        throw new UnsupportedOperationException(decode(""));
    }

    public void shutdownOutput() throws IOException {
       throw new UnsupportedOperationException(decode(""));
    }

    public void bind(SocketAddress local) throws IOException {
        if (engine != null) {
            engine.bind(local);
        } else {
            socket.bind(local);
        }
    }

    public void connect(SocketAddress endpoint) throws IOException {
        // A timeout of 0 asks Socket.connect to wait without limit.
        connect(endpoint, 0); // no timeout
    }

    public void connect(SocketAddress endpoint, int timeout)
            throws IOException {
        // Only InetSocketAddress passes. Any other SocketAddress type, or null (instanceof is
        // false for null), fails with SocketException before any connect is tried.
        if (!(endpoint instanceof InetSocketAddress)) {
            throw new SocketException(decode(""));
        }
        if (engine != null) {
            engine.connect(endpoint, timeout);
        } else {
            socket.connect(endpoint, timeout);
        }
    }

    public java.nio.channels.SocketChannel getChannel() {
        if (engine != null) {
            return engine.getChannel();
        } else {
            return socket.getChannel();
        }
    }

    public java.net.SocketAddress getLocalSocketAddress() {
        if (engine != null) {
            return engine.getLocalSocketAddress();
        } else {
            return socket.getLocalSocketAddress();
        }
    }

    public boolean getOOBInline() throws SocketException {
        // Out-of-band data is refused by throwing, not by returning false; setOOBInline and
        // sendUrgentData below do the same.
        throw new SocketException(decode(""));
    }

    public void setOOBInline(boolean on) throws SocketException {
        throw new SocketException(decode(""));
    }

    public void sendUrgentData(int data) throws SocketException {
        throw new SocketException(decode(""));
    }

    public java.net.SocketAddress getRemoteSocketAddress() {
        if (engine != null) {
            return engine.getRemoteSocketAddress();
        } else {
            return socket.getRemoteSocketAddress();
        }
    }

    public boolean getReuseAddress() throws SocketException {
        return (engine != null)? engine.getReuseAddress()
                               : socket.getReuseAddress();
    }

    public void setReuseAddress(boolean on) throws SocketException {
        if (engine != null) {
            engine.setReuseAddress(on);
        } else {
            socket.setReuseAddress(on);
        }
    }

    public int getTrafficClass() throws SocketException {
        if (engine != null) {
            return engine.getTrafficClass();
        } else {
            return socket.getTrafficClass();
        }
    }

    public void setTrafficClass(int value) throws SocketException {
        if (engine != null) {
            engine.setTrafficClass(value);
        } else {
            socket.setTrafficClass(value);
        }
    }

    public boolean isBound() {
        if (engine != null) {
            return engine.isBound();
        } else {
            return socket.isBound();
        }
    }

    public boolean isClosed() {
        if (engine != null) {
            return engine.isClosed();
        } else {
            return socket.isClosed();
        }
    }

    public boolean isConnected() {
        if (engine != null) {
            return engine.isConnected();
        } else {
            return socket.isConnected();
        }
    }

    public boolean isInputShutdown() {
        if (engine != null) {
            return engine.isInputShutdown();
        } else {
            return socket.isInputShutdown();
        }
    }

    public boolean isOutputShutdown() {
        if (engine != null) {
            return engine.isOutputShutdown();
        } else {
            return socket.isOutputShutdown();
        }
    }

    public String toString()
    {
        // Once the engine exists, its description replaces the plain socket's.
        return (engine != null)? engine.toString() : socket.toString();
    }

    //
    // Strings are stored masked: each char is XOR-ed with a five-value
    // key chosen by its position.
    //
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        int length = cs.length;
        int i = 0;
        if (length == 0) return s;
        do {
            int mask;
            // Same five-step cycle as in the server socket but with other mask values; for
            // example, position 6 uses case 6 % 5 = 1.
            switch (i % 5) {
                case 0:
                    mask = 7;
                    break;
                case 1:
                    mask = 26;
                    break;
                case 2:
                    mask = 81;
                    break;
                case 3:
                    mask = 126;
                    break;
                default:
                    mask = 116;
                    break;
            }
            // Applying the same position masks again restores the input, since XOR is its own
            // inverse.
            cs[i] = (char) (cs[i] ^ mask);
            i++;
        } while (i < length);
        return new String(cs);
    }
}
