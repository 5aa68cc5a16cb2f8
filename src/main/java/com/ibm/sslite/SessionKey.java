package com.ibm.sslite;

import java.util.Hashtable;

/**
 * An SSL session: its suite, protocol, chains and master secret. Client sessions
 * are kept by options id, peer host and port, server sessions by options id and
 * session id.
 */
public class SessionKey
{
    /**
     * Shared by every connection in the process; entries enter through cache and leave through
     * lookup or invalidate.
     */
    static final Hashtable clientSessions = new Hashtable();
    static final Hashtable serverSessions = new Hashtable();

    public int cipherSuiteId;
    // this end's chain and the peer's chain
    public SslDataStream outputDataStream;
    public SslDataStream inputDataStream;

    int version;
    /**
     * Empty until set; the client caches only sessions whose id is not empty.
     */
    byte[] id = new byte[0];
    byte[] masterSecret;
    Object cacheKey;
    /**
     * lookup counts the lifetime from creation, not from last access.
     */
    long creationTime = System.currentTimeMillis();
    long lastAccessedTime = creationTime;
    boolean valid = true;

    public String getProtocolName() {
        // 0x0300 is SSL 3.0; any other nonzero version is reported as TLSv1.
        return (version == 0) ? "NONE" : (version == 0x0300) ? "SSLv3" : "TLSv1";
    }

    public byte[] getId() {
        // A copy, because the stored array is part of the server cache key.
        return id.clone();
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Ends the session: it is not resumed again.
     */
    public void invalidate() {
        valid = false;
        if (cacheKey != null) {
            // Two-argument remove drops the entry only while it still maps to this session, so a
            // newer session under the same key stays.
            clientSessions.remove(cacheKey, this);
            serverSessions.remove(cacheKey, this);
        }
    }

    /**
     * The cached session under the key while it is valid and younger than the lifetime.
     */
    static SessionKey lookup(Hashtable cache, Object key, int lifetime) {
        SessionKey s = (SessionKey) cache.get(key);
        // Invalid or expired entries are removed here, on lookup. For example, a lifetime of 60000
        // drops a session once it is a minute old.
        if ((s != null) && (!s.valid || (System.currentTimeMillis() - s.creationTime >= lifetime))) {
            cache.remove(key, s);
            return null;
        }
        return s;
    }

    void cache(Hashtable cache, Object key) {
        cacheKey = key;
        // A later session under the same key replaces this one.
        cache.put(key, this);
    }
}
