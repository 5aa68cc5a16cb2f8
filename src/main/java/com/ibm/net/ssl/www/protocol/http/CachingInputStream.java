package com.ibm.net.ssl.www.protocol.http;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a response body whose length is known: the range recorded in the
 * cache entry. The stream ends after the last byte of the range, and the
 * entry leaves the ResponseCacheManager when the body ends or is closed.
 */

class CachingInputStream extends InputStream
{
	protected final InputStream in;
	protected final ResponseCacheEntry entry;
	/** Bytes of the range not read yet. */
	protected long left;

	CachingInputStream( InputStream in, ResponseCacheEntry entry )
	{
		this.in = in;
		this.entry = entry;
		// The end is exclusive, so this is the body length: start 0 and end 100 leave 100 bytes.
		this.left = entry.end - entry.start;
		ResponseCacheManager.instance.add( entry );
	}

	public int read() throws IOException
	{
		byte[] b = new byte[1];
		// The byte is masked so 0xFF comes back as 255 and is not taken for -1.
		return read( b, 0, 1 ) < 0 ? -1 : b[0] & 0xff;
	}

	public synchronized int read( byte[] b, int off, int len ) throws IOException
	{
		if ( len == 0 ) return 0;
		if ( left <= 0 ) return -1;
		// Never asks for more than the range holds, so bytes after the body stay on the stream.
		final int n = in.read( b, off, (int) Math.min( len, left ) );
		// A stream that ends before the range is done is an error, not an end of body.
		if ( n < 0 ) throw new EOFException( "Response body ended " + left + " bytes early" );
		left -= n;
		// Runs only on the read that brings left to zero, so ended is called once.
		if ( left == 0 ) ended();
		return n;
	}

	public synchronized int available() throws IOException
	{
		return (int) Math.min( in.available(), left );
	}

	public synchronized void close() throws IOException
	{
		ResponseCacheManager.instance.remove( entry );
		in.close();
	}

	/** Called once, when the last byte of the range has been read. */
	protected void ended()
	{
		ResponseCacheManager.instance.remove( entry );
	}
}
