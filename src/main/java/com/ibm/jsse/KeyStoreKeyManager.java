/*
 * Adapts a java.security.KeyStore to the X509KeyManager interface. Either constructor opens or
 * loads the same store into a KeyRing held in sslStore, while alias selection, certificate chains
 * and private keys are answered straight from the KeyStore. The choose methods call the
 * get*Aliases methods, and both of those delegate to findAliases, so client and server selection
 * share one filter on key type and issuer names. The password given at construction is kept and
 * reused for every getPrivateKey call. SslStateException reasons raised by the KeyRing are mapped
 * to the standard keystore exceptions.
 */
package com.ibm.jsse;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import com.ibm.sslite.KeyRing;
import com.ibm.sslite.SslDataStream;
import com.ibm.sslite.SslStateException;

final class KeyStoreKeyManager implements javax.net.ssl.X509KeyManager {
    /**
     * KeyRing built from the same keystore in either constructor; no method in this class reads it
     * after construction, so here it only carries the flag changes made there.
     */
    KeyRing sslStore;
    private KeyStore keyStore;
    /**
     * Kept as given (the reference is stored, not copied) and passed to KeyStore.getKey for every
     * alias, so all keys are read with this one password; null is passed through unchanged.
     */
    private char[] password;

    /**
     * Set once at class load; when true, the two-argument constructor prints the certificate chain
     * of each key entry.
     */
    private static boolean debug;
    static {
        // The property is read inside doPrivileged through SystemPropertyAction2; a null value
        // leaves debug false, and only an equalsIgnoreCase match turns it on.
        String s = (String) java.security.AccessController
            .doPrivileged(new SystemPropertyAction2());
        if (s != null)
            debug = s.equalsIgnoreCase(decodeString(""));
    }

    /**
     * Opens the store through KeyRing.open restricted to the given alias, then resets certificate
     * flags; any KeyRing failure becomes a JCA exception with no message and no cause.
     */
    KeyStoreKeyManager(KeyStore keyStore, char[] password, String alias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {

        this.keyStore = keyStore;
        this.password = password;
        sslStore = new KeyRing();
        try {

            String passwordStr = null;
            // A null password becomes an empty string for the KeyRing, while the raw null stays in
            // the password field for getPrivateKey.
            if (password == null)
                passwordStr = "";
            else
                passwordStr = new String(password);

            sslStore.open(keyStore, passwordStr, alias);

            SslDataStream[] items = sslStore.getCertificates(-1);

            for (int i = 0; i < items.length; i++) {
                // An item whose flags include bit value 4 keeps them unchanged; any other item has
                // all its flags reset, e.g. flags 6 stay 6 while flags 3 become 0.
                int flags = sslStore.getFlags(items[i]);
                if ((flags & 4) == 0) {
                    // clear the flags of every certificate without flag 4
                    sslStore.setFlags(items[i], 0);
                }
            }

        } catch (SslStateException se) {
            // STATE_CODE_3 and STATE_CODE_4 both map to UnrecoverableKeyException and
            // STATE_CODE_14 to NoSuchAlgorithmException; every other reason becomes
            // KeyStoreException.
            if (se.reason == SslStateException.STATE_CODE_3)
                throw new UnrecoverableKeyException();
            else if (se.reason == SslStateException.STATE_CODE_14)
                throw new NoSuchAlgorithmException();
            else if (se.reason == SslStateException.STATE_CODE_4)
                throw new UnrecoverableKeyException();
            else
                throw new KeyStoreException();
        }
    }

    /**
     * Loads the whole store through KeyRing.load instead of opening a single alias, optionally
     * dumping every key entry's chain first, then applies the same flag reset and exception
     * mapping as the alias constructor.
     */
    KeyStoreKeyManager(KeyStore keyStore, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {

        this.keyStore = keyStore;
        this.password = password;
        sslStore = new KeyRing();
        try {
            String passwordStr = null;
            if (password == null)
                passwordStr = "";
            else
                passwordStr = new String(password);
            if (debug) {
                // Debug-only dump: each key entry's chain is re-parsed from its encoded bytes
                // through a CertificateFactory and printed with its index; a failure for one alias
                // is printed and the loop moves on to the next alias.
                Enumeration enum_ = keyStore.aliases();
                while (enum_.hasMoreElements()) {
                    String alias = (String) enum_.nextElement();
                    if (keyStore.isKeyEntry(alias)) {
                        try {
                            Certificate[] c = keyStore.getCertificateChain(alias);
                            java.security.cert.CertificateFactory certFactory = java.security.cert.CertificateFactory
                                    .getInstance(decodeString(""), decodeString(""));

                            System.out.println(decodeString(""));
                            for (int i = 0; i < c.length; i++) {
                                java.io.ByteArrayInputStream bytesin = new java.io.ByteArrayInputStream(c[i].getEncoded());
                                Certificate newCert = certFactory.generateCertificate(bytesin);
                                System.out.println(decodeString("") + i + decodeString("") + newCert);
                            }

                        } catch (Exception e) {
                            System.out.println(decodeString("") + e);
                        }
                    }
                }
            }
            // Loading runs after the dump, and dump failures are caught per alias, so debug output
            // never prevents the load.
            sslStore.load(keyStore, passwordStr);
            // then clear the flags of every certificate without flag 4
            SslDataStream[] items = sslStore.getCertificates(-1);
            for (int i = 0; i < items.length; i++) {
                int flags = sslStore.getFlags(items[i]);
                if ((flags & 4) == 0) {
                    sslStore.setFlags(items[i], 0);
                }
            }

        } catch (SslStateException se) {
            if (se.reason == SslStateException.STATE_CODE_3)
                throw new UnrecoverableKeyException();
            else if (se.reason == SslStateException.STATE_CODE_14)
                throw new NoSuchAlgorithmException();
            else if (se.reason == SslStateException.STATE_CODE_4)
                throw new UnrecoverableKeyException();
            else
                throw new KeyStoreException();
        }
    }

    /**
     * Collects key-entry aliases whose leaf certificate is X.509 with a public key algorithm equal
     * to keyType. With no issuers, every such alias qualifies; otherwise an alias qualifies when
     * any certificate in its chain carries an issuer name equal to one of the given principals'
     * names.
     */
    private String[] findAliases(String keyType, Principal[] issuers, boolean checkValidity) {
        // A null issuers array is treated like an empty one, which means no issuer filtering.
        final int issuerCount = (issuers != null) ? issuers.length : 0;
        // Keying by alias removes duplicates; the returned array follows HashMap iteration order,
        // not keystore order.
        java.util.HashMap aliasMap = new java.util.HashMap();

        try {
            Enumeration enum_ = keyStore.aliases();
            while (enum_.hasMoreElements()) {
                String alias = (String) enum_.nextElement();
                // filter out non key entries
                if (!keyStore.isKeyEntry(alias))
                    continue;
                // keyType is compared case-sensitively with getAlgorithm(), so "RSA" matches an
                // RSA key but "rsa" does not.
                Certificate[] c = keyStore.getCertificateChain(alias);
                // ignore if it don't have the right key type in the cert chain
                if (c == null || c.length == 0 || !(c[0] instanceof X509Certificate) || !keyType.equals(((X509Certificate) c[0]).getPublicKey().getAlgorithm()))
                    continue;

                if (issuerCount == 0)
                    aliasMap.put(alias, alias);
                else {
                    /* validate that an issuer in the chain is one of the trusted principals */
                    loop: for (int j = 0; j < c.length; j++) {
                        // The scan stops at the first non-X.509 certificate, so issuers above it
                        // are never compared.
                        if (!(c[j] instanceof X509Certificate)) break loop;
                        Principal issuer = null;
                        // A system property value is compared lexically against a threshold
                        // string. Only when it is at or above the threshold and the caller passed
                        // X500Principal issuers does PrincipalConverter supply the name; otherwise
                        // getIssuerDN is used.
                        if (System.getProperties().getProperty(decodeString(""), "").compareTo(decodeString("")) >= 0) {
                            if (issuers[0] instanceof X500Principal)
                                issuer = PrincipalConverter.convert(c[j]);
                            else
                                issuer = ((X509Certificate) c[j]).getIssuerDN();
                        } else
                            issuer = ((X509Certificate) c[j]).getIssuerDN();

                        for (int i = 0; i < issuerCount; i++) {
                            // Names are compared with String.equals on getName(), so two
                            // renderings of one distinguished name that differ in spacing or case
                            // do not match.
                            if ((issuer.getName()).equals(issuers[i].getName())) {
                                aliasMap.put(alias, alias);
                                // break from outer loop
                                break loop;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) { /* empty block */
        }

        // A keystore exception ends the scan silently, and the aliases gathered so far are still
        // returned; the result may be empty but is never null.
        int size = aliasMap.size();
        String[] ret = new String[size];
        Collection col = aliasMap.values();

        Object[] arr = col.toArray();
        for (int i = 0; i < arr.length; i++)
            ret[i] = (String) arr[i];

        return ret;
    }

    /**
     * A null keyType is not checked here; it makes findAliases' comparison throw inside its try,
     * so the result is an empty array rather than null.
     */
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return findAliases(keyType, issuers, false);
    }

    /**
     * Tries each requested key type in order and returns the first alias of the earliest type that
     * has any match; a null array or no match gives null.
     */
    public java.lang.String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        if (keyType == null)
            return null;
        for (int i = 0; i < keyType.length; i++) {
            String[] aliases = getClientAliases(keyType[i], issuers);
            if (aliases != null && aliases.length > 0)
                return aliases[0];
        }
        return null;
    }

    /**
     * A null keyType returns null here, whereas getClientAliases gives an empty array for it.
     */
    public java.lang.String[] getServerAliases(String keyType, java.security.Principal[] issuers) {
        if (keyType == null)
            return null;
        return findAliases(keyType, issuers, true);
    }

    /**
     * Takes the first element of getServerAliases; when several aliases match, which one comes
     * first depends on HashMap order.
     */
    public java.lang.String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        if (keyType == null)
            return null;
        String[] aliases = getServerAliases(keyType, issuers);
        if (aliases != null && aliases.length > 0)
            return aliases[0];
        return null;
    }

    /**
     * Returns the chain of a key entry only. Trusted-certificate entries, a missing or empty
     * chain, a non-X.509 leaf or any keystore exception give null.
     */
    public X509Certificate[] getCertificateChain(String alias) {

        Certificate[] c;
        X509Certificate[] x9Certs;

        if (alias == null)
            return null;
        try {
            if (!keyStore.isKeyEntry(alias))
                return null;
            c = keyStore.getCertificateChain(alias);
            // Return null if the cert is not
            // X.509 because X509Certificate[] is
            // what is required as return value
            if (c == null || c.length <= 0 || !(c[0] instanceof X509Certificate))
                return null;
            else {
                // A plain Certificate[] with an X.509 leaf is copied into a new X509Certificate[]
                // so that the return type holds; a later non-X.509 element would make
                // System.arraycopy throw ArrayStoreException, which the catch turns into null.
                if (!(c instanceof X509Certificate[])) {
                    x9Certs = new X509Certificate[c.length];
                    System.arraycopy(c, 0, x9Certs, 0, c.length);
                    return x9Certs;
                }

                // The keystore's own array is returned without copying.
                return (X509Certificate[]) c;
            }
        } catch (Exception e) { /* keystore error */
        }
        return null;
    }

    /**
     * Uses the password captured at construction. A wrong password or a key that is not a
     * PrivateKey throws, and the catch turns that into null.
     */
    public java.security.PrivateKey getPrivateKey(String alias) {

        if (alias == null)
            return null;
        try {
            return (PrivateKey) keyStore.getKey(alias, password);
        } catch (Exception e) { /* keystore error */
        }
        return null;
    }

    /**
     * Applies a position-keyed XOR: each character is XORed with one of five fixed values chosen
     * by index modulo 5, so indexes 0 and 5 use 4 and indexes 1 and 6 use 100. Applying it twice
     * returns the input, and the length never changes.
     */
    private static String decodeString(String s) {
        char[] arr = s.toCharArray();

        for (int i = 0, len = arr.length; i < len; ++i) {
            switch (i % 5) {
            case 0:
                arr[i] ^= 4;
                break;
            case 1:
                arr[i] ^= 100;
                break;
            case 2:
                arr[i] ^= 78;
                break;
            case 3:
                arr[i] ^= 94;
                break;
            default:
                arr[i] ^= 121;
                break;
            }
        }

        return new String(arr);
    }

}
