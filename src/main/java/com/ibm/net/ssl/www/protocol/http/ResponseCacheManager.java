package com.ibm.net.ssl.www.protocol.http;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the entries of the response bodies that are being read: a caching
 * stream adds its entry and removes it when the body ends or is closed;
 * the client removes the entry of a response that has no body to cache.
 * Entries are held weakly, so a body that is dropped unread is forgotten.
 */

class ResponseCacheManager
{
	static final ResponseCacheManager instance = new ResponseCacheManager();

	/**
	 * Keys are held weakly and compared by identity, because ResponseCacheEntry does not override
	 * equals; the values only mark presence.
	 */
	private final Map open = new WeakHashMap();

	private ResponseCacheManager()
	{
	}

	synchronized void add( ResponseCacheEntry rce )
	{
		open.put( rce, Boolean.TRUE );
	}

	synchronized void remove( ResponseCacheEntry rce )
	{
		// Removing an absent entry does nothing, so removing at both the end and the close of a
		// body is harmless.
		open.remove( rce );
	}
}
