/*
 * Acts as the SSL context engine: one SSLConfig is filled with key and trust managers, or with key
 * handlers loaded from files. Each socket factory receives its own clone of that config, taken
 * when the factory is requested. Session contexts are read straight from the shared config rather
 * than from a clone. A static block reads a system property once at class load, through a
 * privileged action, to set the debug flag.
 */
package com.ibm.jsse;

import com.ibm.sslite.ByteKeyStore;
import com.ibm.sslite.FileKeyStore;
import com.ibm.sslite.KeyFileLoader;
import com.ibm.sslite.PasswordKeyStore;
import com.ibm.sslite.SslStateException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLContextImpl extends SSLContextSpi {
	
protected static final int LEVEL_NONE = 0;
protected static final int LEVEL_SHORT = 20;
protected static final int LEVEL_MEDIUM = 30;
protected static final int LEVEL_LONG = 31;
protected static final int LEVEL_MIN = 10;

/**
 * Changed by engineInit and loadKeys; factories copy it only at the moment they are created.
 */
SSLConfig config;

private static boolean debug = false;

static {
    String testValue = (String)
        AccessController.doPrivileged( new SystemPropertyAction2());
    if (testValue != null) {
        debug = testValue.equalsIgnoreCase( decrypt("") );
    }
}

public SSLContextImpl() {
	super();
	config = new SSLConfig();
}

public SSLContextImpl(int protocolMask) {
	super();
	config = new SSLConfig(protocolMask);
}

protected void engineInit(KeyManager[] keyManagers, 
						  TrustManager[] trustManagers, 
						  SecureRandom random) 
			throws KeyManagementException {
				
	// When no trust managers are supplied, a TrustManagerFactory initialised with a null KeyStore
	// provides them. Any failure is swallowed, so config.init may still receive null.
	if (trustManagers == null) {
		try {
			TrustManagerFactory tm = TrustManagerFactory.getInstance( decrypt("") );
			tm.init( (KeyStore)null );
			trustManagers = tm.getTrustManagers();
		} catch (Exception ex) {
		}
	}
	config.init(keyManagers, trustManagers, random);
}

/**
 * Reads a key source of the named type and registers it on config as a handler. The first two
 * types read the whole file into a buffer sized from File.length, the second with a password; the
 * other two types let their own loaders open the file. An unknown or empty type, null arguments,
 * and I/O or state failures all end as KeyManagementException.
 */
protected void loadKeys(String type, String file, String password) 
	throws KeyManagementException {
	
	FileInputStream fis = null;
	try {
		if (type.equals(decrypt(""))) {
			File f = new File(file);  
			byte[] data = new byte[(int)f.length()];
			fis = new FileInputStream(f);
			fis.read(data);
			ByteKeyStore keystore = new ByteKeyStore();
			keystore.load(data);
			config.addHandler(keystore);
		} else if (type.equals(decrypt(""))) {
			File f = new File(file);  
			byte[] data = new byte[(int)f.length()];
			fis = new FileInputStream(f);
			fis.read(data);
			PasswordKeyStore keystore = new PasswordKeyStore();
			keystore.load(data,password);
			config.addHandler(keystore);
		} else if (type.equals(decrypt(""))) {
			FileKeyStore keystore = new FileKeyStore(file);
			keystore.load(password);
			config.addHandler(keystore);
		} else if (type.equals(decrypt(""))) { 
			KeyFileLoader keyloader = new KeyFileLoader(file);
			keyloader.load();
			config.addHandler( keyloader );
		} else {
			if (!(type.equals(""))) {
				throw new KeyManagementException( decrypt("") + type);
			} else {
				throw new KeyManagementException( decrypt("") );
			}
		}
	} catch (NullPointerException ex) {
		if (ex.getMessage() != null) {
			throw new KeyManagementException( decrypt("") + ex.getMessage() + decrypt("") );
		} else {
			throw new KeyManagementException( decrypt("") );
		}
	} catch (FileNotFoundException ex) {
		if (ex.getMessage() != null) {
			throw new KeyManagementException( decrypt("") + ex);
		} else {
			throw new KeyManagementException(decrypt("") + file + decrypt(""));
		}
	} catch (IOException ex) {
		if (ex.getMessage() != null) {
			throw new KeyManagementException( decrypt("") + ex + decrypt("") + file);
		} else {
			throw new KeyManagementException(decrypt("") + file);
		}
	} catch (SslStateException ex) {
		throw new KeyManagementException(decrypt("") + ex);
	} catch (KeyManagementException ex) {
		if (ex.getMessage() != null) {
			throw new KeyManagementException(decrypt("") + ex.getMessage());
		} else {
			throw new KeyManagementException(decrypt(""));
		}
	} finally {
		// Close failures are ignored so they never replace the exception being thrown.
		if (fis != null) try { fis.close(); } catch (Throwable t) { }
	}
}

protected SSLSocketFactory engineGetSocketFactory() {
	try {
		// If cloning fails, the stack trace is printed and the caller gets null instead of a
		// factory.
		return new JSSESocketFactory( (SSLConfig)config.clone() );
	} catch (CloneNotSupportedException ex) {
		ex.printStackTrace();
	}
	return null;
}

protected SSLServerSocketFactory engineGetServerSocketFactory() {
	try {
		return new JSSEServerSocketFactory( (SSLConfig)config.clone() );
	} catch (CloneNotSupportedException ex) {
		ex.printStackTrace();
	}
	return null;
}

protected SSLSessionContext engineGetClientSessionContext() {
	return config.clientSessionContext;
}

protected SSLSessionContext engineGetServerSessionContext() {
	return config.serverSessionContext;
}

/**
 * The same cyclic XOR decoding as in the sibling classes, with its own key.
 */
private static String decrypt(String string) {
	char[] x = string.toCharArray();
	int count = x.length;
	if (count == 0) return string;
	boolean www = (count > 1);
	for (int i=0; www ? i < count : i<1; i++) 
		x[i] ^= new int[]{114,72,31,75,32}[i%5];
	return new String(x);
}
}
