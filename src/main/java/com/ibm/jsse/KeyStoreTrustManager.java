/*
 * Implements X509TrustManager over a KeyStore. The constructor loads the store into a KeyRing
 * without a password, and both check methods pass the peer chain to checkCertificateChain. That
 * method rebuilds the chain from the root end to the leaf as linked SslDataStream objects, asks
 * the KeyRing to verify it, then checks the leaf's key usage and extended key usage against the
 * auth type. getAcceptedIssuers reads trusted-certificate entries directly from the KeyStore
 * instead. A static debug flag, set from a system property at class load, turns on printing of
 * loaded and received certificates.
 */
package com.ibm.jsse;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import com.ibm.sslite.KeyRing;
import com.ibm.sslite.SslDataStream;
import com.ibm.sslite.SslStateException;

final class KeyStoreTrustManager implements X509TrustManager {

    /**
     * Consulted directly only by getAcceptedIssuers and the constructor's debug listing.
     */
    KeyStore keyStore;
    /**
     * Loaded once in the constructor; within this class, only checkCertificateChain uses it, to
     * make the trust decision.
     */
    KeyRing sslStore;

    private static boolean debug;
    static {
        // The property is read inside doPrivileged through SystemPropertyAction; only a non-null
        // value that equalsIgnoreCase the expected string turns debugging on.
        String s = (String) java.security.AccessController
            .doPrivileged(new SystemPropertyAction());
        if (s != null)
            debug = s.equalsIgnoreCase(decodeString(""));
    }

    private static final String reservedD = "";

    private static final String reservedE = "";

    private static final String reservedF = "";

    private static final String reservedG = "";

    private static final String reservedH = "";

    private static final String reservedI = "";

    private static final String reservedJ = "";

    /**
     * Loads the KeyRing with a null password because only certificates are needed. Any failure
     * during loading or the debug listing, including an unchecked one, is reported as a
     * KeyStoreException with no cause.
     */
    KeyStoreTrustManager(KeyStore keyStore) throws KeyStoreException {
        this.keyStore = keyStore;
        sslStore = new KeyRing();
        try {
            // Loading comes before the debug listing, so a failed load is never followed by a
            // listing.
            sslStore.load(keyStore, null);
            if (debug) {
                Enumeration enum_ = keyStore.aliases();
                while (enum_.hasMoreElements()) {
                    String alias = (String) enum_.nextElement();
                    if (keyStore.isCertificateEntry(alias)) {
                        Certificate c = keyStore.getCertificate(alias);
                        System.out.println(decodeString("") + c);
                    }
                }
            }
        } catch (Exception e) {
            if (debug)
                e.printStackTrace();
            throw new KeyStoreException();
        }
    }

    /**
     * Debug printing tries each certificate's toString first and, if that throws, re-parses its
     * encoded form through a CertificateFactory; print failures never stop validation, which runs
     * with server set to false.
     */
    public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
        if (debug) {
            for (int i = 0; i < chain.length; i++) {
                try {
                    System.out.println(decodeString("") + chain[i].toString());
                } catch (Exception ex) {
                    try {
                        java.io.ByteArrayInputStream bytesin = new java.io.ByteArrayInputStream(chain[i].getEncoded());
                        java.security.cert.CertificateFactory certFactory = java.security.cert.CertificateFactory
                                .getInstance(decodeString(""), decodeString(""));
                        Certificate newCert = certFactory.generateCertificate(bytesin);
                        System.out.println(decodeString("") + newCert);
                    } catch (Exception e) {
                        System.out.println(decodeString(""));
                    }
                }
            }
        }

        checkCertificateChain(chain, false, authType);
    }

    /**
     * Same flow as checkClientTrusted, but passes server as true to both KeyRing.verify and the
     * purpose check.
     */
    public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
        if (debug) {
            for (int i = 0; i < chain.length; i++) {
                try {
                    System.out.println(decodeString("") + chain[i].toString());
                } catch (Exception ex) {
                    try {
                        java.io.ByteArrayInputStream bytesin = new java.io.ByteArrayInputStream(chain[i].getEncoded());
                        java.security.cert.CertificateFactory certFactory = java.security.cert.CertificateFactory
                                .getInstance(decodeString(""), decodeString(""));
                        Certificate newCert = certFactory.generateCertificate(bytesin);
                        System.out.println(decodeString("") + newCert);
                    } catch (Exception e) {
                        System.out.println(decodeString(""));
                    }
                }
            }
        }

        checkCertificateChain(chain, true, authType);
    }

    /**
     * Collects distinct X.509 trusted-certificate entries, and the map merges equal certificates
     * stored under several aliases. If the keystore throws before the array is built, null is
     * returned; otherwise the result is an array that may be empty.
     */
    public X509Certificate[] getAcceptedIssuers() {
        X509Certificate[] ret = null;
        java.util.HashMap certMap = new java.util.HashMap();

        try {
            Enumeration enum_ = keyStore.aliases();
            while (enum_.hasMoreElements()) {
                String alias = (String) enum_.nextElement();
                // filter out non trusted cert entries
                if (!keyStore.isCertificateEntry(alias))
                    continue;
                Certificate c = keyStore.getCertificate(alias);
                // ignore if it don't have the x509 certs
                if (!(c instanceof X509Certificate))
                    continue;

                certMap.put(c, c);
            }

            ret = new X509Certificate[certMap.size()];
            // toArray fills ret in place because ret's length equals the map size.
            certMap.values().toArray(ret);

        } catch (Exception e) { /* empty block */
        }
        return ret;
    }

    /**
     * Validates the chain against the trusted store and checks the purpose of its first certificate.
     */
    private void checkCertificateChain(X509Certificate[] chain, boolean server, String authType) throws CertificateException {

        SslDataStream current = null;
        SslDataStream issuer = null;

        // Null or empty input and a missing authType are treated as caller errors and reported as
        // IllegalArgumentException rather than CertificateException.
        if (chain == null || chain.length == 0)
            throw new IllegalArgumentException(decodeString(""));

        if (authType == null || authType.length() == 0)
            throw new IllegalArgumentException(decodeString(""));

        try {
            Date dt = new Date();
            // Walks from the last element, nearest the root, down to the leaf at index 0, linking
            // each new node from the previous one, so current ends as the leaf with its issuers
            // attached. For a three-certificate chain, index 2 is built, then index 1 is linked
            // from it, then index 0 from index 1.
            for (int i = chain.length - 1; i >= 0; i--) {
                // check expire
                chain[i].checkValidity(dt);
                // build up the chain
                current = new SslDataStream(chain[i].getEncoded(), null);
                if (issuer != null)
                    issuer.link(current, true);
                issuer = current;
                // check extensions of every cert except the last one in the chain
                if (i != (chain.length - 1)) {
                    // checkChainExtension returns early for index 0, so a chain of length n has
                    // only indexes 1 to n-2 checked; chains of length 1 or 2 get no extension
                    // check at all.
                    checkChainExtension(chain[i], i);
                }
            }
            // Only the leaf node is passed; the KeyRing follows the links built above to decide
            // trust.
            if (!sslStore.verify(current, server))
                throw new CertificateException(decodeString(""));

            // check cert extension
            checkCertificatePurpose(chain[0], authType, server);

        } catch (SslStateException se) {
            // STATE_CODE_2, 9, 5 and 14 each get their own message; every other reason falls
            // through to a CertificateException with no message.
            if (se.reason == SslStateException.STATE_CODE_2)
                throw new CertificateException(decodeString(""));
            else if (se.reason == SslStateException.STATE_CODE_9)
                throw new CertificateException(decodeString(""));
            else if (se.reason == SslStateException.STATE_CODE_5)
                throw new CertificateException(decodeString(""));
            else if (se.reason == SslStateException.STATE_CODE_14)
                throw new CertificateException(decodeString(""));

            throw new CertificateException();
        } catch (java.security.cert.CertificateException ce) {
            // Exceptions from checkValidity, getEncoded or the purpose checks are rethrown as
            // plain CertificateException carrying only the message, so subclass types such as
            // CertificateExpiredException are not preserved.
            throw new CertificateException(ce.getMessage());
        }

    }

    /**
     * Checks the leaf's key usage bits against authType, then its extended key usage, and finally
     * rejects any critical extension left unhandled.
     */
    private void checkCertificatePurpose(X509Certificate cert, String authType, boolean server) throws CertificateException {

        Set criticalExtensions;
        criticalExtensions = cert.getCriticalExtensionOIDs();
        if (criticalExtensions == null)
            criticalExtensions = Collections.EMPTY_SET;

        // Three extension OIDs are removed up front, so they can never cause the final
        // unsupported-extension rejection.
        criticalExtensions.remove(decodeString(""));
        criticalExtensions.remove(decodeString(""));
        criticalExtensions.remove(decodeString(""));

        // A null result means the extension is absent, which skips every key-usage check; in X.509
        // KeyUsage bit order, index 0 is digitalSignature and index 2 is keyEncipherment.
        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage != null) {
            if (keyUsage.length == 0) {
                throw new CertificateException(decodeString(""));
            }

            boolean digitalSignature = keyUsage[0];
            boolean keyEncipherment = false;
            // A shorter array, e.g. of length 1, leaves keyEncipherment false, so only branches
            // that need digitalSignature can pass.
            if (keyUsage.length >= 3) {
                keyEncipherment = keyUsage[2];
            }

            String digitalSignatureString = decodeString("");
            String keyEnciphermentString = decodeString("");
            // For servers, authType is matched by substring in a fixed order and the first match
            // decides; three patterns require digitalSignature and one requires keyEncipherment.
            if (server) {
                if (authType.indexOf(decodeString("")) != -1) {
                    if (!digitalSignature)
                        throw new CertificateException(digitalSignatureString);
                }

                else if (authType.indexOf(decodeString("")) != -1) {
                    if (!digitalSignature)
                        throw new CertificateException(digitalSignatureString);
                }

                else if (authType.indexOf(decodeString("")) != -1) {
                    if (!digitalSignature)
                        throw new CertificateException(digitalSignatureString);
                }

                else if (authType.indexOf(decodeString("")) != -1) {
                    if (!keyEncipherment)
                        throw new CertificateException(keyEnciphermentString);
                }

                else {
                    // When none of the four patterns match, authType must still contain a fifth
                    // substring or it is rejected with its own value in the message; if it does,
                    // digitalSignature is required.
                    if (authType.indexOf(decodeString("")) == -1)
                        throw new CertificateException(decodeString("") + authType);
                    if (!digitalSignature)
                        throw new CertificateException(digitalSignatureString);
                }
            } else {
                // Client chains need only digitalSignature, whatever the authType.
                if (!digitalSignature)
                    throw new CertificateException(digitalSignatureString);
            }
        }

        // A system property value that sorts lexically below a threshold string ends the method
        // here, which skips both the extended key usage check and the leftover critical-extension
        // check.
        if (System.getProperties().getProperty(decodeString(""), "").compareTo(decodeString("")) < 0) {
            return;
        }
        List extKeyUsage = cert.getExtendedKeyUsage();

        String extErrorStr = decodeString("");

        // Extended key usage is enforced only when the extension is present and marked critical;
        // it is then removed from the set so that it is not reported as unsupported.
        if (extKeyUsage != null && criticalExtensions.contains(decodeString(""))) {
            criticalExtensions.remove(decodeString(""));
            // One purpose value satisfies both roles; otherwise a server needs one specific
            // purpose and a client another, each reported with its own suffix on the shared
            // message prefix.
            if (!extKeyUsage.contains(decodeString(""))) {
                // check for server/client
                if (server) {

                    if (!extKeyUsage.contains(decodeString("")))
                        throw new CertificateException(extErrorStr + decodeString(""));

                } else {
                    if (!extKeyUsage.contains(decodeString("")))
                        throw new CertificateException(extErrorStr + decodeString(""));

                }
            }
        }

        // any critical extension left over is not supported
        if (!criticalExtensions.isEmpty()) {
            // The message lists the remaining OID set.
            throw new CertificateException(decodeString("") + criticalExtensions);
        }

    }

    /**
     * Requires a particular extension on intermediate certificates. Index 0, the leaf, is exempt,
     * and a missing extension throws after optional debug output of the index and certificate.
     */
    private void checkChainExtension(X509Certificate cert, int chainIndex) throws CertificateException {
        if (chainIndex == 0)
            return;
        String extensionOid = decodeString("");
        if (cert.getExtensionValue(extensionOid) == null) {
            // log error as we found a non conforming cert
            if (debug) {
                System.out.println(decodeString("") + chainIndex);
                System.out.println(cert);
            }
            throw new CertificateException(decodeString(""));
        }

    }

    /**
     * Same position-keyed XOR as the key manager's, with five different values; applying it twice
     * returns the input.
     */
    private static String decodeString(String s) {
        char[] arr = s.toCharArray();

        for (int i = 0, len = arr.length; i < len; ++i) {
            switch (i % 5) {
            case 0:
                arr[i] ^= 37;
                break;
            case 1:
                arr[i] ^= 95;
                break;
            case 2:
                arr[i] ^= 28;
                break;
            case 3:
                arr[i] ^= 43;
                break;
            default:
                arr[i] ^= 78;
                break;
            }
        }

        return new String(arr);
    }

}
