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
    private HostnameVerifier verifier;
	private static final int DEFAULT_PORT2 = 443;
	private SSLSocketFactory socketFactory;
	
	private String proxyHost2;
	
	private int proxyPort2;
	private SSLSession session;

	protected int getDefaultPort() {
		return DEFAULT_PORT2;
	}

	private String loadProxyHost() {
		String proxyHost = (String)AccessController.doPrivileged(new ProxyHostAction(this));
		if ((proxyHost != null) && (proxyHost.length() == 0)) {
			proxyHost = null;
		}
		return proxyHost;
	}

	private int loadProxyPort() {
		int[] proxyPortResult = {0};
		AccessController.doPrivileged(new ProxyPortAction(this, proxyPortResult));
		return proxyPortResult[0] < 0 ? super.getDefaultPort() : proxyPortResult[0];
	}

	private String[] loadCipherSuites() {
		String cipherSuites = (String)AccessController.doPrivileged(new CipherSuitesAction(this));
		String[] list = null;
		if ((cipherSuites != null) && (!"".equals(cipherSuites))) {
			Vector localVector = new Vector();
			StringTokenizer localStringTokenizer = new StringTokenizer(cipherSuites, "");
			while (localStringTokenizer.hasMoreElements()) 
				localVector.addElement(localStringTokenizer.nextElement());

			list = new String[localVector.size()];
			for (int i = 0; i < list.length; i++)
				list[i] = (String)localVector.elementAt(i);

		}
		return list;
	}

	private String[] loadProtocols() {
		String protocols = (String)AccessController.doPrivileged(new ProtocolsAction(this));
		String[] list = null;
		if ((protocols != null) && (!"".equals(protocols))) {
			Vector localVector = new Vector();
			StringTokenizer localStringTokenizer = new StringTokenizer(protocols, "");
			while (localStringTokenizer.hasMoreElements()) 
				localVector.addElement(localStringTokenizer.nextElement());

			list = new String[localVector.size()];
			for (int i = 0; i < list.length; i++)
				list[i] = (String)localVector.elementAt(i);

		}
		return list;
	}

	private HostTable loadNonProxyHosts() {
		HostTable excludedHosts = new HostTable();
		String nonProxyHosts = (String)AccessController.doPrivileged(new NonProxyHostsAction(this));
		if (nonProxyHosts != null) {
			StringTokenizer localStringTokenizer = new StringTokenizer(nonProxyHosts, "", false);
			try {
				while (localStringTokenizer.hasMoreTokens())
					excludedHosts.put(localStringTokenizer.nextToken().toLowerCase(), new Boolean(true));
					
			} catch (Exception localException) {
				localException.printStackTrace();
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

	private HttpsConnection(SSLSocketFactory paramSSLSocketFactory, URL paramURL)
		throws IOException
	{
		this(paramSSLSocketFactory, paramURL, (String) null, -1);
	}

	HttpsConnection(SSLSocketFactory paramSSLSocketFactory, URL paramURL, String proxyHost, int proxyPort)
		throws IOException
	{
		setSocketFactory(paramSSLSocketFactory);
		if (proxyHost != null) {
			setProxy(proxyHost, proxyPort);
		}
		direct = true;
		try {
			resolvedAddress = InetAddress.getByName(paramURL.getHost()).getHostAddress();
		}
		catch (UnknownHostException localUnknownHostException) {
			resolvedAddress = paramURL.getHost();
		}
		url = paramURL;
		port = paramURL.getPort();
		if (port == -1)
			port = getDefaultPort();
		establishConnection();
	}

	static KeepAliveHttpClient getConnection(SSLSocketFactory paramSSLSocketFactory, URL paramURL, HostnameVerifier paramHostnameVerifier)
		throws IOException
	{
		return getConnection(paramSSLSocketFactory, paramURL, paramHostnameVerifier, true);
	}

	static KeepAliveHttpClient getConnection(SSLSocketFactory sslFactory, URL url, HostnameVerifier verifier, boolean useCache)
		throws IOException
	{
		return getProxiedConnection(sslFactory, url, verifier, (String) null, -1, useCache);
	}

	static KeepAliveHttpClient getProxiedConnection(SSLSocketFactory paramSSLSocketFactory, URL paramURL, HostnameVerifier paramHostnameVerifier, String paramString, int paramInt)
		throws IOException
	{
		return getProxiedConnection(paramSSLSocketFactory, paramURL, paramHostnameVerifier, paramString, paramInt, true);
	}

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
			SecurityManager localSecurityManager = System.getSecurityManager();
			if (localSecurityManager != null)
				localSecurityManager.checkConnect(url.getHost(), url.getPort());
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
		proxyHost2 = host;
		proxyPort2 = (port < 0 ? getDefaultPort() : port);
	}

	SSLSocketFactory getSocketFactory()
	{
		return this.socketFactory;
	}

	private boolean isNonProxyHost() {
		HostTable nonProxyHosts = loadNonProxyHosts();
		if (nonProxyHosts.get(url.getHost().toLowerCase()) != null) {
			return true;
		}
		try {
			if (nonProxyHosts.get(InetAddress.getByName(url.getHost()).getHostAddress()) != null)
				return true;
		}
		catch (UnknownHostException localUnknownHostException) {
		}
		return false;
	}

	public boolean isPersistent() {
		return (proxyHost2 != null) && (!isNonProxyHost());
	}

	protected Socket createSocket(String host, int port)
		throws IOException, UnknownHostException
	{
		proxyHost2 = (proxyHost2 != null ? proxyHost2 : loadProxyHost());
		proxyPort2 = (proxyPort2 != 0 ? proxyPort2 : loadProxyPort());
		Object localObject1 = null;
		SSLSocketFactory localSSLSocketFactory = socketFactory;
		if (proxyHost2 != null && !isNonProxyHost()) {
			try {
				localObject1 = (Socket)AccessController.doPrivileged(new ProxySocketAction(this));
			}
			catch (PrivilegedActionException localPrivilegedActionException) {
				throw ((IOException)localPrivilegedActionException.getException());
			}
			catch (IOException localIOException1) {
				try {
					localObject1 = (SSLSocket)localSSLSocketFactory.createSocket(host, port);
				} catch (IOException localIOException2) {
					IOException localIOException3 = localIOException1;
					 throw localIOException3;
				}
			}
		}
		else
			localObject1 = localSSLSocketFactory.createSocket(host, port);

		return (Socket)localObject1;
	}

	public void prepareConnect()
		throws IOException, UnknownHostException
	{
		if (isReused()) {
	        session = ((SSLSocket)socket).getSession();
		} else {
			SSLSocket localObject1 = null;
			SSLSocketFactory localSSLSocketFactory = socketFactory;
			try {
				if (!(socket instanceof SSLSocket))
					localObject1 = (SSLSocket)localSSLSocketFactory.createSocket(socket, resolvedAddress, port, true);
				else
					localObject1 = (SSLSocket)socket;

			}
			catch (IOException localIOException1) {
				try {
					localObject1 = (SSLSocket)localSSLSocketFactory.createSocket(resolvedAddress, port);
				} catch (IOException localIOException2) {
					IOException localIOException3 = localIOException1;
					throw localIOException3;
				}
			}
			String[] protocols = loadProtocols();
			String[] cipherSuites = loadCipherSuites();
			if (protocols != null)
				localObject1.setEnabledProtocols(protocols);

			if (cipherSuites != null)
				localObject1.setEnabledCipherSuites(cipherSuites);

			localObject1.addHandshakeCompletedListener(this);
			localObject1.startHandshake();
			session = localObject1.getSession();
			socket = localObject1;
			try {
				if (System.getProperties().getProperty(decode(""), "").compareTo(decode("")) >= 0)
					printer = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, SocketClient.encoding);
				else
					printer = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false);

			}
			catch (UnsupportedEncodingException ex) {
				throw new InternalError(SocketClient.encoding + decode(""));
			}

			verifyHostname(verifier);
		}
	}

	private void verifyHostname(HostnameVerifier verifier)
		throws IOException
	{
		boolean flag = false;

		String host = url.getHost();
		if ((host == null) || (!host.startsWith("")) || (!host.endsWith("")))
			;
		else {
			host = host.substring(1, host.length() - 1);
		}
		Collection subjectAlternatives = null;
		try {
			Certificate[] peerChain = session.getPeerCertificates();
			if (!(peerChain[0] instanceof X509Certificate)) {
				throw new SSLPeerUnverifiedException("");
			}
			X509Certificate cert = (X509Certificate)peerChain[0];

			String jdkVersion = System.getProperties().getProperty(decode(""), "");
		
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
						flag = true;
					} else if (((Integer)next.get(0)).intValue() == 2) {
						if (matchHostname(host, ((String)next.get(1)).toLowerCase())) {
							return;
						}
						flag = true;
					}

				}

			}

			// Fall back to the subject's common name only if no matching alternative name type was present
			if (!flag) {
				Principal subName = cert.getSubjectDN();
				X500Name x500 = new X500Name(subName.getName());
				String cn = x500.getCommonName();
				if (matchHostname(host, cn))
					return;
			}

		}
		catch (SSLPeerUnverifiedException localSSLPeerUnverifiedException)
		{
		}
		catch (CertificateParsingException localCertificateParsingException)
		{
		}

		String cipherSuite = session.getCipherSuite();
		if ((cipherSuite != null) && (cipherSuite.indexOf(decode("")) != -1)) {
			return;
		}

		if ((verifier != null) && (verifier.verify(host, session)))
			return;

		socket.close();
		session.invalidate();
		throw new IOException(decode("") + 
			url.getHost() + "");
	}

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

				String compareTo = "";
				boolean isBeginning = true;
				int i;
				while ((i = nextCN.indexOf("")) != -1) {
					compareTo = nextCN.substring(0, i);
					nextCN = nextCN.substring(i + 1);
					int j = host.indexOf(compareTo);
					if ((j == -1) || (isBeginning && j != 0))
						return false;
					isBeginning = false;
					host = host.substring(j + compareTo.length());
				}

				if (isBeginning) {
					if (!host.equals(nextCN))
						return false;
				} else if (!host.endsWith(nextCN))
					return false;

			}

				return true;
			}
		catch (Exception localException) {
		}
		return false;
	}

	protected void cacheConnection()
	{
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

	public void handshakeCompleted(HandshakeCompletedEvent paramHandshakeCompletedEvent)
	{
		session = paramHandshakeCompletedEvent.getSession();
	}

	public String getProxyHost()
	{
		return !isPersistent() ? null : proxyHost2;
	}

	public int getProxyPort() {
		return proxyPort2;
	}

	static String proxyHostOf(HttpsConnection httpsConnection) {
		return httpsConnection.proxyHost2;
	}

	static int proxyPortOf(HttpsConnection httpsConnection) {
		return httpsConnection.proxyPort2;
	}
	
	// Decodes an obfuscated string constant
	private static String decode(String s) {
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
