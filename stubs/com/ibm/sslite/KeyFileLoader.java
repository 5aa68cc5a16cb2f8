package com.ibm.sslite;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * STAND-IN for the bridge to a native key store, which these machines do not have.
 * The "native store" is a key store file of the JDK's default type whose password
 * is empty; its key entries become NativeEngine items, and signing is done with the
 * JCE in place of the native crypto API (ids 0x8003 MD5, 0x8004 SHA-1, 0x8008 SSL3
 * MD5+SHA-1).
 */
public class KeyFileLoader extends JceKeyRing
{
    private static final byte[] MD5_INFO = { 0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte) 0x86, 0x48,
        (byte) 0x86, (byte) 0xf7, 0x0d, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10 };
    private static final byte[] SHA1_INFO = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02,
        0x1a, 0x05, 0x00, 0x04, 0x14 };

    private final String file;

    public KeyFileLoader(String file) {
        this.file = file;
    }

    public void load() throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(in, new char[0]);
            for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
                String alias = (String) e.nextElement();
                if (!keyStore.isKeyEntry(alias)) continue;
                Certificate[] chain = keyStore.getCertificateChain(alias);
                byte[][] encoded = new byte[chain.length][];
                for (int i = 0; i < chain.length; i++) encoded[i] = chain[i].getEncoded();
                addKey(new NativeEngine(this, encoded[0], alias, encoded),
                       (PrivateKey) keyStore.getKey(alias, new char[0]), chain);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new SslStateException(SslStateException.STATE_CODE_14);
        } finally {
            in.close();
        }
    }

    /**
     * Signs a digest (or, for 0x8008, the MD5+SHA-1 bytes as they are) with the engine's key.
     */
    static byte[] sign(byte[] b, int offset, int length, NativeEngine engine, int algId) throws Exception {
        byte[] prefix = (algId == 0x8003) ? MD5_INFO : ((algId == 0x8004) ? SHA1_INFO : new byte[0]);
        Signature signer = Signature.getInstance("NONEwithRSA");
        signer.initSign(engine.key);
        signer.update(prefix);
        signer.update(b, offset, length);
        return signer.sign();
    }

    /**
     * The engine's key, encoded.
     */
    static byte[] load(NativeEngine engine) {
        return engine.key.getEncoded();
    }
}
