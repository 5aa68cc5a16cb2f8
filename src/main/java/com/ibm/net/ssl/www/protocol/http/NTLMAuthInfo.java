package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.AccessController;

/**
 * Authentication entry for NTLM authentication against a server or a proxy.
 *
 * <P>
 * Part of the HTTP handler for the URL class package.
 *
 */
class NTLMAuthInfo extends CacheEntry
{	
	
	/** Authentication type tag passed to the base class */
	static char ntlmTag = 'N';
	
	/** True if NTLM authentication is enabled */
	static boolean ntlmEnabled = false;
	
	/** True if the NTLM authentication will perform preemptive authentications */
	static boolean preauthEnabled = true;

	/** True if this JVM is one the native library supports (NativeLibraryLoaderAction decides) */
	static boolean supported = false;
	
	/** Host of the client, without its domain part */
	private String localHost;


	
	/** Domain used when a domain has not been specified by the user */
	private static String defaultDomain =
		(String) AccessController.doPrivileged(
			new NativeLibraryLoaderAction());

	/** Credentials we are storing */
	PasswordAuthentication credentials;

	/** Given user name minus the domain */
	String userName;

	/** Domain name we have to send */
	String domain;

	/** Password we have to send */
	String password;
	
	
	/** Looks up the local host name and keeps only the part before the first dot */
	private void computeLocalHost() {

		/* Need privileges to find the local host name */
		localHost = (String) AccessController.doPrivileged(
		  new LocalHostNameAction(this));

		// A name with dots keeps only its first label.
		int index = localHost.indexOf('.');

		if (index != -1) {

			/* If there is a dot ('.') in the local host name this remove it and the following text. */
			localHost = localHost.substring(0, index);
		}
	}


	/**
	 * Creates an entry for the given URL using the given credentials.
	 *
	 * @param proxy True if this entry is for a proxy, false for a server.
	 *
	 * @param url URL the entry is for.
	 *
	 * @param auth PasswordAuthentication object containing the username and password to send.
	 */
	public NTLMAuthInfo(boolean proxy, URL url, PasswordAuthentication auth) {
		super(proxy ? proxyType : serverType, ntlmTag, url, "");		
		setCredentials(auth);
	}

	/**
	 * Splits the credentials into user name, domain and password; null credentials leave all three
	 * null.
	 */
	private void setCredentials(PasswordAuthentication auth) {
		credentials = auth;

		if (auth != null) {
			/* Find the user name and default domain */
			String authUserName = auth.getUserName();
			int index = authUserName.indexOf('\\');
			if (index == -1) {
				userName = authUserName;
				domain = defaultDomain;
			} else {
				domain = authUserName.substring(0, index).toUpperCase();
				userName = authUserName.substring(index + 1);
			}

			/* Find the password */
			password = new String(auth.getPassword());
		} else {
			userName = null;
			domain   = null;
			password = null;
		}

		// Runs even without credentials, so every entry gets a local host name.
		computeLocalHost();
	}

	/**
	 * Creates an entry for the given host and port using the given credentials.
	 *
	 * @param proxy True if this entry is for a proxy, false for a server.
	 *
	 * @param host Host name.
	 *
	 * @param port Port number.
	 *
	 * @param auth PasswordAuthentication object containing the username and password to send.
	 */
	public NTLMAuthInfo(boolean proxy, String host, int port, PasswordAuthentication auth) {
		super(proxy ? proxyType : serverType, ntlmTag, host, port, "");		
		setCredentials(auth);
	}

	/**
	 * This authentication type is not stateful.
	 */
	boolean isStateful() {
		// Returns false whatever the entry holds.
		return false;
	}

	/**
	 * Returns whether NTLM authentication is enabled.
	 */
	static boolean getNtlmEnabled() {
		return ntlmEnabled;
	}
	
	/**
	 * Returns whether pre-emptive auth is enabled for NTLM authentication
	 */	
	static boolean getPreauthEnabled() {
		return preauthEnabled;
	}

	/**
	 * A method from abstract base class.
	 * <P>
	 * The result depends on whether this entry is for a server or a proxy.
	 */
	String getHeaderName() {

		if (type == serverType) {
			return decodeString("");
		} else {
			return decodeString("");
		}
	}

	/**
	 * A method from abstract base class; not supported here.
	 */
	String getAuthHeader(URL url, String method) {
		throw new RuntimeException(decodeString(""));
	}

	/**
	 * A method from abstract base class.
	 */
	boolean verifyAuthInfo(String authInfo) {
		// Every authentication info is rejected.
		return false;
	}

	/**
	 * A method from abstract base class.
	 */
	synchronized boolean applyToRequest(AuthRequest request, KeepAliveHeaderParser parser, String header) {

		try {
			// With NTLM disabled the request is left untouched and false is returned.
			if (!ntlmEnabled) {
				return false;
			}

			/* Get the NTLM sequence object if the request doesn't have one already */
			NTLMAuthSequence ntlmSequence = (NTLMAuthSequence) request.ntlmSequence;
			// The sequence is kept on the request, so later challenges to the same request
			// continue the same exchange.
			if (ntlmSequence == null) {
				ntlmSequence = new NTLMAuthSequence(userName, password, domain);
				request.ntlmSequence = ntlmSequence;
			}

			/* Get the reply message to send back */
			String inHeader = header.length() > 6 ? header.substring(5) : null;
			String reply = decodeString("") + ntlmSequence.getAuthHeader(inHeader);
			
			/* Add the reply message to the request */
			request.setHeader(getHeaderName(), reply);
		} catch (IOException e) {
			// A failure to build the reply is reported as false rather than thrown.
			return false;
		}

		return true;
	}

	/**
	 * A method from abstract base class.
	 */
	public void verifyResponse(String authInfo, String method, URL url) throws IOException {
	}

	/** Reverses the XOR scrambling of a string constant. */
	private static String decodeString(String encoded)
	{
		// Each character is XORed with one of five keys, picked by its position modulo 5. Applying
		// it twice gives the string back, and an empty string is returned as it is.
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		if (length == 0) return encoded;
		int index = 0;
		int check;
		if (length <= 1) {
			check = 0;
		} else {
			check = 1;
		}
		while (true) {
			if (check != 0) {
				if (index >= length) {
					return new String(chars);
				}
				check = 0;
				continue;
			}
			char[] target = chars;
			int pos = index;
			while (true) {
				char ch = target[pos];
				int key;
				switch (index % 5) {
					case 0:
						key = 25;
						break;
					case 1:
						key = 35;
						break;
					case 2:
						key = 97;
						break;
					case 3:
						key = 30;
						break;
					default:
						key = 51;
						break;
				}
				target[pos] = (char) (ch ^ key);
				index++;
				if (length != 0) {
					check = 1;
					break;
				}
				target = chars;
				pos = length;
			}
		}
	}
}
