package com.ibm.sslite;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Key ring from a key store file, opened with its password.
 */
public class FileKeyStore extends JceKeyRing
{
    private final String file;

    public FileKeyStore(String file) {
        this.file = file;
    }

    public void load(String password) throws IOException {
        // The file is opened on each load, and loadImage closes it.
        loadImage(new FileInputStream(file), password);
    }
}
