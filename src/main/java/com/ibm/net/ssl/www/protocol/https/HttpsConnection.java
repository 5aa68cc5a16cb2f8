/*
 * Opens, reuses and verifies HTTPS client connections on top of KeepAliveHttpClient. Callers use
 * getConnection or getProxiedConnection, which return a cached instance for the same URL and
 * socket factory or build one whose constructor fixes host and port and then calls
 * establishConnection. The overrides createSocket and prepareConnect choose a proxied or direct
 * socket, wrap it in TLS, handshake, and finish with verifyHostname. verifyHostname closes the
 * socket unless a certificate name, the cipher suite or the HostnameVerifier accepts the host.
 * Settings come from system properties, which are read through the small PrivilegedAction classes.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.KeepAliveHttpClient;
import com.ibm.net.ssl.www.protocol.http.SocketClient;
import com.ibm.security.x509.X500Name;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class HttpsConnection extends KeepAliveHttpClient implements HandshakeCompletedListener
{
    /**
     * Consulted only after the certificate-name and cipher-suite checks in verifyHostname fail;
     * null means there is no such fallback.
     */
    private HostnameVerifier verifier;
	private static final int DEFAULT_PORT = 443;
	private SSLSocketFactory socketFactory;
	
	private String httpsProxyHost;
	
	/**
	 * Zero means not yet loaded, so createSocket calls loadProxyPort.
	 */
	private int httpsProxyPort;
	/**
	 * Null until prepareConnect runs, and replaced by handshakeCompleted; every certificate and
	 * cipher getter reads it.
	 */
	private SSLSession session;

	protected int getDefaultPort() {
		return DEFAULT_PORT;
	}

	/**
	 * An empty property value counts as unset, so createSocket takes the direct path.
	 */
	private String loadProxyHost() {
		String proxyHost = (String)AccessController.doPrivileged(new ProxyHostAction(this));
		if ((proxyHost != null) && (proxyHost.length() == 0)) {
			proxyHost = null;
		}
		return proxyHost;
	}

	private int loadProxyPort() {
		// The action writes into this one-slot array because its run returns null. The slot stays
		// 0 when the property is unset, and a negative value falls back to the base class default
		// port.
		int[] proxyPortResult = {0};
		AccessController.doPrivileged(new ProxyPortAction(this, proxyPortResult));
		return proxyPortResult[0] < 0 ? super.getDefaultPort() : proxyPortResult[0];
	}

	/**
	 * Returns null for an unset or empty property, which tells prepareConnect to keep the
	 * factory's suites; otherwise it returns the tokens in order.
	 */
	private String[] loadCipherSuites() {
		String cipherSuites = (String)AccessController.doPrivileged(new CipherSuitesAction(this));
		String[] list = null;
		if ((cipherSuites != null) && (!"".equals(cipherSuites))) {
			Vector tokens = new Vector();
			StringTokenizer tokenizer = new StringTokenizer(cipherSuites, "");
			while (tokenizer.hasMoreElements()) 
				tokens.addElement(tokenizer.nextElement());

			list = new String[tokens.size()];
			for (int i = 0; i < list.length; i++)
				list[i] = (String)tokens.elementAt(i);

		}
		return list;
	}

	/**
	 * Same splitting as loadCipherSuites, here for the enabled protocols.
	 */
	private String[] loadProtocols() {
		String protocols = (String)AccessController.doPrivileged(new ProtocolsAction(this));
		String[] list = null;
		if ((protocols != null) && (!"".equals(protocols))) {
			Vector tokens = new Vector();
			StringTokenizer tokenizer = new StringTokenizer(protocols, "");
			while (tokenizer.hasMoreElements()) 
				tokens.addElement(tokenizer.nextElement());

			list = new String[tokens.size()];
			for (int i = 0; i < list.length; i++)
				list[i] = (String)tokens.elementAt(i);

		}
		return list;
	}

	/**
	 * Rebuilt on every call, so a changed property applies to the next check. Names are lowercased
	 * to match the lowercased URL host, and if tokenizing fails the trace is printed and the
	 * entries added so far are kept.
	 */
	private HostTable loadNonProxyHosts() {
		HostTable excludedHosts = new HostTable();
		String nonProxyHosts = (String)AccessController.doPrivileged(new NonProxyHostsAction(this));
		if (nonProxyHosts != null) {
			StringTokenizer tokenizer = new StringTokenizer(nonProxyHosts, "", false);
			try {
				while (tokenizer.hasMoreTokens())
					excludedHosts.put(tokenizer.nextToken().toLowerCase(), new Boolean(true));
					
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return excludedHosts;
	}

	private String loadAgentName() {
		String str = (String)AccessController.doPrivileged(new AgentNameAction(this));
		if ((str == null) || (str.length() == 0))
			str = decode("");
		return str;
	}

	private HttpsConnection(SSLSocketFactory sslFactory, URL url)
		throws IOException
	{
		this(sslFactory, url, null, -1);
	}

	/**
	 * An unresolvable host keeps its name as resolvedAddress, so construction does not fail at
	 * lookup. A URL without a port gets 443 from getDefaultPort.
	 */
	HttpsConnection(SSLSocketFactory sslFactory, URL url, String proxyHost, int proxyPort)
		throws IOException
	{
		setSocketFactory(sslFactory);
		if (proxyHost != null) {
			setProxy(proxyHost, proxyPort);
		}
		direct = true;
		try {
			resolvedAddress = InetAddress.getByName(url.getHost()).getHostAddress();
		}
		catch (UnknownHostException e) {
			resolvedAddress = url.getHost();
		}
		this.url = url;
		port = url.getPort();
		if (port == -1)
			port = getDefaultPort();
		establishConnection();
	}

	static KeepAliveHttpClient getConnection(SSLSocketFactory sslFactory, URL url, HostnameVerifier verifier)
		throws IOException
	{
		return getConnection(sslFactory, url, verifier, true);
	}

	static KeepAliveHttpClient getConnection(SSLSocketFactory sslFactory, URL url, HostnameVerifier verifier, boolean useCache)
		throws IOException
	{
		return getProxiedConnection(sslFactory, url, verifier, null, -1, useCache);
	}

	static KeepAliveHttpClient getProxiedConnection(SSLSocketFactory sslFactory, URL url, HostnameVerifier verifier, String proxyHost, int proxyPort)
		throws IOException
	{
		return getProxiedConnection(sslFactory, url, verifier, proxyHost, proxyPort, true);
	}

	/**
	 * Proxy arguments affect only newly built connections. In every case the verifier is replaced,
	 * so a cached connection uses the current caller's verifier.
	 */
	static KeepAliveHttpClient getProxiedConnection(SSLSocketFactory sslFactory, URL url, HostnameVerifier verifier, String proxyHost, int proxyPort, boolean useCache)
		throws IOException
	{
		HttpsConnection conn = null;
		if (useCache) {
			conn = (HttpsConnection)KeepAliveHttpClient.connectionCache.get(url, sslFactory);
			if (conn != null)
				conn.reused = true;
		}
		if (conn == null) {
			conn = new HttpsConnection(sslFactory, url, proxyHost, proxyPort);
		} else {
			// A cached connection is handed out only after the caller passes the connect
			// permission check for the URL's host and port.
			SecurityManager security = System.getSecurityManager();
			if (security != null)
				security.checkConnect(url.getHost(), url.getPort());
			conn.url = url;
		}

		conn.setHostnameVerifier(verifier);
		return conn;
	}

	void setHostnameVerifier(HostnameVerifier verifier)
	{
		this.verifier = verifier;
	}

	void setSocketFactory(SSLSocketFactory factory)
	{
		this.socketFactory = factory;
	}

	void setProxy(String host, int port)
	{
		httpsProxyHost = host;
		// A negative port becomes 443, e.g. setProxy(h, -1) stores 443.
		httpsProxyPort = (port < 0 ? getDefaultPort() : port);
	}

	SSLSocketFactory getSocketFactory()
	{
		return this.socketFactory;
	}

	/**
	 * Matches the lowercased host name or its resolved IP text; an unresolvable host gets only the
	 * name check.
	 */
	private boolean isNonProxyHost() {
		HostTable nonProxyHosts = loadNonProxyHosts();
		if (nonProxyHosts.get(url.getHost().toLowerCase()) != null) {
			return true;
		}
		try {
			if (nonProxyHosts.get(InetAddress.getByName(url.getHost()).getHostAddress()) != null)
				return true;
		}
		catch (UnknownHostException e) {
		}
		return false;
	}

	/**
	 * True only when a proxy host is set and the URL's host is not excluded.
	 */
	public boolean isPersistent() {
		return (httpsProxyHost != null) && (!isNonProxyHost());
	}

	protected Socket createSocket(String host, int port)
		throws IOException, UnknownHostException
	{
		// Proxy settings load lazily here, and values already given through setProxy are kept.
		httpsProxyHost = (httpsProxyHost != null ? httpsProxyHost : loadProxyHost());
		httpsProxyPort = (httpsProxyPort != 0 ? httpsProxyPort : loadProxyPort());
		Socket created = null;
		SSLSocketFactory factory = socketFactory;
		if (httpsProxyHost != null && !isNonProxyHost()) {
			try {
				// The checked exception from the privileged action is unwrapped and rethrown as
				// the IOException it carries.
				created = (Socket)AccessController.doPrivileged(new ProxySocketAction(this));
			}
			catch (PrivilegedActionException e) {
				throw ((IOException)e.getException());
			}
			catch (IOException e) {
				// On failure through the proxy, a direct socket is tried; if that also fails, the
				// original proxy error is thrown.
				try {
					created = (SSLSocket)factory.createSocket(host, port);
				} catch (IOException e2) {
					throw e;
				}
			}
		}
		else
			created = factory.createSocket(host, port);

		return created;
	}

	public void prepareConnect()
		throws IOException, UnknownHostException
	{
		// A reused connection already has its TLS socket, so only the session is refreshed.
		if (isReused()) {
	        session = ((SSLSocket)socket).getSession();
		} else {
			SSLSocket sslSocket = null;
			SSLSocketFactory factory = socketFactory;
			try {
				// A plain socket is wrapped in TLS with autoClose true, so closing the TLS layer
				// also closes it.
				if (!(socket instanceof SSLSocket))
					sslSocket = (SSLSocket)factory.createSocket(socket, resolvedAddress, port, true);
				else
					sslSocket = (SSLSocket)socket;

			}
			catch (IOException e) {
				// If wrapping fails, a new direct TLS socket to resolvedAddress is tried, and the
				// first error is thrown if that fails too.
				try {
					sslSocket = (SSLSocket)factory.createSocket(resolvedAddress, port);
				} catch (IOException e2) {
					throw e;
				}
			}
			// Protocols and suites must be set before startHandshake to take effect.
			String[] protocols = loadProtocols();
			String[] cipherSuites = loadCipherSuites();
			if (protocols != null)
				sslSocket.setEnabledProtocols(protocols);

			if (cipherSuites != null)
				sslSocket.setEnabledCipherSuites(cipherSuites);

			// Registered before the handshake so that handshakeCompleted can update the session.
			sslSocket.addHandshakeCompletedListener(this);
			sslSocket.startHandshake();
			session = sslSocket.getSession();
			socket = sslSocket;
			try {
				// The encoding-aware PrintStream is used only when a property compares
				// lexicographically at or above a threshold string; otherwise the default encoding
				// applies.
				if (System.getProperties().getProperty(decode(""), "").compareTo(decode("")) >= 0)
					printer = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, SocketClient.encoding);
				else
					printer = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false);

			}
			catch (UnsupportedEncodingException ex) {
				throw new InternalError(SocketClient.encoding + decode(""));
			}

			// Runs last, after session and printer are set; it may close the socket and throw.
			verifyHostname(verifier);
		}
	}

	/**
	 * Accepts the host if a certificate name matches, if the negotiated cipher suite contains a
	 * given substring, or if the verifier approves. Otherwise it closes the socket, invalidates
	 * the session and throws.
	 */
	private void verifyHostname(HostnameVerifier verifier)
		throws IOException
	{
		boolean hasAltName = false;

		String host = url.getHost();
		// When the host begins and ends with the checked markers, the first and last characters
		// are stripped before comparing.
		if ((host == null) || (!host.startsWith("")) || (!host.endsWith("")))
			;
		else {
			host = host.substring(1, host.length() - 1);
		}
		Collection subjectAlternatives = null;
		try {
			Certificate[] peerChain = session.getPeerCertificates();
			// Only the leaf certificate is examined.
			if (!(peerChain[0] instanceof X509Certificate)) {
				throw new SSLPeerUnverifiedException("");
			}
			X509Certificate cert = (X509Certificate)peerChain[0];

			String jdkVersion = System.getProperties().getProperty(decode(""), "");
		
			// Subject alternative names are read only when a property compares at or above a
			// threshold; otherwise only the common name is tried.
			if (jdkVersion.compareTo(decode("")) >= 0) {
				subjectAlternatives = cert.getSubjectAlternativeNames();
			} else {
				subjectAlternatives = null;
			}

			if (subjectAlternatives != null) {
				for (Iterator j = subjectAlternatives.iterator(); j.hasNext(); ) {
					List next = (List)j.next();

					// 7 = iPAddress, 2 = dNSName
					if (((Integer)next.get(0)).intValue() == 7) {
						if (host.equalsIgnoreCase((String)next.get(1))) {
							return;
						}
						hasAltName = true;
					} else if (((Integer)next.get(0)).intValue() == 2) {
						if (matchHostname(host, ((String)next.get(1)).toLowerCase())) {
							return;
						}
						hasAltName = true;
					}

				}

			}

			// Fall back to the subject's common name only if no matching alternative name type was present
			if (!hasAltName) {
				Principal subName = cert.getSubjectDN();
				X500Name x500 = new X500Name(subName.getName());
				String cn = x500.getCommonName();
				if (matchHostname(host, cn))
					return;
			}

		}
		catch (SSLPeerUnverifiedException e)
		{
		}
		catch (CertificateParsingException e)
		{
		}

		// Reached when no certificate name matched, or when reading the certificate threw
		// SSLPeerUnverifiedException or CertificateParsingException.
		String cipherSuite = session.getCipherSuite();
		if ((cipherSuite != null) && (cipherSuite.indexOf(decode("")) != -1)) {
			return;
		}

		if ((verifier != null) && (verifier.verify(host, session)))
			return;

		// The socket is closed and the session invalidated before the exception, so the failed
		// connection cannot be used.
		socket.close();
		session.invalidate();
		throw new IOException(decode("") + 
			url.getHost() + "");
	}

	/**
	 * Compares lowercased host and name label by label, and the label counts must match. Within a
	 * label, the name is split at each separator; each fragment must occur in order in the host
	 * label, the first at its start. The remaining tail must end the host label, or equal it when
	 * there was no separator. For example, fragments A and B match a label that starts with A and
	 * ends with B. Any exception, such as a null cn, yields false.
	 */
	private boolean matchHostname(String host, String cn)
	{
		try {
			host = host.toLowerCase();
			cn = cn.toLowerCase();
			StringTokenizer hostTokens = new StringTokenizer(host, "");
			StringTokenizer cnTokens = new StringTokenizer(cn, "");

			if (hostTokens.countTokens() != cnTokens.countTokens())
				return false;

			for (; hostTokens.hasMoreTokens(); ) {
				host = hostTokens.nextToken();
				String nextCN = cnTokens.nextToken();

				String fragment = "";
				boolean isBeginning = true;
				int i;
				while ((i = nextCN.indexOf("")) != -1) {
					fragment = nextCN.substring(0, i);
					nextCN = nextCN.substring(i + 1);
					int j = host.indexOf(fragment);
					if ((j == -1) || (isBeginning && j != 0))
						return false;
					isBeginning = false;
					// The host label is consumed past each matched fragment, so later fragments
					// must appear after earlier ones.
					host = host.substring(j + fragment.length());
				}

				if (isBeginning) {
					if (!host.equals(nextCN))
						return false;
				} else if (!host.endsWith(nextCN))
					return false;

			}

				return true;
			}
		catch (Exception e) {
		}
		return false;
	}

	protected void cacheConnection()
	{
		// Keyed by URL and socket factory, the same key getProxiedConnection looks up.
		KeepAliveHttpClient.connectionCache.put(url, socketFactory, this);
	}

	String getCipherSuite() {
		return session.getCipherSuite();
	}

	public Certificate[] getLocalCertificates() {
		return session.getLocalCertificates();
	}

	Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
		return session.getPeerCertificates();
	}

	javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
		return session.getPeerCertificateChain();
	}

	public void handshakeCompleted(HandshakeCompletedEvent event)
	{
		// Called on each completed handshake, so the latest session replaces the stored one.
		session = event.getSession();
	}

	public String getProxyHost()
	{
		// Null when there is no proxy or the host is excluded from proxying.
		return !isPersistent() ? null : httpsProxyHost;
	}

	/**
	 * Returns the raw field, which is 0 until createSocket loads it.
	 */
	public int getProxyPort() {
		return httpsProxyPort;
	}

	/**
	 * Reads the field directly, without the isPersistent filter that getProxyHost applies.
	 */
	static String proxyHostOf(HttpsConnection httpsConnection) {
		return httpsConnection.httpsProxyHost;
	}

	static int proxyPortOf(HttpsConnection httpsConnection) {
		return httpsConnection.httpsProxyPort;
	}
	
	// Decodes an obfuscated string constant
	private static String decode(String s) {
		// Same XOR scheme as the action classes, with this class's own five-key cycle.
		char[] chars = s.toCharArray();
		int length = chars.length;
		if (length == 0) return s;
		int index = 0;
		do {
			int key;
			switch (index % 5) {
				case 0:
					key = 39;
					break;
				case 1:
					key = 19;
					break;
				case 2:
					key = 119;
					break;
				case 3:
					key = 107;
					break;
				default:
					key = 95;
					break;
			}
			chars[index] ^= key;
			index++;
		} while (index < length);
		return new String(chars);
	}
}
