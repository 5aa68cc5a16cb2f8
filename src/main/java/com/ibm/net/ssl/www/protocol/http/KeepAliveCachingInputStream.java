package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * A CachingInputStream on a connection that is kept alive: when the last
 * byte of the body has been read, the connection goes back to the client,
 * which returns it to the cache of connections.
 */

class KeepAliveCachingInputStream extends CachingInputStream
{
	private final KeepAliveHttpClient client;

	KeepAliveCachingInputStream( InputStream in, ResponseCacheEntry entry, KeepAliveHttpClient client )
	{
		super( in, entry );
		this.client = client;
	}

	protected void ended()
	{
		// The entry is removed before the connection goes back to the client.
		super.ended();
		client.releaseConnection();
	}

	/**
	 * Closing before the end of the body leaves the connection unusable: it
	 * is closed. After the end it belongs to the client again.
	 */
	public synchronized void close() throws IOException
	{
		// A left of zero means the body was read to its end and the connection already belongs to
		// the client, so it must not be closed here.
		if ( left > 0 )
		{
			// Zeroing left makes a later close do nothing and later reads return -1.
			left = 0;
			ResponseCacheManager.instance.remove( entry );
			client.closeSocket();
		}
	}
}
