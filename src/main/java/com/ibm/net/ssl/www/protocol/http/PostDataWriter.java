package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayOutputStream;

/**
 * Holds the body of a request as the caller writes it, so that it can be
 * sent after the request header (and sent again if the request is
 * retried): writeTo(PrintStream) writes it on the request stream.
 */

class PostDataWriter extends ByteArrayOutputStream
{
	/**
	 * Bytes written are kept in memory until sent; reset empties the buffer before new data is
	 * written.
	 */
	PostDataWriter()
	{
	}
}
