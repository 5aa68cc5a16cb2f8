package com.ibm.sslite;

import java.io.IOException;

/**
 * Key ring from a key store image in bytes that needs no password: its certificates.
 */
public class ByteKeyStore extends JceKeyRing
{
    public void load(byte[] image) throws IOException {
        // With a null password only trusted certificates are read, no keys.
        loadImage(image, null);
    }
}
