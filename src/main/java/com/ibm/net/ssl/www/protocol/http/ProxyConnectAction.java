package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedExceptionAction;

/**
 * Connects the client to its proxy with privileges, through the base
 * class's connectSocket (so through the client's createSocket).
 */

class ProxyConnectAction implements PrivilegedExceptionAction
{
	private final KeepAliveHttpClient client;
	private final String proxyHost;
	private final int proxyPort;

	ProxyConnectAction( KeepAliveHttpClient client, String proxyHost, int proxyPort )
	{
		this.client = client;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	public Object run() throws Exception
	{
		// Runs inside doPrivileged; a checked exception from the connection reaches the caller
		// wrapped in a PrivilegedActionException.
		KeepAliveHttpClient.connectVia( client, proxyHost, proxyPort );
		return null;
	}
}
