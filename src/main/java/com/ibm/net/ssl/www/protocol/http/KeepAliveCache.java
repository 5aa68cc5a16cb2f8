package com.ibm.net.ssl.www.protocol.http;

import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Idle connections kept open for later requests to the same server,
 * by protocol, host, port and socket factory.
 */

public class KeepAliveCache
{
	// Seconds an idle connection is kept when the server gave no limit
	private static final int DEFAULT_LIMIT = 5;

	/**
	 * Keyed by the list from keyOf; each value is a list of Entry, most recently put last.
	 */
	private final Hashtable idle = new Hashtable();

	public KeepAliveCache()
	{
	}

	/**
	 * Takes an idle connection to the URL's server made with the factory
	 * out of the cache; connections kept past their limit are closed.
	 * @return the client, or null if there is none
	 */
	public synchronized Object get( URL url, Object factory )
	{
		LinkedList list = (LinkedList) idle.get( keyOf( url, factory ) );
		final long now = System.currentTimeMillis();
		while ( list != null && !list.isEmpty() )
		{
			// The most recently put entry is tried first; each expired one met on the way is
			// closed and dropped.
			Entry e = (Entry) list.removeLast();
			if ( e.expires > now ) return e.client;
			e.client.closeSocket();
		}
		return null;
	}

	/**
	 * Keeps the client's connection for a later request to the URL's server.
	 */
	public synchronized void put( URL url, Object factory, KeepAliveHttpClient client )
	{
		final Object key = keyOf( url, factory );
		LinkedList list = (LinkedList) idle.get( key );
		if ( list == null )
		{
			list = new LinkedList();
			idle.put( key, list );
		}
		int limit = client.getKeepAliveLimit();
		// A zero or negative limit counts as none given: limit 0 keeps the connection 5 seconds.
		if ( limit <= 0 ) limit = DEFAULT_LIMIT;
		// Multiplying by 1000L makes the product a long, so a large limit cannot overflow int.
		list.addLast( new Entry( client, System.currentTimeMillis() + limit * 1000L ) );
	}

	private static Object keyOf( URL url, Object factory )
	{
		int port = url.getPort();
		if ( port == -1 ) port = url.getDefaultPort();
		// List equality compares each element, so equal URLs and an equal factory find the same
		// list.
		return Arrays.asList( new Object[] { url.getProtocol().toLowerCase(), url.getHost().toLowerCase(), Integer.valueOf( port ), factory } );
	}

	private static class Entry
	{
		final KeepAliveHttpClient client;
		final long expires;

		Entry( KeepAliveHttpClient client, long expires )
		{
			this.client = client;
			this.expires = expires;
		}
	}
}
