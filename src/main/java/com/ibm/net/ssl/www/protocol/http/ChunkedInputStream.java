package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.io.InputStream;

import com.ibm.net.ssl.www.protocol.https.MessageHeader;

/**
 * Reads a response body sent in chunks: each chunk is its size in hex on
 * a line of its own, the data and a line end; a chunk of size 0 ends the
 * body and is followed by trailer fields, which are added to the response
 * header. At the end of the body the connection goes back to the client
 * for reuse.
 */

class ChunkedInputStream extends InputStream
{
	private final InputStream in;
	private final KeepAliveHttpClient client;
	private final MessageHeader responses;

	// Bytes left in the current chunk
	private int chunkLeft = 0;
	// Whether the last chunk and the trailer have been read
	private boolean ended = false;

	ChunkedInputStream( InputStream in, KeepAliveHttpClient client, MessageHeader responses )
	{
		this.in = in;
		this.client = client;
		this.responses = responses;
	}

	public int read() throws IOException
	{
		byte[] b = new byte[1];
		return read( b, 0, 1 ) < 0 ? -1 : b[0] & 0xff;
	}

	public synchronized int read( byte[] b, int off, int len ) throws IOException
	{
		if ( len == 0 ) return 0;
		if ( ended ) return -1;
		// A new chunk is opened only when the current one is used up; after the last chunk this
		// returns -1.
		if ( chunkLeft == 0 && !nextChunk() ) return -1;
		// Reads never cross the chunk's end, so the line end and the next size line are not taken
		// as data.
		final int n = in.read( b, off, Math.min( len, chunkLeft ) );
		if ( n < 0 ) throw new IOException( "Response body ended inside a chunk" );
		chunkLeft -= n;
		// The data must be followed directly by an empty line; anything else means the stated size
		// did not match the data.
		if ( chunkLeft == 0 && readLine().length() != 0 ) throw new IOException( "No line end after a chunk" );
		return n;
	}

	public synchronized int available() throws IOException
	{
		return ended ? 0 : Math.min( in.available(), chunkLeft );
	}

	/**
	 * Closing before the end of the body leaves the connection unusable: it
	 * is closed. After the end it has already gone back to the client.
	 */
	public synchronized void close() throws IOException
	{
		if ( !ended )
		{
			ended = true;
			// Unread chunks remain on the socket, so the connection cannot serve another request.
			client.closeSocket();
		}
	}

	// Reads the next size line; at the last chunk reads the trailer and hands the connection back
	private boolean nextChunk() throws IOException
	{
		String line = readLine();
		final int ext = line.indexOf( ';' );
		// Chunk extensions after ';' are ignored.
		if ( ext != -1 ) line = line.substring( 0, ext );
		int size;
		try
		{
			// Example: "1a" gives 26. A size too large for an int fails to parse and is reported
			// as bad.
			size = Integer.parseInt( line.trim(), 16 );
		}
		catch ( NumberFormatException e )
		{
			throw new IOException( "Bad chunk size: " + line );
		}
		// parseInt accepts a leading minus sign, so a negative size is caught here.
		if ( size < 0 ) throw new IOException( "Bad chunk size: " + line );
		if ( size > 0 )
		{
			chunkLeft = size;
			return true;
		}
		// The trailer must be consumed before the connection is handed back, or the next response
		// would start with it.
		responses.mergeHeader( in );
		ended = true;
		client.releaseConnection();
		return false;
	}

	// One line without its line end; the stream must not end before it
	private String readLine() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		int c;
		// A bare '\n' also ends a line; a '\r' before it is removed below.
		while ( ( c = in.read() ) != '\n' )
		{
			if ( c < 0 ) throw new IOException( "Response body ended inside a chunk" );
			sb.append( (char) c );
		}
		final int len = sb.length();
		if ( len > 0 && sb.charAt( len - 1 ) == '\r' ) sb.setLength( len - 1 );
		return sb.toString();
	}
}
