/*
 * Presents an engine SessionKey as an SSLSession. Id, times, validity, protocol and cipher suite
 * are read from the key on each call, and certificate chains are converted from the key's data
 * streams. Application values live in a map of its own with binding-listener callbacks, and the
 * context given at construction is only handed back.
 */
package com.ibm.jsse;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;

import com.ibm.sslite.SessionKey;
import com.ibm.sslite.SslOptions;

/**
 * The JSSE view of an engine session.
 */
final class SessionInfo implements SSLSession {

    /**
     * SessionContext compares this by identity to tell whether a cached wrapper still belongs to
     * the current key.
     */
    final SessionKey sessionKey;
    private final SessionContext context;
    private final HashMap values = new HashMap();

    SessionInfo(SessionKey sessionKey, SessionContext context) {
        this.sessionKey = sessionKey;
        this.context = context;
    }

    public byte[] getId() {
        return sessionKey.getId();
    }

    public SSLSessionContext getSessionContext() {
        return context;
    }

    public long getCreationTime() {
        return sessionKey.getCreationTime();
    }

    public long getLastAccessedTime() {
        return sessionKey.getLastAccessedTime();
    }

    public void invalidate() {
        sessionKey.invalidate();
    }

    public boolean isValid() {
        return sessionKey.isValid();
    }

    public synchronized void putValue(String name, Object value) {
        // The replaced value is told it was unbound before the new one is told it was bound;
        // putting the same listener object again fires both callbacks.
        Object old = values.put(name, value);
        if (old instanceof SSLSessionBindingListener)
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
        if (value instanceof SSLSessionBindingListener)
            ((SSLSessionBindingListener) value).valueBound(new SSLSessionBindingEvent(this, name));
    }

    public synchronized Object getValue(String name) {
        return values.get(name);
    }

    public synchronized void removeValue(String name) {
        Object old = values.remove(name);
        if (old instanceof SSLSessionBindingListener)
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
    }

    public synchronized String[] getValueNames() {
        return (String[]) values.keySet().toArray(new String[values.size()]);
    }

    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        // A null result means the key holds no peer chain, which is reported as
        // SSLPeerUnverifiedException.
        Certificate[] chain = SSLConfig.toCertificates(sessionKey.inputDataStream);
        if (chain == null) throw new SSLPeerUnverifiedException(null);
        return chain;
    }

    public Certificate[] getLocalCertificates() {
        return SSLConfig.toCertificates(sessionKey.outputDataStream);
    }

    @SuppressWarnings("removal")
    public javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
        javax.security.cert.X509Certificate[] chain = SSLConfig.toX509Certificates(sessionKey.inputDataStream);
        if (chain == null) throw new SSLPeerUnverifiedException(null);
        return chain;
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        // Returns the subject of the first certificate in the peer chain; when there is no chain,
        // it throws the same exception as getPeerCertificates.
        return ((X509Certificate) getPeerCertificates()[0]).getSubjectX500Principal();
    }

    public Principal getLocalPrincipal() {
        Certificate[] chain = getLocalCertificates();
        // Unlike the peer case, a missing local chain gives null rather than an exception.
        return (chain == null) ? null : ((X509Certificate) chain[0]).getSubjectX500Principal();
    }

    public String getCipherSuite() {
        return SslOptions.getCipherSuiteName(sessionKey.cipherSuiteId);
    }

    public String getProtocol() {
        return sessionKey.getProtocolName();
    }

    public String getPeerHost() {
        // Always null here, and the port below is always -1, whatever the connection.
        return null;
    }

    public int getPeerPort() {
        return -1;
    }

    public int getPacketBufferSize() {
        // Fixed sizes: 5 + 16384 + 2048 = 18437 bytes per packet, which is 2053 more than the
        // 16384-byte application buffer below.
        return 5 + 16384 + 2048;
    }

    public int getApplicationBufferSize() {
        return 16384;
    }
}
