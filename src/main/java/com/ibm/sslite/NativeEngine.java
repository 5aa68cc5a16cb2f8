/*
 * Represents a private key entry, built either from encoded bytes and a certificate chain or from
 * a key-store alias and key name, whose signing and loading go through KeyFileLoader.
 * generateSignature first checks the entry state and hashes the input itself when a hash algorithm
 * is given. It then asks KeyFileLoader to sign with a mechanism code derived from that hash. One
 * specific failure class triggers a single reflective setup call and one retry. Failures become
 * SslStateException; a two-digit reason is read from the message when the message has a known
 * prefix.
 */
package com.ibm.sslite;

/**
 * Private key kept in a native key store; signing is delegated to KeyFileLoader.
 */

class NativeEngine extends SslDataStream
{
    String alias;
    String keyName;
    int keyType;
    byte[][] chain;
    /**
     * Holds the parameter type for the reflective setup call; it is loaded on first need and then
     * reused.
     */
    static Class reflectClass;
    NativeEngine(KeyRing pki, byte[] encoded, String name, byte[][] chain) {
        super(encoded, name);
        this.keyRing = pki;
        this.chain = chain;
    }

    /**
     * Used for keys reached by alias and key name instead of encoded bytes; keyType is kept for
     * KeyFileLoader to read.
     */
    NativeEngine(KeyRing pki, Crypto crypto, String type, String alias, String keyName, int keyType) {
        super(crypto, null, type);
        this.keyRing = pki;
        this.alias = alias;
        this.keyName = keyName;
        this.keyType = keyType;
    }

    boolean isNativeBacked() {
        return false;
    }

    public byte[] generateSignature(byte[] b, int hashOffset, int hashLen, int hashAlg) {
        // Only states 2 and 5 may sign; any other state falls through to the STATE_CODE_1 throw at
        // the end.
        if ((this.state == 2) || (this.state == 5)) {
            int alg = hashAlg & 0xFFFF;
            if (alg != 0) {
                // Any bit above the low three makes alg invalid; for example, 9 has 0x8 set and is
                // rejected. When flag 0x1000000 is set, only HASH_MD5_SHA1 is accepted.
                if (((alg & 0xFFF8) != 0) || (((hashAlg & 0x1000000) != 0) && (alg != HASH_MD5_SHA1))) {
                    throw(new SslStateException(SslStateException.STATE_CODE_1));
                }
                // The digest replaces the input, and offset and length are reset so that the
                // signer sees only the hash bytes.
                b = Crypto.digest(alg, 0, b, hashOffset, hashLen, null, 0);
                hashLen = b.length;
                hashOffset = 0;
            }

            // The loop runs at most twice: the first failure of the matched class sets
            // triedCipher, and the next failure of any kind throws.
            for (boolean triedCipher = false;;) {
                try {
                    // HASH_MD5 maps to mechanism 32771 and HASH_SHA1 to 32772; every other alg,
                    // including 0 (no hashing done above), maps to 32776.
                    return (KeyFileLoader.sign(b, hashOffset, hashLen, this,
                            ((alg == HASH_MD5) ? 32771 : ((alg == HASH_SHA1) ? 32772 : 32776))));
                }
                catch (Throwable t) {
                    if ((!triedCipher) && (t.getClass().getName().equals(decode("")))) {
                        try {
                            // Any exception from the reflective call is ignored, and the sign call
                            // is retried either way.
                            Class target = Class.forName(decode(""));
                            Class[] types = { reflectClass == null ? (reflectClass = loadClass(decode(""))) : reflectClass };
                            Object[] args = { decode("") };
                            target.getMethod(decode(""), types).invoke(target, args);
                        }
                        catch (Exception e) {
                        }
                        triedCipher = true;
                    }
                    else {
                        String message = t.getMessage();
                        // For a message with the known prefix, characters 19 and 20 are parsed as
                        // the reason; for example, "42" there gives reason 42. Otherwise the
                        // reason is STATE_CODE_10.
                        throw(new SslStateException(((message != null) && message.startsWith(decode(""))) ? Integer.parseInt(message.substring(19, 21)) : SslStateException.STATE_CODE_10));
                    }
                }
            }
        }

        throw(new SslStateException(SslStateException.STATE_CODE_1));
    }

    public byte[] signDigest() throws SslStateException {
        if ((this.state == 2) || (this.state == 5)) {
            try {
                return KeyFileLoader.load(this);
            }
            catch (Throwable t) {
                String message = t.getMessage();
                // Same reason extraction as in generateSignature, but the default reason is
                // STATE_CODE_1.
                throw(new SslStateException(((message != null) && message.startsWith(decode(""))) ? Integer.parseInt(message.substring(19, 21)) : SslStateException.STATE_CODE_1));
            }
        }

        throw(new SslStateException(SslStateException.STATE_CODE_1));
    }

    public synchronized int selectSlot(SslConnection connection, boolean isSession, boolean clientMode) {
        // Session use is refused; every other request goes to the superclass while holding this
        // object's lock.
        if (isSession) { throw(new SslStateException(SslStateException.STATE_CODE_1)); }
        return (super.selectSlot(connection, isSession, clientMode));
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so the call
     * can sit inside the field-initialising expression above.
     */
    static Class loadClass(String name) {
        try {
            return (Class.forName(name));
        }
        catch (ClassNotFoundException e) {
            throw(new NoClassDefFoundError(e.getMessage()));
        }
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
                case 0: key = 12; break;
                case 1: key = 100; break;
                case 2: key = 1; break;
                case 3: key = 28; break;
                default: key = 4; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars);
    }
}
