/*
 * Forwards each call to the wrapped older key manager. The socket argument is dropped, and
 * chooseClientAlias tries key types one at a time.
 */
package com.ibm.net.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * An older key manager seen as a javax.net.ssl one.
 */
public final class X509KeyManagerJavaxWrapper implements javax.net.ssl.X509KeyManager {

    private final X509KeyManager manager;

    public X509KeyManagerJavaxWrapper(X509KeyManager manager) {
        this.manager = manager;
    }

    /**
     * Gives back the wrapped older manager.
     */
    public Object unWrap() {
        return manager;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return manager.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        // Tries key types in array order and returns the first alias found, so for RSA followed by
        // DSA an RSA alias wins if one exists. A null or empty array, or no match at all, gives
        // null.
        for (int i = 0; (keyTypes != null) && (i < keyTypes.length); i++) {
            String alias = manager.chooseClientAlias(keyTypes[i], issuers);
            if (alias != null) return alias;
        }
        return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return manager.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return manager.chooseServerAlias(keyType, issuers);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return manager.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return manager.getPrivateKey(alias);
    }
}
