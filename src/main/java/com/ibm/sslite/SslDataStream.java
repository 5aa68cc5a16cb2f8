package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

/**
 * A certificate of a chain, with its private key if it has one.
 */
public class SslDataStream
{
    public static final int HASH_MD5 = 1;
    public static final int HASH_SHA1 = 2;
    public static final int HASH_MD5_SHA1 = 3;
    public static final int HASH_ALTERNATE = 4;

    // 1 = certificate, 2 = certificate and key, 5 = key without certificate
    public int state;
    public KeyRing keyRing;
    public int keyId;
    public String keyLabel;
    // 0 = DSA, 1 = RSA
    public int keyKind = 1;
    // the next certificate towards the root; a self-signed root is its own issuer
    public SslDataStream issuer;

    byte[] data;
    X509Certificate cert;
    PrivateKey key;

    public SslDataStream(byte[] der, String label) {
        this(der, null, null);
        this.keyLabel = label;
    }

    public SslDataStream(byte[] der, KeyRing ring, String keyType) {
        this.keyRing = ring;
        this.state = 1;
        if (der != null) {
            try {
                data = der;
                cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(der));
            } catch (Exception e) {
                throw new SslStateException(SslStateException.STATE_CODE_5);
            }
            // With a certificate, the certificate's key algorithm replaces the keyType argument,
            // so that argument counts only when der is null.
            keyType = cert.getPublicKey().getAlgorithm();
            // Only the names are compared, so a certificate whose subject equals its issuer ends
            // its own chain without any signature check.
            if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) issuer = this;
        }
        // Any other type, null included, leaves the RSA default.
        if ("DSA".equals(keyType)) keyKind = 0;
    }

    public SslDataStream(Crypto crypto, KeyRing ring, String keyType) {
        // The cast picks the byte[] constructor, since a bare null would match this constructor
        // too and fail to compile.
        this((byte[]) null, ring, keyType);
        // Set after the delegated constructor, which always sets 1.
        this.state = 5;
    }

    public SslDataStream next() {
        return issuer;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Makes this item the issuer of the child.
     */
    public void link(SslDataStream child, boolean flag) {
        child.issuer = this;
    }

    /**
     * Checks the signature of this certificate with its issuer's key.
     */
    public void verify(boolean flag) throws SslStateException {
        // Without an issuer or either certificate, nothing is checked and no error is raised.
        if ((issuer == null) || (cert == null) || (issuer.cert == null)) return;
        try {
            cert.verify(issuer.cert.getPublicKey());
        } catch (Exception e) {
            throw new SslStateException(SslStateException.STATE_CODE_2);
        }
    }

    public boolean isExpired() {
        try {
            // With no certificate, the item never counts as expired.
            if (cert != null) cert.checkValidity();
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Takes this item for a connection's key; it must hold a key.
     */
    public synchronized int selectSlot(SslConnection connection, boolean isSession, boolean clientMode) {
        if ((state != 2) && (state != 5)) throw new SslStateException(SslStateException.STATE_CODE_1);
        return keyKind;
    }

    /**
     * Signs the data, or its digest when hashAlg names one (0: the data is signed as it is).
     */
    public byte[] generateSignature(byte[] b, int offset, int length, int hashAlg) {
        int alg = hashAlg & 0xFFFF;
        // Only the low 16 bits count, and any bit above 7 is refused; 0x10003 gives alg 3 and
        // passes, 0x0008 is refused.
        if ((key == null) || ((alg & 0xFFF8) != 0)) throw new SslStateException(SslStateException.STATE_CODE_1);
        if (alg != 0) {
            b = Crypto.digest(alg, 0, b, offset, length, null, 0);
            // The digest starts at 0, so the caller's offset no longer applies.
            offset = 0;
            length = b.length;
        }
        try {
            // NONEwith signers hash nothing themselves, so the bytes passed are signed as they
            // are.
            Signature signer = Signature.getInstance(keyKind == 0 ? "NONEwithDSA" : "NONEwithRSA");
            signer.initSign(key);
            signer.update(b, offset, length);
            return signer.sign();
        } catch (Exception e) {
            throw new SslStateException(SslStateException.STATE_CODE_6);
        }
    }

    /**
     * Decrypts with the private key (mode 0: RSA, PKCS#1).
     */
    byte[] decrypt(int mode, Object options, byte[] b, int offset, int length) {
        if ((mode != 0) || (key == null) || (keyKind == 0)) throw new SslStateException(SslStateException.STATE_CODE_1);
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(b, offset, length);
        } catch (Exception e) {
            throw new SslStateException(SslStateException.STATE_CODE_2);
        }
    }
}
