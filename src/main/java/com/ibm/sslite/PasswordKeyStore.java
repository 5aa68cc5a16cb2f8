package com.ibm.sslite;

import java.io.IOException;

/**
 * Key ring from a key store image in bytes, opened with its password.
 */
public class PasswordKeyStore extends JceKeyRing
{
    public void load(byte[] image, String password) throws IOException {
        // A null password reads only trusted certificates, as ByteKeyStore does.
        loadImage(image, password);
    }
}
