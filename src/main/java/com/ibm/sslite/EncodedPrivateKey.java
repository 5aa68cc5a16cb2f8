/*
 * Wraps a private key's encoded bytes in the JCE PrivateKey interface so they can be passed to
 * code that expects one. The constructor picks the algorithm name from a key-kind flag. The
 * accessors return the stored values. getEncoded hands back the same array the constructor
 * received, so later changes to that array are visible through the key.
 */
package com.ibm.sslite;

import java.security.PrivateKey;

/**
 * Private key held as its encoded bytes.
 */

class EncodedPrivateKey implements PrivateKey
{
    private final JceKeyRing keyRing;
    byte[] encodedKey;
    String keyAlgorithm;

    public EncodedPrivateKey(JceKeyRing keyRing, byte[] encoded, int keyKind) {
        this.keyRing = keyRing;
        this.encodedKey = encoded;
        // keyKind 1 selects the first masked name; any other value, 0 included, selects the
        // second.
        this.keyAlgorithm = keyKind == 1 ? decode("") : decode("");
    }

    public String getAlgorithm() {
        return this.keyAlgorithm;
    }
    
    public String getFormat() {
        return decode("");
    }
    
    public byte[] getEncoded() {
        return this.encodedKey;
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
                case 0: key = 116; break;
                case 1: key = 51; break;
                case 2: key = 110; break;
                case 3: key = 13; break;
                default: key = 24; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars);
    }
}
