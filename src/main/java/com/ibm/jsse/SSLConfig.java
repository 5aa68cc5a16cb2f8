package com.ibm.jsse;

import com.ibm.net.ssl.X509KeyManagerComIBMWrapper;
import com.ibm.net.ssl.X509KeyManagerJavaxWrapper;
import com.ibm.net.ssl.X509TrustManagerComIBMWrapper;
import com.ibm.net.ssl.X509TrustManagerJavaxWrapper;

import com.ibm.sslite.SessionKey;
import com.ibm.sslite.SslDataStream;
import com.ibm.sslite.SslStateException;

import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

final class SSLConfig extends com.ibm.sslite.SslOptions {

    /**
     * interface to the handshaker that handles the server-side case
     */
    HandshakeState serverHandshake;

    /**
     * interface to the handshaker that handles the client-side case
     */
    HandshakeState clientHandshake;

    /**
     * specifies whether a client-auth is required: 0==no, 1==required,
     * 2==wanted.
     */
    private byte clientAuthMode = 0;

    /**
     * the key-managers that hook-up to the keys
     */
    KeyManager keyManagers[];

    /**
     * the trust-managers used to check the peer's certificates.
     */
    TrustManager[] trustManagers;

    /**
     * the random number generator to be used by this instance
     */
    SecureRandom secureRandom;

    /**
     * The shared default instance returned by {@link #getInstance()}.
     */
    private static SSLConfig defaultInstance = null;

    /**
     * Set from the debug property read when the class is loaded; enables the
     * debug output of this class.
     */
    private static boolean debugEnabled = false;

    /**
     * Protocol name passed to the trust managers; set when a connection is opened.
     */
    private String protocolName;

    /**
     * Protocol mask values handled by {@link #applyProtocolMask(int)}.
     */
    private final int sslV2AndV3 = 0;

    private final int sslV2Only = 20;

    private final int sslV3Only = 30;

    private final int tlsOnly = 31;

    private final int allProtocols = 0xa;

    /**
     * Protocol mask values looked up by the index of a name in {@link #protocolNames}.
     */
    private final int protocolMasks[] = { sslV2AndV3, sslV2Only, sslV3Only, tlsOnly, tlsOnly, allProtocols };

    /**
     * Names accepted by {@link #setEnabledProtocols(String[])}.
     */
    private final String protocolNames[] = { decodeString2(""),
        decodeString2(""), decodeString2(""),
        decodeString2(""), decodeString2(""),
        decodeString2("")
 };

    /**
     * Suite names used when the system property check selects the older list.
     */
    static final String[] legacySuiteNames = {

    decodeString2(""), decodeString2(""), decodeString2(""),
            decodeString2(""), decodeString2(""), decodeString2(""),
            decodeString2(""), decodeString2(""),
            decodeString2(""), decodeString2(""), decodeString2(""),
            decodeString2(""), decodeString2(""),
            decodeString2(""), decodeString2(""), decodeString2(""),
            decodeString2(""), decodeString2(""), decodeString2(""),
            decodeString2(""), decodeString2(""),
            decodeString2("")

    };

    static final String[] modernSuiteNames = {
            decodeString2(""),
            decodeString2(""), decodeString2(""),
            decodeString2(""), decodeString2(""),
            decodeString2(""), decodeString2(""),
            decodeString2(""), decodeString2(""),
            decodeString2(""), decodeString2(""),
            decodeString2(""), decodeString2(""),
            decodeString2(""), decodeString2(""),
            decodeString2(""), decodeString2(""),
            decodeString2(""), decodeString2(""),
            decodeString2(""), decodeString2(""),
            decodeString2(""), decodeString2(""),
            decodeString2(""), decodeString2(""),
            decodeString2(""), decodeString2(""),
            decodeString2(""), decodeString2(""),
            decodeString2(""), decodeString2("")

    };

    static private String[] supportedSuiteNames;

    /**
     * The sessions of the client and of the server ends.
     */
    SessionContext clientSessionContext = new SessionContext();

    SessionContext serverSessionContext = new SessionContext();

    /**
     * Reads the debug flag and picks the modern or legacy suite list depending
     * on a system property.
     */
    static {
        String debugstr = (String) AccessController
                .doPrivileged(new SystemPropertyAction());
        if (debugstr != null) {
            debugEnabled = debugstr.equalsIgnoreCase(decodeString2(""));
        }

        if (System.getProperties().getProperty(decodeString2(""), "").compareTo(decodeString2("")) >= 0) {
            supportedSuiteNames = modernSuiteNames;
        } else {
            supportedSuiteNames = legacySuiteNames;
        }
    }

    SSLConfig() {
        this.serverHandshake = new HandshakeState();
        serverHandshake.setRole(0);
        this.clientHandshake = new HandshakeState();
        clientHandshake.setRole(1);
        this.strict = debugEnabled;
        applyProtocolMask(sslV2AndV3);
        // We don't directly expose supportedSuiteNames, but
        // copy it to our internal list.
        setEnabledSuites(supportedSuiteNames);
    }

    /**
     * This constructor permits a subset of the supported sets to be enabled by default.
     *
     * @param protocolMask the protocol mask applied before the supported suites are enabled
     */
    SSLConfig(int protocolMask) {
        this.serverHandshake = new HandshakeState();
        serverHandshake.setRole(0);
        this.clientHandshake = new HandshakeState();
        clientHandshake.setRole(1);
        this.strict = debugEnabled;
        applyProtocolMask(protocolMask);
        // We don't directly expose supportedSuiteNames, but
        // copy it to our internal list.
        setEnabledSuites(supportedSuiteNames);
    }

    /**
     * Converts the linked chain of DER-encoded certificates into
     * <code>javax.security.cert</code> certificates.
     *
     * @param chain the first element of the certificate chain
     * @return the certificates, or <code>null</code> if the chain is missing or cannot be parsed
     */
    static final X509Certificate[] toX509Certificates(SslDataStream chain) {
        X509Certificate[] x509Chain = null;
        int chainLen = 0;
        if (chain != null) {
            chainLen = 1;
            SslDataStream iter = chain;
            SslDataStream next;
            while ((next = iter.next()) != null && iter != next) {
                iter = next;
                chainLen++;
            }
            x509Chain = new X509Certificate[chainLen];
            try {
                for (int cIndex = 0; cIndex < x509Chain.length; chain = chain
                        .next(), cIndex++) {
                    x509Chain[cIndex] = X509Certificate.getInstance(chain
                            .getData());
                }
            } catch (CertificateException ce) {
                if (debugEnabled)
                    ce.printStackTrace();
                x509Chain = null;
            }
        }
        return x509Chain;
    }

    /**
     * Converts the linked chain of DER-encoded certificates into
     * <code>java.security.cert</code> certificates.
     *
     * @param chain the first element of the certificate chain
     * @return the certificates, or <code>null</code> if the chain is missing or cannot be parsed
     */
    static final Certificate[] toCertificates(SslDataStream chain) {
        Certificate[] x509Chain = null;
        int chainLen = 0;
        if (chain != null) {
            chainLen = 1;
            SslDataStream iter = chain;
            SslDataStream next;
            while ((next = iter.next()) != null && iter != next) {
                iter = next;
                chainLen++;
            }
            x509Chain = new java.security.cert.X509Certificate[chainLen];
            try {
                for (int cIndex = 0; cIndex < x509Chain.length; chain = chain
                        .next(), cIndex++) {
                    x509Chain[cIndex] = (java.security.cert.X509Certificate) java.security.cert.CertificateFactory
                            .getInstance(decodeString2(""))
                            .generateCertificate(
                                    new java.io.ByteArrayInputStream(chain
                                            .getData()));
                }
            } catch (java.security.cert.CertificateException ce) {
                if (debugEnabled)
                    ce.printStackTrace();
                x509Chain = null;
            }
        }
        return x509Chain;
    }

    static synchronized SSLConfig getInstance() {
        if (defaultInstance != null) {
            return defaultInstance;
        }

        try {
            // Get the default factories
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            KeyManagerFactory kmf = KeyManagerFactory
                    .getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(null, null);

            SSLConfig sslConfig = new SSLConfig();
            sslConfig.init(kmf.getKeyManagers(), tmf.getTrustManagers(),
                    null);
            defaultInstance = sslConfig;
        } catch (Exception e) {
            throw new java.lang.RuntimeException(decodeString2("")
                    + e.getMessage());
        }

        return defaultInstance;
    }

    /**
     * Installs in the context from the <code>suites</code>. A IllegalArgumentException is
     * thrown if a suite listed in the parameter is not supported; <code>null</code>
     * entries are skipped.
     *
     * @param suites the names of the supported suites that have to be enabled.
     * @throws IllegalArgumentException if any of the <code>suites</code> are not supported.
     */
    final void setEnabledSuites(String[] suites) {
        StringBuffer enabledSuites = new StringBuffer();
        boolean suiteEnabled = false;

        for (int index = 0; index < suites.length; index++) {
            suiteEnabled = false;
            if (suites[index] != null) {
                for (int count = 0; count < supportedSuiteNames.length; count++) {
                    if (suites[index].compareTo(supportedSuiteNames[count]) == 0) {
                        enabledSuites.append(suites[index]).append(" ");
                        suiteEnabled = true;
                        break;
                    }
                }
                if (suiteEnabled == false) {
                    throw new IllegalArgumentException(suites[index]);
                }
            }
        }

        try {
            setCipherNames(enabledSuites.toString());
        } catch (SslStateException bc) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * retrieves the list of currently enabled cipher suites.
     *
     * @return the list of enabled cipher suites.
     */
    final String[] getEnabledSuites() {
        return getCipherNames();
    }

    /**
     * retrieves the list of supported cipher suites.
     *
     * @return a copy of the supported cipher suites.
     */
    final String[] getSupportedCipherSuites() {
        return supportedSuiteNames.clone();
    }

    /**
     * Returns the names supported under the currently enabled protocol flags.
     *
     * @return an array of the supported names, or <code>null</code> on failure.
     */
    final synchronized String[] getSupportedProtocols() {
        String[] protocols = null;
        try {
            final Vector protocolList = new Vector();

            if (allowV2 == true) {
                protocolList.add(decodeString2(""));
            }

            if (allowV3 == true) {
                protocolList.add(decodeString2(""));
            }

            if (allowTls == true) {
                protocolList.add(decodeString2(""));
                protocolList.add(decodeString2(""));

                if (allowV2 == true && allowV3 == true) {
                    protocolList.add(decodeString2(""));
                }
            } else { // allowTls == false
                if (allowV2 == true && allowV3 == true) {
                    protocolList.add(decodeString2(""));
                }
            }

            if (debugEnabled) {
                System.out.println(decodeString2("") + protocolList.toString());
            }

            protocols = (String[]) protocolList
                    .toArray(new String[0]);
        } catch (Exception ie) {
            System.out.println(decodeString2(""));
        }

        return protocols;
    }

    /**
     * Installs in a given initial sequence of protocols via names. Note: a
     * IllegalArgumentException is thrown if a user-specified protocol name is not found
     * in the {@link #protocolNames} list or is <code>null</code>.
     *
     * @param protocols the given names of protocols
     * @throws IllegalArgumentException if any of any supplied <code>protocols</code> are unsupported.
     */
    final void setEnabledProtocols(String[] protocols) throws IllegalArgumentException {
        boolean validName = false;
        StringBuffer enabledProtocols = new StringBuffer();
        int mask = 0;

        for (int i = 0; i < protocols.length; i++) {
            validName = false;
            for (int k = 0; k < protocolNames.length; k++) {
                if (protocols[i] == null) {
                    throw new IllegalArgumentException(decodeString2(""));
                }

                if (protocols[i].equals(protocolNames[k])) {
                    enabledProtocols.append(protocols[i]).append(" ");
                    validName = true;
                    break;
                }
            }
            if (validName == false) {
                throw new IllegalArgumentException(protocols[i]);
            }
        }

        StringTokenizer protocolList = new StringTokenizer(enabledProtocols
                .toString());

        synchronized (this) {
            while (protocolList.hasMoreTokens()) {
                String protocol = protocolList.nextToken();
                for (int k = 0; k < protocolNames.length; k++) {
                    if (protocol.equals(protocolNames[k])) {
                        mask = protocolMasks[k];
                    }
                }
                applyProtocolMask(mask);
            }
        } // synchronized
    }

    /**
     * Specifies whether client authentication is wanted.
     *
     * @param flag use <code>true</code> to enable client authentication and
     *        <code>false</code> to disable client-auth.
     */
    public void setWantClientAuth(boolean flag) {
        clientAuthMode = (flag ? (byte) 2 : (byte) 0);
        if(clientAuthMode != 0)  debug=true;
        else debug = false;
    }

    /**
     * is client-auth requested?
     */
    public boolean isWantClientAuth() {
        return (clientAuthMode == 2);
    }

    /**
     * Specifies whether client authentication is required.
     *
     * @param flag use <code>true</code> to enable client authentication and
     *        <code>false</code> to disable client-auth.
     */
    public void setNeedClientAuth(boolean flag) {
        clientAuthMode = (flag ? (byte) 1 : (byte) 0);
        if(clientAuthMode == 0)  debug=false;
        else debug = true;
    }

    /**
     * is client-auth "mandatory"?
     */
    public boolean isNeedClientAuth() {
        return (clientAuthMode == 1);
    }

    /**
     * Installs handlers for the given key and trust managers.
     *
     * @throws KeyManagementException if a manager is of an unsupported type
     */
    final void init(KeyManager[] km, TrustManager[] tm, SecureRandom sr)
            throws KeyManagementException {
        keyManagers = km;
        trustManagers = tm;
        for (int i = 0; km != null && i < km.length; i++) {
            if (km[i] == null) continue;
            if (km[i] instanceof KeyStoreKeyManager) {
                addHandler(((KeyStoreKeyManager) km[i]).sslStore);
            } else if (km[i] instanceof X509KeyManagerJavaxWrapper) {
                Object unwrapped = ((X509KeyManagerJavaxWrapper) km[i])
                        .unWrap();
                if (unwrapped instanceof X509KeyManagerComIBMWrapper) {
                    Object innerManager = ((X509KeyManagerComIBMWrapper) unwrapped)
                            .unWrap();
                    if (innerManager instanceof KeyStoreKeyManager) {
                        addHandler(((KeyStoreKeyManager) innerManager).sslStore);
                    } else {
                        addHandler(new SslManagerAdapter(
                                (X509KeyManager) km[i], null, sr));
                    }
                } else if (unwrapped instanceof com.ibm.net.ssl.X509KeyManager) {
                    addHandler(new SslManagerAdapter((X509KeyManager) km[i],
                            null, sr));
                } else {
                    throw new KeyManagementException();
                }
            } else if (km[i] instanceof X509KeyManager) {
                addHandler(new SslManagerAdapter((X509KeyManager) km[i], null,
                        sr));

            } else {
                throw new KeyManagementException();
            }
        }

        for (int i = 0; tm != null && i < tm.length; i++) {
            if (tm[i] == null) continue;
            if (tm[i] instanceof KeyStoreTrustManager) {
                addHandler(((KeyStoreTrustManager) tm[i]).sslStore);
            } else if (tm[i] instanceof X509TrustManagerJavaxWrapper) {
                Object unwrapped = ((X509TrustManagerJavaxWrapper) tm[i])
                        .unWrap();
                if (unwrapped instanceof X509TrustManagerComIBMWrapper) {
                    Object innerManager = ((X509TrustManagerComIBMWrapper) unwrapped)
                            .unWrap();
                    if (innerManager instanceof KeyStoreTrustManager) {
                        addHandler(((KeyStoreTrustManager) innerManager).sslStore);
                    } else {
                        addHandler(new SslManagerAdapter(null,
                                (X509TrustManager) tm[i], sr));
                    }
                } else if (unwrapped instanceof com.ibm.net.ssl.X509TrustManager) {
                    addHandler(new SslManagerAdapter(null,
                            (X509TrustManager) tm[i], sr));
                } else {
                    throw new KeyManagementException();
                }
            } else if (tm[i] instanceof X509TrustManager) {
                addHandler(new SslManagerAdapter(null, (X509TrustManager) tm[i],
                        sr));
            } else {
                throw new KeyManagementException();
            }
        }
    }

    /**
     * The callback when a connection is opened; records the protocol name.
     *
     * @param socket the socket object through which the connection is established.
     * @param sessionKey the session that is attempted.
     * @return whether the socket allows session creation.
     */
    protected boolean allowOpen(Object socket, SessionKey sessionKey) {
        if (strict)
            System
                    .out.println(decodeString2("") + socket
                            + "");
        protocolName = normalizeProtocol(sessionKey.getProtocolName());

        if (((JsseSocket) socket).useClientMode) {
            ready = true;
        }

        return ((JsseSocket) socket).enableSessionCreation;
    }

    /**
     * Lets the socket complete the handshake for the given session.
     *
     * @param socket the socket object through which the connection is established.
     * @param sessionKey the session that is attempted.
     * @return the result of the socket's handshake completion.
     */
    protected boolean allowOpenWith(Object socket, SessionKey sessionKey,
            byte[] certHash) {
        if (strict)
            System
                    .out.println(decodeString2("") + socket
                            + "");
        return ((JsseSocket) socket).completeHandshake(sessionKey);
    }

    /**
     * Checks the peer's certificate chain against the trust managers. Succeeds at once
     * when neither key nor trust managers are installed.
     *
     * @param socket the socket object through which the connection is established.
     * @param peerChain the certificates passed by the peer.
     * @return <code>true</code> if a trust manager accepts the chain.
     */
    protected boolean allowRelease(Object socket, SslDataStream peerChain) {
        if (strict)
            System.out
                    .println(decodeString2("") + socket
                            + "");

        if (keyManagers == null && trustManagers == null)
            return true;

        boolean allowed = false;

        java.security.cert.X509Certificate[] certChain = parseCertificateChain(peerChain);

        if (((JsseSocket) socket).useClientMode) {
            for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i])
                                .checkServerTrusted(certChain, protocolName);
                        allowed = true;
                        break;
                    } catch (java.security.cert.CertificateException ce) {
                        // do nothing as one of our trustManagers has to work
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i])
                                .checkServerTrusted(certChain, protocolName);
                        allowed = true;
                        break;
                    } catch (java.security.cert.CertificateException ce) {
                        // do nothing as one of our trustManagers has to work
                    }
                }
            }
        } else {
            for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i])
                                .checkClientTrusted(certChain, protocolName);
                        allowed = true;
                        break;
                    } catch (java.security.cert.CertificateException ce) {
                        // do nothing as one of our trustManagers has to work
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i])
                                .checkClientTrusted(certChain, protocolName);
                        allowed = true;
                        break;
                    } catch (java.security.cert.CertificateException ce) {
                        // do nothing as one of our trustManagers has to work
                    }
                }
            }
        }
        return allowed;
    }

    /**
     * Decides whether to go on without a peer certificate chain. In client mode a trust
     * manager must accept an absent chain; in server mode this holds only when client
     * authentication is not required.
     *
     * @param socket the socket object through which connection is attempted.
     * @return <code>true</code> to continue.
     */
    protected boolean shouldRetry(Object socket) {
        if (strict)
            System.out.println(decodeString2("")
                    + socket + "");
        boolean allowed = false;

        if (((JsseSocket) socket).useClientMode) {
            if (strict)
                System.out.println(decodeString2(""));
            for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
                if (trustManagers[i] instanceof X509TrustManager) {
                    // use the client/server version of trustmanager
                    try {
                        ((X509TrustManager) trustManagers[i])
                                .checkServerTrusted(null, protocolName);
                        allowed = true;
                        break;
                    } catch (java.security.cert.CertificateException ce) {
                        // do nothing as one of our trustManagers has to work
                    }
                }
            }
        } else {
            if (this.clientAuthMode != 1)
                allowed = true;
        }
        return allowed;
    }

    /**
     * Checks the peer's certificate chain against the trust managers.
     *
     * @param socket describes the handle on which the connection is attempted.
     * @param peerChain the certificates passed by the peer.
     * @return <code>true</code> to continue.
     */
    protected boolean allowUse(Object socket, SslDataStream peerChain) {
        if (strict)
            System.out.println(decodeString2("")
                    + socket + "");
        boolean allowed = false;

        java.security.cert.X509Certificate[] certChain = parseCertificateChain(peerChain);

        if (((JsseSocket) socket).useClientMode) {
            for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i])
                                .checkServerTrusted(certChain, protocolName);
                        allowed = true;
                        break;
                    } catch (java.security.cert.CertificateException ce) {
                        // do nothing as one of our trustManagers has to work
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    // use the client/server version of trustmanager
                    try {
                        ((X509TrustManager) trustManagers[i])
                                .checkServerTrusted(certChain, protocolName);
                        allowed = true;
                        break;
                    } catch (java.security.cert.CertificateException ce) {
                        // do nothing as one of our trustManagers has to work
                    }
                }
            }
        } else {
            for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i])
                                .checkClientTrusted(certChain, protocolName);
                        allowed = true;
                        break;
                    } catch (java.security.cert.CertificateException ce) {
                        // do nothing as one of our trustManagers has to work
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i])
                                .checkClientTrusted(certChain, protocolName);
                        allowed = true;
                        break;
                    } catch (java.security.cert.CertificateException ce) {
                        // do nothing as one of our trustManagers has to work
                    }
                }
            }
        }
        return allowed;
    }

    /**
     * Callback on a failure; checks the peer's certificate chain against the trust
     * managers.
     *
     * @param socket the socket object through which the connection is attempted.
     * @param peerChain the certificates passed by the peer.
     * @param failedCert the certificate that failed its check, not used here.
     * @param ssle the failure, not used here.
     * @return <code>true</code> if a trust manager accepts the peer's chain.
     */
    protected boolean onFailure(Object socket, SslDataStream peerChain,
            SslDataStream failedCert, SslStateException ssle) {
        if (strict)
            System.out
                    .println(decodeString2("") + socket
                            + "");
        boolean allowed = false;

        java.security.cert.X509Certificate[] certs = parseCertificateChain(peerChain);

        if (((JsseSocket) socket).useClientMode) {
            for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i])
                                .checkServerTrusted(certs, protocolName);
                        allowed = true;
                        break;
                    } catch (java.security.cert.CertificateException ce) {
                        // do nothing as one of our trustManagers has to work
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i])
                                .checkServerTrusted(certs, protocolName);
                        allowed = true;
                        break;
                    } catch (java.security.cert.CertificateException ce) {
                        // do nothing as one of our trustManagers has to work
                    }
                }
            }
        } else {
            for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i])
                                .checkClientTrusted(certs, protocolName);
                        allowed = true;
                        break;
                    } catch (java.security.cert.CertificateException ce) {
                        // do nothing as one of our trustManagers has to work
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i])
                                .checkClientTrusted(certs, protocolName);
                        allowed = true;
                        break;
                    } catch (java.security.cert.CertificateException ce) {
                        // do nothing as one of our trustManagers has to work
                    }
                }
            }
        }
        return allowed;
    }

    private java.security.cert.X509Certificate[] parseCertificateChain(SslDataStream peerChain) {
        java.security.cert.X509Certificate[] certChain = null;
        if (peerChain != null) {
            int chainLen = 1;
            SslDataStream iter = peerChain;
            SslDataStream next;
            while ((next = iter.next()) != null && iter != next) {
                iter = next;
                chainLen++;
            }
            certChain = new java.security.cert.X509Certificate[chainLen];
            try {
                java.security.cert.CertificateFactory certFactory = java.security.cert.CertificateFactory
                        .getInstance(decodeString2(""));
                for (int i = 0; i < certChain.length; i++) {
                    certChain[i] = (java.security.cert.X509Certificate) certFactory
                            .generateCertificate(new java.io.ByteArrayInputStream(
                                    peerChain.getData()));
                    peerChain = peerChain.next();
                }

            } catch (Exception e) {
                if (strict)
                    e.printStackTrace();
            }
        }
        return certChain;
    }

    // Maps the session's protocol name to the name passed to the trust managers.
    private String normalizeProtocol(String protocolName) {
        String filteredProtocol = null;
        if (protocolName.indexOf(decodeString2("")) != -1) {
            filteredProtocol = decodeString2("");
        } else if (protocolName.indexOf(decodeString2("")) != -1) {
            filteredProtocol = decodeString2("");
        } else if (protocolName.indexOf(decodeString2("")) != -1) {
            filteredProtocol = decodeString2("");
        } else if (protocolName.indexOf(decodeString2("")) != -1) {
            filteredProtocol = decodeString2("");
        } else {
            if (strict)
                System.out
                        .println(decodeString2("")
                                + protocolName);
            filteredProtocol = decodeString2("");
        }
        return filteredProtocol;
    }

    private void applyProtocolMask(int protocolMask) {
        switch (protocolMask) {
        case sslV2AndV3: { // Enable SSLv2 and SSLv3.
            this.allowV2 = true;
            this.allowV3 = true;
            this.allowTls = false;
            break;
        }
        case sslV2Only: { // Enable SSLv2 only.
            this.allowV2 = true;
            this.allowV3 = false;
            this.allowTls = false;
            break;
        }
        case sslV3Only: { // Enable SSLv3 only.
            this.allowV2 = false;
            this.allowV3 = true;
            this.allowTls = false;
            break;
        }
        case tlsOnly: { // Enable TLS only.
            this.allowV2 = false;
            this.allowV3 = false;
            this.allowTls = true;
            break;
        }
        case allProtocols: { // Enable SSLv2, SSLv3 and TLS.
            this.allowV2 = true;
            this.allowV3 = true;
            this.allowTls = true;
            break;
        }
        default: {
            break;
        }
        }
    }

    /*
     * Decodes an obfuscated string by XOR with a repeating five-value key.
     */
    private static String decodeString2(String input) {
        char[] encoded = input.toCharArray();
        char[] output = encoded;
        for (int pos = 0, l = encoded.length; pos < l; pos++) {
            int key;
            switch (pos % 5) {
            case 0:
                key = 23;
                break;
            case 1:
                key = 28;
                break;
            case 2:
                key = 76;
                break;
            case 3:
                key = 51;
                break;
            default:
                key = 105;
                break;
            }
            output[pos] ^= key;
        }
        return new String(output);
    }
}
