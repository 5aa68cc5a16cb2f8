package com.ibm.net.ssl.www.protocol.http;

/**
 * What the client records about a response body: the resource it belongs
 * to, a header value of the response that the client passes along, and
 * the range of bytes of the resource that the body holds.
 */

class ResponseCacheEntry
{
	String resource;
	String headerValue;
	/** First byte of the range, and the byte after its last. */
	long start;
	long end;

	void setResource( String resource, String headerValue )
	{
		this.resource = resource;
		this.headerValue = headerValue;
	}

	/**
	 * Callers must keep start at or below end, since CachingInputStream reads end - start bytes.
	 */
	void setRange( long start, long end )
	{
		this.start = start;
		this.end = end;
	}
}
