package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler of https URLs, found through
 * java.protocol.handler.pkgs=com.ibm.net.ssl.www.protocol.
 */
public class Handler extends URLStreamHandler {
	public Handler() {
	}

	protected int getDefaultPort() {
		return 443;
	}

	protected URLConnection openConnection(URL url) throws IOException {
		// A null host and port -1 mean no explicit proxy.
		return new HttpsRequest(url, null, -1);
	}

	/**
	 * An HTTP proxy is tunnelled through; with any other proxy the proxy
	 * settings of the system apply.
	 */
	protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
		// Proxy.NO_PROXY and SOCKS proxies fail this test and fall through to the last line.
		if (proxy != null && proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
			// getHostString gives the name as given, without a reverse lookup.
			InetSocketAddress address = (InetSocketAddress) proxy.address();
			return new HttpsRequest(url, address.getHostString(), address.getPort());
		}
		return new HttpsRequest(url, null, -1);
	}
}
