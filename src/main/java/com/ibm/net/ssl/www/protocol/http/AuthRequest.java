package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import com.ibm.net.ssl.www.protocol.https.MessageHeader;

/**
 * A request over a KeepAliveHttpClient, as a URLConnection. It writes the
 * request through the client and reads the response with it. When the
 * server answers 401 with a challenge, the authentication entry for it
 * (found or created through CacheEntry) is applied to the request, which
 * is then sent once more.
 *
 * <P>
 * Subclasses say how the client is opened.
 */

public abstract class AuthRequest extends HttpsURLConnection
{
	/** NTLM exchange under way for this request (NTLMAuthInfo keeps it here). */
	Object ntlmSequence;

	/** The client the request goes through, once connected. */
	protected KeepAliveHttpClient client;

	// Request properties taken when connecting
	private Map properties;
	// Request header as written on the client
	private MessageHeader requests;
	// Response header, once read
	private MessageHeader responses;
	// Response body
	private InputStream body;
	// Request body, if the caller writes one
	private PostDataWriter postData;

	protected AuthRequest( URL url )
	{
		super( url );
	}

	/**
	 * Opens a client to the URL's server, ready for a request.
	 */
	protected abstract KeepAliveHttpClient openClient() throws IOException;

	/** The request method. */
	String getMethod()
	{
		return method;
	}

	/** Sets an authorization header field of the request. */
	void setAuthorization( String header, String value )
	{
		setHeader( header, value );
	}

	/** Sets a header field of the request. */
	void setHeader( String name, String value )
	{
		requests.set( name, value );
	}

	public synchronized void connect() throws IOException
	{
		// Repeated calls do nothing. Request properties are captured here, because URLConnection
		// refuses new ones once connected is set.
		if ( connected ) return;
		properties = getRequestProperties();
		client = openClient();
		connected = true;
	}

	public synchronized OutputStream getOutputStream() throws IOException
	{
		if ( !doOutput ) throw new ProtocolException( "Cannot write output: doOutput is false" );
		// The request, and any body with it, has already gone once the response is read.
		if ( responses != null ) throw new ProtocolException( "Cannot write output after reading the response" );
		// Writing a body turns a GET into a POST. This has to happen before newRequest, which puts
		// the method in the request line.
		if ( method.equals( "GET" ) ) method = "POST";
		if ( postData == null ) postData = new PostDataWriter();
		return postData;
	}

	public synchronized InputStream getInputStream() throws IOException
	{
		if ( !doInput ) throw new ProtocolException( "Cannot read input: doInput is false" );
		getResponse();
		// Codes of 400 and above throw here. Their body is still given by getErrorStream.
		if ( responseCode >= 400 ) throw new IOException( "Server returned HTTP response code: " + responseCode + " for URL: " + url );
		return body;
	}

	public synchronized InputStream getErrorStream()
	{
		return responses != null && responseCode >= 400 ? body : null;
	}

	public synchronized int getResponseCode() throws IOException
	{
		getResponse();
		return responseCode;
	}

	public synchronized String getHeaderField( String name )
	{
		// Asking for a header sends the request if needed. A failure gives null instead of an
		// exception.
		return haveResponse() ? responses.findValue( name ) : null;
	}

	public synchronized String getHeaderField( int n )
	{
		return haveResponse() ? responses.getValue( n ) : null;
	}

	public synchronized String getHeaderFieldKey( int n )
	{
		return haveResponse() ? responses.getKey( n ) : null;
	}

	public synchronized Map getHeaderFields()
	{
		if ( !haveResponse() ) return Collections.EMPTY_MAP;
		Map fields = new LinkedHashMap();
		String value;
		// The list ends at the first null value. Index 0 holds the status line, which send parses.
		for ( int i = 0; ( value = responses.getValue( i ) ) != null; i++ )
		{
			String key = responses.getKey( i );
			List values = (List) fields.get( key );
			if ( values == null )
			{
				values = new ArrayList();
				fields.put( key, values );
			}
			values.add( value );
		}
		for ( Iterator i = fields.entrySet().iterator(); i.hasNext(); )
		{
			Map.Entry e = (Map.Entry) i.next();
			// The lists are made read-only only after every value has been added.
			e.setValue( Collections.unmodifiableList( (List) e.getValue() ) );
		}
		return Collections.unmodifiableMap( fields );
	}

	public boolean usingProxy()
	{
		return client != null && client.getProxyHost() != null;
	}

	/**
	 * Closes the response body (which gives a kept-alive connection back
	 * when the body was read to its end), or the connection if no response
	 * was read.
	 */
	public synchronized void disconnect()
	{
		try
		{
			if ( body != null ) body.close();
			else if ( client != null ) client.closeSocket();
		}
		catch ( IOException e ) {}
	}

	private boolean haveResponse()
	{
		try
		{
			getResponse();
			return true;
		}
		catch ( IOException e )
		{
			return false;
		}
	}

	// Sends the request and reads the response, once more with authorization after a 401 challenge
	private void getResponse() throws IOException
	{
		// The response is read once; later calls reuse it.
		if ( responses != null ) return;
		connect();
		// The header is built once, so the retry sends the same fields plus what applyToRequest
		// set.
		if ( requests == null ) requests = newRequest();
		send();
		if ( responseCode != HTTP_UNAUTHORIZED ) return;

		final boolean[] created = new boolean[1];
		final CacheEntry auth = authorize( created );
		if ( auth == null ) return;
		// The retry goes over a new client, because the old one still holds the unread body.
		client.closeSocket(); // the body of the challenge is left unread
		client = openClient();
		send();
		if ( responseCode != HTTP_UNAUTHORIZED )
		{
			// A new entry is registered only after the retry is accepted. A new entry that fails
			// is unlocked. A cached entry that fails is unregistered.
			if ( created[0] ) auth.register();
		}
		else if ( created[0] ) auth.unlock();
		else auth.unregister();
	}

	// The request line, the host and the caller's request properties
	private MessageHeader newRequest() throws IOException
	{
		MessageHeader request = new MessageHeader();
		// Index 0 holds the request line, which has no field name.
		request.set( null, method + " " + client.getRequestFile() + " HTTP/1.1" );
		// The port is written only when the URL names one.
		request.set( "Host", url.getPort() == -1 ? url.getHost() : url.getHost() + ":" + url.getPort() );
		for ( Iterator i = properties.entrySet().iterator(); i.hasNext(); )
		{
			Map.Entry e = (Map.Entry) i.next();
			Iterator v = ( (List) e.getValue() ).iterator();
			// The first value replaces any earlier field and the rest are added, so a property
			// with three values gives three header lines.
			if ( v.hasNext() ) request.set( (String) e.getKey(), (String) v.next() );
			while ( v.hasNext() ) request.add( (String) e.getKey(), (String) v.next() );
		}
		return request;
	}

	private void send() throws IOException
	{
		client.writeRequest( requests, postData );
		MessageHeader answer = new MessageHeader();
		client.readResponse( answer, new ResponseCacheEntry() );
		body = client.getResponseStream();
		responses = answer;

		// These are reset first, so a status line that does not parse leaves -1 and null instead
		// of the previous 401. "HTTP/1.1 200 OK" gives 200 and "OK".
		responseCode = -1;
		responseMessage = null;
		String status = answer.getValue( 0 );
		int sp = status == null ? -1 : status.indexOf( ' ' );
		if ( sp != -1 )
		{
			String rest = status.substring( sp + 1 ).trim();
			try
			{
				responseCode = Integer.parseInt( rest.substring( 0, 3 ) );
				responseMessage = rest.substring( 3 ).trim();
			}
			catch ( RuntimeException e ) {}
		}
	}

	/**
	 * Applies to the request the entry that answers the server's challenge:
	 * the scheme is told by its first letter, the tag of BasicAuthInfo and
	 * DigestAuthInfo entries. An entry not yet cached is created with
	 * credentials from the Authenticator.
	 * @param created set to whether the entry was created here
	 * @return the entry applied, or null if none could be
	 */
	private CacheEntry authorize( boolean[] created )
	{
		String challenge = responses.findValue( "WWW-Authenticate" );
		if ( challenge == null || ( challenge = challenge.trim() ).length() == 0 ) return null;
		// Upper-casing lets "basic" and "Basic" match the same tag.
		final char tag = Character.toUpperCase( challenge.charAt( 0 ) );
		if ( tag != BasicAuthInfo.basicTag && tag != DigestAuthInfo.digestTag ) return null;

		KeepAliveHeaderParser parser = new KeepAliveHeaderParser( challenge );
		String realm = parser.findValue( "realm" );
		String host = url.getHost();
		// The default port is used when the URL has none, so both forms of the URL find the same
		// cache entry.
		int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();

		CacheEntry entry = CacheEntry.findEntry( host, port, realm, tag );
		if ( entry == null )
		{
			int end = 0;
			while ( end < challenge.length() && !Character.isWhitespace( challenge.charAt( end ) ) && challenge.charAt( end ) != ',' ) end++;
			String scheme = challenge.substring( 0, end );
			InetAddress address = null;
			try
			{
				// If the lookup fails the address stays null, and the Authenticator is still
				// asked.
				address = InetAddress.getByName( host );
			}
			catch ( IOException e ) {}
			PasswordAuthentication password = Authenticator.requestPasswordAuthentication( host, address, port,
				url.getProtocol(), realm, scheme, url, Authenticator.RequestorType.SERVER );
			// Without credentials there is no retry, and the 401 response stands.
			if ( password == null ) return null;
			if ( tag == BasicAuthInfo.basicTag )
				entry = new BasicAuthInfo( false, host, port, realm, password );
			else
				entry = new DigestAuthInfo( false, host, port, realm, scheme, password, new DigestState() );
			created[0] = true;
		}
		// An entry that cannot be applied is not returned. If it was made here, it is unlocked
		// first.
		if ( entry.applyToRequest( this, parser, challenge ) ) return entry;
		if ( created[0] ) entry.unlock();
		return null;
	}
}
