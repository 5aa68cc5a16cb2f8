/*
 * Fills a KeyRing at construction. Each RSA alias the key manager lists, first for servers and
 * then for clients, is added with its private key and chain; then each issuer the trust manager
 * accepts is added as trusted. getSeed serves seed bytes from the given SecureRandom.
 */
package com.ibm.jsse;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.sslite.KeyRing;
import com.ibm.sslite.PrivateKeyEngine;
import com.ibm.sslite.SslDataStream;
import com.ibm.sslite.SslStateException;

/**
 * A key ring over a JSSE key manager (its RSA keys with their chains) and trust
 * manager (its accepted issuers), seeded from the random source.
 */
final class SslManagerAdapter extends KeyRing {

    private final SecureRandom random;

    SslManagerAdapter(X509KeyManager keyManager, X509TrustManager trustManager, SecureRandom random) {
        this.random = random;
        try {
            if (keyManager != null) {
                String[][] aliases = { keyManager.getServerAliases("RSA", null),
                                       keyManager.getClientAliases("RSA", null) };
                for (int i = 0; i < aliases.length; i++) {
                    // A null alias list is skipped, and an alias listed for both roles is added
                    // once per list.
                    for (int j = 0; (aliases[i] != null) && (j < aliases[i].length); j++) {
                        X509Certificate[] chain = keyManager.getCertificateChain(aliases[i][j]);
                        // Aliases without a chain are skipped, since the key engine is built from
                        // the first certificate.
                        if ((chain == null) || (chain.length == 0)) continue;
                        addKey(new PrivateKeyEngine(chain[0].getEncoded(), "RSA",
                                                    keyManager.getPrivateKey(aliases[i][j]), null),
                               keyManager.getPrivateKey(aliases[i][j]), chain);
                    }
                }
            }
            X509Certificate[] issuers = (trustManager == null) ? null : trustManager.getAcceptedIssuers();
            for (int i = 0; (issuers != null) && (i < issuers.length); i++)
                add(new SslDataStream(issuers[i].getEncoded(), null), TRUSTED);
        } catch (Exception e) {
            // Any failure while reading the managers, checked or unchecked, surfaces as this state
            // exception.
            throw new SslStateException(SslStateException.STATE_CODE_5);
        }
    }

    public byte[] getSeed(int n) {
        // Without a random source no seed is given; otherwise n fresh bytes are returned, so an n
        // of zero gives an empty array.
        if (random == null) return null;
        byte[] seed = new byte[n];
        random.nextBytes(seed);
        return seed;
    }
}
