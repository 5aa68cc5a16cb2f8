/*
 * Forwards each call to the wrapped javax.net.ssl key manager. It widens the single key type of
 * chooseClientAlias into a one-element array and passes null as the socket when choosing aliases.
 */
package com.ibm.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A javax.net.ssl key manager seen as an older one.
 */
public final class X509KeyManagerComIBMWrapper implements X509KeyManager {

    private final javax.net.ssl.X509KeyManager manager;

    public X509KeyManagerComIBMWrapper(javax.net.ssl.X509KeyManager manager) {
        this.manager = manager;
    }

    /**
     * Gives back the wrapped manager itself.
     */
    public Object unWrap() {
        return manager;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return manager.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String keyType, Principal[] issuers) {
        // The socket argument is null because the older interface has no socket to pass.
        return manager.chooseClientAlias(new String[] { keyType }, issuers, null);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return manager.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers) {
        return manager.chooseServerAlias(keyType, issuers, null);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return manager.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return manager.getPrivateKey(alias);
    }
}
