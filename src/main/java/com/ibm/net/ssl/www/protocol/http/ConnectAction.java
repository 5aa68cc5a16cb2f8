package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedExceptionAction;

/**
 * Connects the client to a host and port with privileges, through the
 * client's own connectSocket.
 */

class ConnectAction implements PrivilegedExceptionAction
{
	private final KeepAliveHttpClient client;
	private final String host;
	private final int port;

	ConnectAction( KeepAliveHttpClient client, String host, int port )
	{
		this.client = client;
		this.host = host;
		this.port = port;
	}

	/**
	 * Runs inside doPrivileged; a checked exception from connectSocket reaches the caller wrapped
	 * in a PrivilegedActionException.
	 */
	public Object run() throws Exception
	{
		client.connectSocket( host, port );
		return null;
	}
}
