/*
 * Signs and decrypts with a JCE PrivateKey. The key is either supplied to the constructor or
 * looked up lazily from a JceKeyRing by key id and label on first use, then cached.
 * generateSignature turns the key kind and hash flags into a Signature algorithm name, with an
 * optional backup name. It tries the key ring's provider first, then each entry of providers in
 * order. decrypt follows the same provider order with a Cipher. Errors inside either path are
 * swallowed per provider, and callers finally see SslStateException.
 */
package com.ibm.sslite;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;

import javax.crypto.Cipher;

/**
 * Signs and decrypts with a JCE private key, trying each configured provider in turn.
 */

public class PrivateKeyEngine extends SslDataStream
{
    /**
     * Null until supplied or fetched from the key ring; once fetched it is kept for later calls.
     */
    PrivateKey privateKey;
    /**
     * Fallback provider names, tried in order after the key ring's own provider; null means there
     * are none.
     */
    String[] providers;

    /**
     * Sets state 2 when a certificate is given and 5 otherwise.
     */
    public PrivateKeyEngine(byte[] cert, String type, PrivateKey key, String[] providers) {
        super(cert, null, type);
        this.state = (cert != null ? 2 : 5);
        this.privateKey = key;
        this.providers = providers;
    }

    /**
     * Leaves providers null, so only the key ring's provider is ever tried.
     */
    PrivateKeyEngine(byte[] cert, String type, PrivateKey key) {
        super(cert, null, type);
        this.state = (cert != null ? 2 : 5);
        this.privateKey = key;
    }
    
    public byte[] generateSignature(byte[] b, int hashOffset, int hashLen, int hashAlg) {
        try {
            // Short-circuits: the lookup runs only when no key is cached and the ring is a
            // JceKeyRing. As a side effect it records the label in keyLabel.
            if ((this.privateKey != null) ||
                ((this.keyRing instanceof JceKeyRing) && ((this.privateKey = ((JceKeyRing)this.keyRing).getPrivateKey(this.keyId, (this.keyLabel = this.keyRing.getLabel(this, true)))) != null)))
            {
                int alg = hashAlg & 0xFFFF;
                String algName, backupName = null;
                // keyKind 0 rejects the combined-hash flag and accepts only HASH_SHA1 or no hash
                // (alg 0).
                if (this.keyKind == 0) {
                    if ((hashAlg & 0x1000000) != 0) {
                        throw(new SslStateException(SslStateException.STATE_CODE_1));
                    }
                    if (alg == HASH_SHA1) {
                        algName = decode("");
                    }
                    else if (alg == 0) {
                        algName = decode("");
                    }
                    else {
                        throw(new SslStateException(SslStateException.STATE_CODE_1));
                    }
                }
                else {
                    // alg 0 gets a primary name and a backup name. After that, any alg above 7, or
                    // the flag with anything but HASH_MD5_SHA1, is rejected.
                    if (alg == 0) {
                        algName = decode("");
                        backupName = decode("");
                    }
                    else if (((alg & 0xFFF8) != 0) || (((hashAlg & 0x1000000) != 0) && (alg != HASH_MD5_SHA1))) {
                        throw(new SslStateException(SslStateException.STATE_CODE_1));
                    }
                    else if (alg == HASH_SHA1) { algName = decode(""); }
                    else if (alg == HASH_MD5) { algName = decode(""); }
                    else if (alg == HASH_MD5_SHA1) { b = Crypto.digest(Crypto.SIGN_DIGEST, 0, b, hashOffset, hashLen, null, 0); hashLen = b.length; hashOffset = 0; algName = decode(""); backupName = decode(""); }
                    else if (alg == HASH_ALTERNATE) { algName = decode(""); }
                    else throw(new SslStateException(SslStateException.STATE_CODE_1));
                }

                String provider = null;
                if (this.keyRing instanceof JceKeyRing) { provider = ((JceKeyRing) this.keyRing).providerName; }
                int count = (this.providers == null ? 0 : this.providers.length);
                String name = algName;
                // i starts at -1 so the first pass uses the ring's provider. Example: ring
                // provider null and providers {A, B}: pass one skips, then A (i=0), then B (i=1),
                // then i=2 equals count and STATE_CODE_6 is thrown.
                for (int i = -1;;) {
                    if (provider != null) {
                        try {
                            Signature signer = Signature.getInstance(name, provider);
                            signer.initSign(this.privateKey);
                            signer.update(b, hashOffset, hashLen);
                            return (signer.sign());
                        }
                        catch (NoSuchAlgorithmException e) {
                            // retry the same provider under the backup algorithm name
                            if ((backupName != null) && (backupName != name)) { name = backupName; continue; }
                        }
                        catch (Throwable t) {
                        }
                    }

                    if (++i == count) throw(new SslStateException(SslStateException.STATE_CODE_6));
                    provider = this.providers[i];
                    // Each new provider starts again from the primary algorithm name.
                    name = algName;
                }
            }
        }
        catch (Exception e) {
        }
        throw(new SslStateException(SslStateException.STATE_CODE_1));
    }

    byte[] decrypt(int mode, Object options, byte[] b, int offset, int length) {
        try {
            // Only mode 0 with a nonzero keyKind and an available key decrypts; every other case
            // ends in STATE_CODE_1.
            if ((mode == 0) && (this.keyKind != 0) && ((this.privateKey != null) ||
                ((this.keyRing instanceof JceKeyRing) && ((this.privateKey = ((JceKeyRing) this.keyRing).getPrivateKey(this.keyId, (this.keyLabel = this.keyRing.getLabel(this, true)))) != null))))
            {
                String provider = null;
                if (this.keyRing instanceof JceKeyRing) { provider = ((JceKeyRing)this.keyRing).providerName; }
                int count = (this.providers == null ? 0 : this.providers.length);
                // Same provider order as generateSignature; a null ring provider just skips the
                // first pass.
                for (int i = -1;;) {
                    try {
                        if (provider != null) {
                            Cipher cipher = Cipher.getInstance(decode(""), provider);
                            cipher.init(Cipher.DECRYPT_MODE, this.privateKey);
                            return (cipher.doFinal(b, offset, length));
                        }
                    }
                    catch (Throwable t) {
                    }

                    if (++i == count) throw(new SslStateException(SslStateException.STATE_CODE_6));
                    provider = this.providers[i];
                }
            }
        }
        catch (Throwable t) {
        }
        throw(new SslStateException(SslStateException.STATE_CODE_1));
    }

    // undoes the XOR masking of embedded strings
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        if (length == 0) return s;
        do {
            int key;
            switch (i % 5) {
                case 0: key = 66; break;
                case 1: key = 77; break;
                case 2: key = 39; break;
                case 3: key = 5; break;
                default: key = 7; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars);
    }
}
