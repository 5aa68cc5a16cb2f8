package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Base of the HTTP client: the socket to the server, the stream the
 * request is printed on and the stream the response is read from.
 */

public class SocketClient
{
	/** Charset of request lines and header fields. */
	public static String encoding = "ISO-8859-1";

	/** Socket to the server (or to the proxy). */
	protected Socket socket;

	/** Buffered stream the request is printed on. */
	protected PrintStream printer;

	/** Stream the response is read from. */
	protected InputStream bufferedIn;

	// Host and port that connectSocket0 was last asked to connect to
	private String serverHost;
	private int serverPort;

	/**
	 * Connects to the host and port and sets up the buffered request stream.
	 */
	public void connectSocket( String host, int port ) throws IOException
	{
		socket = connectSocket0( host, port );
		try
		{
			// Autoflush is off, so the request goes out only when the printer is flushed; text is
			// written in the charset named by encoding.
			printer = new PrintStream( new BufferedOutputStream( socket.getOutputStream() ), false, encoding );
		}
		catch ( UnsupportedEncodingException e )
		{
			// Every Java platform supports ISO-8859-1, so this happens only if encoding was set to
			// a name this Java lacks.
			throw new InternalError( encoding + " is not supported" );
		}
	}

	/**
	 * Opens the socket to the host and port through createSocket.
	 */
	protected Socket connectSocket0( String host, int port ) throws IOException
	{
		// Recorded before the socket is made, so they hold the requested host and port even when
		// creation fails.
		serverHost = host;
		serverPort = port;
		return createSocket( host, port );
	}

	/**
	 * Creates the socket; subclasses open other kinds of socket.
	 */
	protected Socket createSocket( String host, int port ) throws IOException, UnknownHostException
	{
		// Connects in the constructor; an unknown host fails with UnknownHostException.
		return new Socket( host, port );
	}

	/** Host that the socket was opened to (what a tunnel through a proxy must reach). */
	public String getServerHost()
	{
		return serverHost;
	}

	/** Port that the socket was opened to. */
	public int getServerPort()
	{
		return serverPort;
	}
}
