/*
 * Picks a direct or tunnelled HttpsConnection by the proxy the handler gave, prepares it with the
 * request's SSL socket factory, host name verifier and read timeout, and answers SSL queries from
 * that client once it is set.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.net.URL;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;

import com.ibm.net.ssl.www.protocol.http.AuthRequest;
import com.ibm.net.ssl.www.protocol.http.KeepAliveHttpClient;

/**
 * An https URL connection: its client is an HttpsConnection, and opening
 * it runs the SSL handshake and the host name check.
 */
class HttpsRequest extends AuthRequest {
	// Proxy given to the handler, or null
	private final String proxyHost;
	private final int proxyPort;

	HttpsRequest(URL url, String proxyHost, int proxyPort) {
		super(url);
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	protected KeepAliveHttpClient openClient() throws IOException {
		KeepAliveHttpClient conn;
		// Handler passes a null host, with port -1, when there is no HTTP proxy to tunnel through.
		if (proxyHost == null)
			conn = HttpsConnection.getConnection(getSSLSocketFactory(), url, getHostnameVerifier());
		else
			conn = HttpsConnection.getProxiedConnection(getSSLSocketFactory(), url, getHostnameVerifier(), proxyHost, proxyPort);
		try {
			conn.prepareConnect();
			// Only a positive read timeout is passed on; zero or less leaves the socket's timeout
			// unchanged.
			if (getReadTimeout() > 0) conn.swapSoTimeout(getReadTimeout());
		} catch (IOException e) {
			// Closes the half-prepared socket before rethrowing, so a failed open does not leave
			// it connected.
			conn.closeSocket();
			throw e;
		}
		return conn;
	}

	public String getCipherSuite() {
		return connection().getCipherSuite();
	}

	public Certificate[] getLocalCertificates() {
		return connection().getLocalCertificates();
	}

	public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
		return connection().getPeerCertificates();
	}

	private HttpsConnection connection() {
		// SSL details are asked of the client, so any call before the client is set fails here.
		if (client == null)
			throw new IllegalStateException("connection not yet open");
		return (HttpsConnection) client;
	}
}
