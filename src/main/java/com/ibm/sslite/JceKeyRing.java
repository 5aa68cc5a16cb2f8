package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;

/**
 * A key ring read from a key store image of the JDK's default KeyStore type.
 */
public class JceKeyRing extends KeyRing
{
    public String providerName;

    /**
     * The key of the key item with the id, as its encoded bytes.
     */
    public PrivateKey getPrivateKey(int keyId, String label) {
        // addKey numbers key items by the ring's size when each was added, so an id is matched
        // against those numbers.
        SslDataStream[] keys = getCertificates(KEY);
        for (int i = 0; i < keys.length; i++)
            if (keys[i].keyId == keyId) return new EncodedPrivateKey(this, keys[i].key.getEncoded(), keys[i].keyKind);
        return null;
    }

    /**
     * Reads the image with the password (null: certificates only).
     */
    void loadImage(InputStream in, String password) throws IOException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A null password is passed on as null, and load then skips key entries.
            keyStore.load(in, password == null ? null : password.toCharArray());
            providerName = keyStore.getProvider().getName();
            load(keyStore, password);
        } catch (GeneralSecurityException e) {
            throw new SslStateException(SslStateException.STATE_CODE_14);
        } finally {
            // The stream is closed in every case, also when reading fails.
            in.close();
        }
    }

    void loadImage(byte[] image, String password) throws IOException {
        loadImage(new ByteArrayInputStream(image), password);
    }
}
