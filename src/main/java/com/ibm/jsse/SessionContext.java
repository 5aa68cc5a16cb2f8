/*
 * Caches SessionInfo wrappers for engine session keys, indexed by the bytes of the session id, and
 * answers the standard lookups over them. Every method that touches the table is synchronized on
 * the context, and lookup by id and the id listing both skip sessions that are no longer valid.
 */
package com.ibm.jsse;

import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

import com.ibm.sslite.SessionKey;

/**
 * The sessions that the sockets of one end have made, by id.
 */
final class SessionContext implements SSLSessionContext {

    /**
     * Keys are ByteBuffers over id arrays because ByteBuffer equality compares content: two
     * different arrays holding the same bytes find the same entry, which raw byte[] keys would
     * not.
     */
    private final Hashtable sessions = new Hashtable();
    private int timeout;
    private int cacheSize;

    /**
     * The session object of the engine's session, made on its first handshake.
     */
    synchronized SessionInfo getSession(SessionKey k, SSLConfig config) {
        ByteBuffer id = ByteBuffer.wrap(k.getId());
        SessionInfo s = (SessionInfo) sessions.get(id);
        // A new wrapper is stored when none exists, or when the stored one wraps a different
        // SessionKey object with the same id, so each cached wrapper stays tied to one key by
        // identity.
        if ((s == null) || (s.sessionKey != k)) sessions.put(id, s = new SessionInfo(k, this));
        return s;
    }

    public synchronized SSLSession getSession(byte[] id) {
        SessionInfo s = (SessionInfo) sessions.get(ByteBuffer.wrap(id));
        // Unknown ids and invalidated sessions both give null.
        return ((s != null) && s.isValid()) ? s : null;
    }

    public synchronized Enumeration getIds() {
        Vector ids = new Vector();
        for (Iterator i = sessions.values().iterator(); i.hasNext();) {
            SessionInfo s = (SessionInfo) i.next();
            if (s.isValid()) ids.add(s.getId());
        }
        return ids.elements();
    }

    public void setSessionTimeout(int seconds) {
        if (seconds < 0) throw new IllegalArgumentException();
        timeout = seconds;
    }

    public int getSessionTimeout() {
        return timeout;
    }

    public void setSessionCacheSize(int size) {
        if (size < 0) throw new IllegalArgumentException();
        cacheSize = size;
    }

    public int getSessionCacheSize() {
        return cacheSize;
    }
}
