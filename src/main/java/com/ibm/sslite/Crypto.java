package com.ibm.sslite;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Random source and message digests of the engine, over the JCE.
 */
public class Crypto
{
    public static final String DEFAULT_LABEL = "";

    // MD5 then SHA-1 of the same input, as TLS 1.0 signs
    public static final int SIGN_DIGEST = SslDataStream.HASH_MD5_SHA1;

    /**
     * One generator is shared by the whole engine, and setSeed adds to its state rather than
     * replacing it.
     */
    static final SecureRandom random = new SecureRandom();

    /**
     * Initializes the random source with the given seed.
     */
    public static void initialize(Object o, byte[] seed, int offset, int length) {
        seed(o, seed, offset, length);
    }

    /**
     * Adds seed bytes to the random source.
     */
    public static void seed(Object o, byte[] b, int offset, int length) {
        // A zero or negative length adds nothing. Only the given slice is copied out and fed in.
        if (length > 0) {
            byte[] s = new byte[length];
            System.arraycopy(b, offset, s, 0, length);
            random.setSeed(s);
        }
    }

    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    /**
     * Digests the input with one of the SslDataStream.HASH_* algorithms.
     */
    public static byte[] digest(int alg, int flags, byte[] in, int offset, int length, byte[] out, int outOffset) {
        try {
            byte[] d;
            if (alg == SslDataStream.HASH_MD5_SHA1) {
                // 36 bytes: the 16-byte MD5 followed by the 20-byte SHA-1 of the same input.
                d = new byte[36];
                System.arraycopy(digest(SslDataStream.HASH_MD5, flags, in, offset, length, null, 0), 0, d, 0, 16);
                System.arraycopy(digest(SslDataStream.HASH_SHA1, flags, in, offset, length, null, 0), 0, d, 16, 20);
            } else if ((alg == SslDataStream.HASH_MD5) || (alg == SslDataStream.HASH_SHA1)) {
                MessageDigest md = MessageDigest.getInstance(alg == SslDataStream.HASH_MD5 ? "MD5" : "SHA-1");
                md.update(in, offset, length);
                d = md.digest();
            } else {
                throw new SslStateException(SslStateException.STATE_CODE_14);
            }
            // With no output array the new digest is returned. Otherwise it is copied to
            // outOffset, which needs room for all of it.
            if (out == null) return d;
            System.arraycopy(d, 0, out, outOffset, d.length);
            return out;
        } catch (NoSuchAlgorithmException e) {
            throw new SslStateException(SslStateException.STATE_CODE_6);
        }
    }
}
