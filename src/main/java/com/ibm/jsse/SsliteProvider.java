/*
 * Registers four services under the provider name that the getInstance calls use. Each is built
 * through an inner Service whose newInstance picks the class by service type. SSLContext services
 * get a context at their stored level, while the key and trust factories get the nested spis,
 * which wrap a key store in a manager on engineInit.
 */
package com.ibm.jsse;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * The JSSE provider: SSLContext "SSL" (SSL 3.0) and "TLS" (TLS 1.0 and SSL 3.0), and
 * the "X509" KeyManagerFactory and TrustManagerFactory over key stores.
 */
public final class SsliteProvider extends Provider {

    public SsliteProvider() {
        super("Sslite", "1.0", "SSL 3.0 and TLS 1.0 sockets");
        // The SSL and TLS contexts differ only in the level handed to SSLContextImpl; the
        // factories ignore the level, so 0 is passed for them.
        putService(new Engine("SSLContext", "SSL", SSLContextImpl.LEVEL_NONE));
        putService(new Engine("SSLContext", "TLS", SSLContextImpl.LEVEL_MIN));
        putService(new Engine("KeyManagerFactory", "X509", 0));
        putService(new Engine("TrustManagerFactory", "X509", 0));
    }

    private final class Engine extends Provider.Service {
        private final int level;

        Engine(String type, String algorithm, int level) {
            // The class name is never used to instantiate, since newInstance is overridden.
            super(SsliteProvider.this, type, algorithm, SsliteProvider.class.getName(), null, null);
            this.level = level;
        }

        /**
         * The parameter is ignored; any type other than the first two yields a TrustManagers,
         * which covers the last registered service.
         */
        public Object newInstance(Object parameter) {
            if (getType().equals("SSLContext")) return new SSLContextImpl(level);
            if (getType().equals("KeyManagerFactory")) return new KeyManagers();
            return new TrustManagers();
        }
    }

    static final class KeyManagers extends KeyManagerFactorySpi {
        private KeyManager manager;

        protected void engineInit(KeyStore keyStore, char[] password)
                throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            manager = new KeyStoreKeyManager(keyStore, password);
        }

        protected void engineInit(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException {
            // Only the key store form of init is supported.
            throw new InvalidAlgorithmParameterException();
        }

        protected KeyManager[] engineGetKeyManagers() {
            // The array holds null until engineInit has run, since manager starts unset.
            return new KeyManager[] { manager };
        }
    }

    static final class TrustManagers extends TrustManagerFactorySpi {
        private TrustManager manager;

        protected void engineInit(KeyStore keyStore) throws KeyStoreException {
            manager = new KeyStoreTrustManager(keyStore);
        }

        protected void engineInit(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException {
            throw new InvalidAlgorithmParameterException();
        }

        protected TrustManager[] engineGetTrustManagers() {
            return new TrustManager[] { manager };
        }
    }
}
