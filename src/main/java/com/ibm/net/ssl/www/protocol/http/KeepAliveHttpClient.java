package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

import com.ibm.net.ssl.www.protocol.https.HostPatternException;
import com.ibm.net.ssl.www.protocol.https.HostPatternPool;
import com.ibm.net.ssl.www.protocol.https.MessageHeader;
import com.ibm.net.ssl.www.protocol.https.NonProxyHostsAction;
import com.ibm.net.ssl.www.protocol.https.ProxyHostAction;
import com.ibm.net.ssl.www.protocol.https.ProxyPortAction;

/**
 * HTTP client that keeps connections alive between requests and can
 * connect either directly or through a proxy.
 */

public class KeepAliveHttpClient extends SocketClient
{

    /** Whether the socket was serving as a persistent connection. */
    protected boolean reused = false;

    private boolean cached;

    /** url being fetched. */
    protected URL url;

    MessageHeader request;

    PostDataWriter postData = null; // posting
    
    boolean retried = false;
    private static HostPatternPool bypassHosts = null;
    // Last bypass list that was parsed.
    private static String lastBypassSpec = null;
    // Status code of an interim "continue" response.
    private static final int HTTP_CONTINUE = 100;

    /** The default HTTP port, used unless otherwise specified in the URL. */
    static final int DEFAULT_PORT = 80;

    /** Proxy settings. */
    public static String proxyHost = null;
	public static int proxyPort = DEFAULT_PORT;

	private String cachedProxyHost = null;
    private int cachedProxyPort = -1;


    /** Connect directly to the host, never through a proxy. */
    protected boolean direct;

	/** True iff we connected via proxy.  */
    public boolean proxied = false;

	/** Resolved address to use for connecting (if non-proxied). */
    protected String resolvedAddress;
    /** Port to use for connecting (if non-proxied). */
    protected int port;

	/** Cache of open connections */
    protected static KeepAliveCache connectionCache = new KeepAliveCache();

    /** Port used when the URL gives none. */
    protected int getDefaultPort()
    {
        return DEFAULT_PORT;
    }

    /** Whether keep-alive connections are enabled. */
    private static boolean keepAliveEnabled;
    /** True iff we are currently processing a persistent connection. */
    volatile boolean keepAlive = false;
    /** Requests the connection may still serve. */
    int remainingRequests = -1;
    /** Keep-alive limit read from the response headers. */
    int keepAliveLimit = 0;
    /** When set, the connection is never returned to the cache. */
    public boolean noKeepAlive = false;
    

    static
    {
        final String keepAliveProperty =
        	(String) AccessController.doPrivileged(new PropertyReaderAction());
        if(keepAliveProperty != null)
        {
        	keepAliveEnabled =
             	Boolean.valueOf( keepAliveProperty ).booleanValue();
        }
        else 
            keepAliveEnabled = true;
    }

    public static synchronized void resetCache()
    {
    }

    int getKeepAliveLimit()
    {
        return keepAliveLimit;
    }
	
    private String readProxyHost()
	{
		String host = (String) AccessController.doPrivileged(new ProxyHostAction(this));
		if ( host == null )
			host = (String) AccessController.doPrivileged(new SystemPropertyAction());
		
		if ( host != null && host.length() == 0 )
			host = null;

		return host;
	}

	private int readProxyPort()
	{
		int[] port = { 0 } ;
		AccessController.doPrivileged(new ProxyPortAction(this, port));

		return port[ 0 ];
	}

	/** Whether keep-alive connections are enabled. */
	public boolean isKeepAliveEnabled()
    {
        return keepAliveEnabled;
    }

    /** @return true if the host string is in the no-proxy list */
    private boolean isBypassed(String host)
    {
		synchronized( getClass() )
		{
        	final String spec = (String) AccessController.doPrivileged(new NonProxyHostsAction(this));
			if ( spec == null )
            	bypassHosts = null;
            // Parse the new ruleset since the current one seems to have changed
            else if ( !spec.equals( lastBypassSpec ) )
            {
	            HostPatternPool hosts = new HostPatternPool();
            	final StringTokenizer tkn = new StringTokenizer( spec, "", false );
	            try
	            {
	            	while ( tkn.hasMoreTokens() ) hosts.add( (tkn.nextToken()).toLowerCase(), Boolean.TRUE );
	            }
	            catch (HostPatternException e)
	            {
	            	System.err.println( decryptString("") + e );
	            }
	            bypassHosts = hosts;
			}
            lastBypassSpec = spec;
        }
		if ( bypassHosts == null ) return false;
        if ( bypassHosts.match( host ) != null ) return true;
		return false;
    }

    protected KeepAliveHttpClient()
    {
    }

    /** Same as: KeepAliveHttpClient(url, null, -1, false)
     */
    private KeepAliveHttpClient(URL url)
            throws IOException
    {
        this(url, null, -1, false);
    }

    /**
     * @param url the URL being accessed
     * @param direct whether to connect without a proxy
     */
    protected KeepAliveHttpClient(URL url, boolean direct)
            throws IOException
    {
        this(url, null, -1, direct);
    }

    /** This constructor gives the URL, proxy host, and proxy port,
     * if applicable, to a client.
     * @param url the URL being accessed
     */
    public KeepAliveHttpClient(URL url, String proxyHost, int proxyPort)
            throws IOException
    {
        this(url, proxyHost, proxyPort, false);
    }

    /** This constructor gives the URL, proxy host, proxy port, and
     * whether to connect directly.
     */
    private KeepAliveHttpClient(URL url, String proxyHost, int proxyPort,
                                boolean direct) throws IOException
    {
        this.direct = direct;
        if (!direct)
        {
            this.cachedProxyHost = proxyHost;
            cachedProxyPort = (proxyPort < 0) ? getDefaultPort() : proxyPort;
        }
        try
        {
        	this.resolvedAddress =  InetAddress.getByName( url.getHost() ).getHostAddress();
		}
        catch ( UnknownHostException e )
        {
    		this.resolvedAddress = url.getHost(); // UnknownHostException will be thrown in establishConnection
    	}
    	this.url = url;
    	this.port = url.getPort();
    	if ( port == -1 ) this.port = getDefaultPort();
    	this.establishConnection();
    }

    /** Opens a client for the URL, reusing a cached connection if there is one.
     */
    public static KeepAliveHttpClient open(URL url) throws IOException
    {
        return open( url, true );
    }

    /** Opens a client for the URL; a cached connection is reused only if useCache is set.
     */
    public static KeepAliveHttpClient open(URL url, boolean useCache)
            throws IOException
    {
        return open( url, null, -1, useCache );
    }

    /** Opens a client for the URL; a cached connection is reused only if useCache is set.
     * @param url the URL being accessed
     */
    public static KeepAliveHttpClient open(URL url, String proxyHost,
                                           int proxyPort,
                                           boolean useCache)
            throws IOException
    {
    	KeepAliveHttpClient ret = null;
        if ( useCache )
        {
        	ret = (KeepAliveHttpClient) connectionCache.get( url, null);
        	if ( ret != null )
	        {
	        	synchronized( ret )
	        	{
		        	ret.reused = true;
	            	ret.cached = false;
				}
        	}
        }
        if ( ret == null )
        {
        	ret = new KeepAliveHttpClient( url, proxyHost, proxyPort );
        }
        else
        {
        	SecurityManager security = System.getSecurityManager();
            if ( security != null ) security.checkConnect( url.getHost(), url.getPort() );
        	ret.url = url;
        }
        return ret;
    }

    /**
     * Returns the connection to the cache when it may be kept alive,
     * otherwise closes it.
     */
    public void releaseConnection()
    {
        if ( noKeepAlive ) return;
		remainingRequests--;
        if ( remainingRequests > 0 && isKeepAliveActive() && !printer.checkError() )
        {
            cacheConnection();
        }
        else
        {
            closeSocket();
        }
    }

    protected synchronized void cacheConnection()
    {
        if ( cached ) return;
        cached = true;

		connectionCache.put( url, null, this );
    }
    public void closeCachedConnection()
	{
		KeepAliveHttpClient hc = (KeepAliveHttpClient) connectionCache.get( url, null);
		if ( hc != null ) hc.closeSocket();
	}
    /**
     * Tries to connect to a host using the given IP address and port,
     * and sets up the buffered output stream.
     */
    public void connectSocket( String address,
                               int port ) throws IOException
    {
        socket = connectSocket0( address, port );

        try
        {
	        if ( System.getProperties().getProperty( decryptString(""), "" ).compareTo( decryptString("") ) >= 0 )
	            printer  = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, encoding );
			else printer  = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false );
        }
        catch ( UnsupportedEncodingException e )
        {
            throw new InternalError( encoding + decryptString("") );
        }

        socket.setTcpNoDelay( true );
    }

    public boolean isPersistent()
	{
		return false;
	}

    /** @return true if this is a reused client i.e. a stream is merely
     * being reopened
     */
    public boolean isReused()
    {
        return reused;
    }

	public void prepareConnect() throws IOException, UnknownHostException
	{
	}
	 		// Privileged call for direct connect
	private synchronized void connectPrivileged( final String addr, final int port )
        throws IOException
    {
        try
        {
        	AccessController.doPrivileged( new ConnectAction(this, addr, port));     	
        }
        catch (PrivilegedActionException e)
        {
            throw (IOException) e.getException();
        }
    }

	private void connectDirect( final String addr, final int port )
        throws IOException, UnknownHostException
    {
        super.connectSocket(addr, port);
    }
    
    private synchronized void connectPrivilegedProxy( final String proxyHost, final int proxyPort )
        throws IOException
    {
        try
        {
			AccessController.doPrivileged( new ProxyConnectAction(this, proxyHost, proxyPort));        	        	
        }
        catch (PrivilegedActionException e)
        {
            throw (IOException) e.getException();
        }
    }
    
 	// Checks whether the host is this machine's loopback address
    private boolean isLoopback( String host )
    {
    	if ( host == null || host.length() == 0 )
    	{
    		return false;
		}
		if ( host.equalsIgnoreCase( decryptString("") ) )
		{
    		return true;
		}
    	if ( !Character.isDigit(host.charAt(0)) )
	    {
    	    return false;
		}
		final char[] data = host.toCharArray();

		int fragment = 0;
    	int count = 0;
    	boolean firstOctet = true;
		for (int i=0; i<data.length; i++)
		{
    	    char c = data[i];
    	    if ( c < '0' || c > '9' )
	    	{
	    	    return false;
	    	}
    	    fragment = 0;
    	    while (c != '.')
    	    {
				if ( c < '0' || c > '9' ) return false;
    	    	fragment = fragment * 10 + c - '0';
    	    	i++;
				if ( i >= data.length ) break;
    	    	c = data[i];
    	    }
    	    if ( fragment > 255 ) return false;
			if ( firstOctet )
			{
    	    	firstOctet = false;
    	    	if (fragment != 127) return false;
			}
    	    count++;
    	}
    	if (count != 4) return false;
    	if (host.endsWith( "" )) return false;
    	return true;
    }


	protected synchronized void establishConnection()
        throws IOException
    {
		// Perform the security and access checks for the real address
        final SecurityManager security = System.getSecurityManager();
        if ( security != null ) security.checkConnect( resolvedAddress, port );

        if ( keepAlive ) return;

		if ( url.getHost() == null ) throw new UnknownHostException( decryptString("") + url);
		final String host = (url.getHost()).toLowerCase();
		final boolean loopback = isLoopback( host );
        if ( url.getProtocol().equals( decryptString("") ) || url.getProtocol().equals( decryptString("") ) )
        {
        	if ( cachedProxyHost != null && !loopback)
        	{
	        	connectPrivileged(cachedProxyHost, cachedProxyPort);
	        	proxied = true;
	    		return;
	    	}
        	String proxyHost = this.readProxyHost();
            if ( proxyHost == null || direct || loopback || isBypassed( host ) || isBypassed(resolvedAddress) )
            {
            	connectSocket(resolvedAddress, port);
            	proxied = false;
            }
            else
            {
            	try
            	{
            		int proxyPort = this.readProxyPort();
            		connectPrivileged( proxyHost, proxyPort );
            		cachedProxyHost = proxyHost;
            		cachedProxyPort = proxyPort;
		    		proxied = true;
				} catch (IOException e) {
				    connectSocket(resolvedAddress, port);
		    		proxied = false;
				}
			}
		}
        else
        {
			if ( cachedProxyHost != null && !loopback)
			{
	        	connectPrivilegedProxy(cachedProxyHost, cachedProxyPort);
	        	proxied = true;
	    		return;
	    	}
	    	String proxyHost = this.readProxyHost();
	        if ( proxyHost == null || direct || loopback || isBypassed( host ) || isBypassed(resolvedAddress) )
	        {
        		super.connectSocket(resolvedAddress, port);
        		proxied = false;
	        }
			else
			{
				try
				{
					int proxyPort = this.readProxyPort();
					connectPrivilegedProxy( proxyHost, proxyPort );
					cachedProxyHost = proxyHost;
					cachedProxyPort = proxyPort;
			    	proxied = true;
				} catch (IOException e)
				{
				    super.connectSocket(resolvedAddress, port);
			    	proxied = false;
				}
			}
		}
	}

    public String getRequestFile()
			throws IOException
	{
		String path = this.url.getFile();
		if (path == null || path.length() == 0) path = "";
		if ( proxied )
		{
			  String v;
			  String host;
			  int portint = -1;
			  //get host,port info
			  host = this.url.getHost();
			  if ((portint = this.url.getPort()) != -1)
			  {
				  v = url.getProtocol() + decryptString("") + host + "" + portint;
		      }
			  else
				  v = url.getProtocol() + decryptString("") + host;
			  path =  v + path;
		  }
		  if ( path.indexOf( '\n' ) != -1 ) throw new MalformedURLException( decryptString("") );
		  return path;
	}

    public void writeRequest( MessageHeader request )
            throws IOException
    {
        this.request = request;
        this.request.print( printer );
        printer.flush();
    }

    public void writeRequest( MessageHeader request, PostDataWriter pdw )
            throws IOException
    {
    	this.request = request;
    	this.request.print( printer );
    	this.postData = pdw;
		if ( this.postData != null ) this.postData.writeTo( printer );
		printer.flush();
    }

    // Reads the response; on failure the request is sent once more over a new connection
    public boolean readResponse( MessageHeader request, ResponseCacheEntry rce )
    		throws IOException
    {
    	try
		{
    		bufferedIn = this.socket.getInputStream();
    		bufferedIn = new BufferedInputStream(bufferedIn);
    		return this.readResponseHeaders( request, rce );
		}
		catch (IOException e)
		{
			closeSocket();
			if ( retried || this.request == null || this.socket instanceof SSLSocket)
				throw e;
			retried = true;
			establishConnection();
    		writeRequest( this.request, postData );
    		return this.readResponse( request, rce );
		}
    }

    // Sets a new read timeout and returns the previous one
    public int swapSoTimeout( int value )
		throws SocketException
	{
		final int retVal = socket.getSoTimeout();
		socket.setSoTimeout( value );
		return retVal;
	}

    private boolean readResponseHeaders( MessageHeader request, ResponseCacheEntry rce )
    		throws IOException
    {
    	remainingRequests = -1;
    	keepAliveLimit = 0;
    	boolean ret = false;
    	int nread = 0;
		byte buf[] = new byte[8];
        bufferedIn.mark( 10 );
		do
		{
			final int cread = bufferedIn.read(buf, nread, 8 - nread);
            if ( cread < 0 ) break;
	        nread += cread;
		} while (nread < 8);
		String connectionHeader = null;
		ret = buf[0] == 'H' && buf[1] == 'T' && buf[2] == 'T' && buf[3] == 'P' &&
				buf[4] == '/' && buf[5] == '1' && buf[6] == '.';
		bufferedIn.reset();
		if ( ret )
		{
            request.parseHeader( bufferedIn );
			if ( proxied )
	    		connectionHeader = request.findValue( decryptString("") );
			if ( connectionHeader == null )
	    		connectionHeader = request.findValue( decryptString("") );

	 	   	if ( connectionHeader != null && connectionHeader.toLowerCase().equals(decryptString("")))
	   	   	{
	   	   		KeepAliveHeaderParser kah =
					new KeepAliveHeaderParser( request.findValue( decryptString("") ) );
				if ( kah != null )
				{
					remainingRequests = kah.findInt( decryptString(""), proxied ? 50 : 5 );
		   	        keepAliveLimit = kah.findInt( decryptString(""), proxied ? 60 : 5 );
				}
			}
			else
			{
				if ( buf[7] != '0' )
				{
					if ( connectionHeader != null )
						remainingRequests = 1;
					else
						remainingRequests = 5;
				}
			}
		}
		else
		{
			if ( nread != 8 )
			{
				if ( retried || this.request == null || this.socket instanceof SSLSocket)
				{
					throw new SocketException( decryptString("") );
				}
				retried = true;
				closeSocket();
				establishConnection();
	    		writeRequest( this.request, postData );
				return this.readResponse( request, rce );
            }
			request.set( decryptString(""), decryptString("") );
		}
		
        int respCode = -1;
        try
		{
	   		String firstLine = request.getValue( 0 );
			int idx = firstLine.indexOf( ' ' );
			while (firstLine.charAt( idx ) == ' ') // consume all spaces
			{
				++idx;
			}
			respCode = Integer.parseInt(firstLine.substring( idx, idx+3 ));
		}
		catch (Exception e) {}
		if ( respCode == HTTP_CONTINUE )
		{
			request.reset();
			return readResponseHeaders( request, rce );
		}
   	   	String transferEncoding = null;
		try
		{
            transferEncoding = request.findValue(decryptString(""));
		}
		catch (Exception e) {}
		int contentLength;
        if (transferEncoding != null && transferEncoding.equalsIgnoreCase(decryptString("")))
        {
			bufferedIn = new ChunkedInputStream(bufferedIn, this, request);
            contentLength = -1;
            if (remainingRequests < 0) //if there are no connection headers
                remainingRequests = 1;
            keepAlive = true;
            retried = false;
        }
        else
        {
			try
			{
            	contentLength = Integer.parseInt(request.findValue
				(decryptString("")));
			}
			catch (Exception e)
			{
            	contentLength = -1;
			}
			if ( remainingRequests > 1 && ( contentLength >= 0 || respCode == 304 || respCode == 204 ) )
			{
				keepAlive = true;
			}
			else
				if (keepAlive)
				{
					keepAlive = false;
				}
		}


			if (contentLength > 0)
			{
				rce.setResource(this.url.getFile(), request.findValue( decryptString("") ) );
				rce.setRange( 0, contentLength );
				if ( isKeepAliveActive() )
				{
						bufferedIn = new KeepAliveCachingInputStream( bufferedIn, rce, this );
        				retried = false;
				}
				else bufferedIn = new CachingInputStream( bufferedIn, rce );
			}
			else ResponseCacheManager.instance.remove( rce );

			return ret;
			
		}

		/**
		 * Returns the stream the response is read from.
		 */
		public synchronized InputStream getResponseStream()
		{
				return bufferedIn;
		}

		public OutputStream getRequestStream()
		{
			return printer;
		}

    /**
     * Return an appropriate string representation.
     */
    public String toString()
    {
        return getClass().getName() + "" + url + "";
    }

    public final boolean isKeepAliveActive()
    {
        return isKeepAliveEnabled() && keepAlive;
    }

    protected void finalize()
        throws Throwable
    {
	}

    public void closeSocket()
    {
	   try
	   {
	   		keepAlive = false;               
	   		socket.close();
	   }
	   catch (Exception e){} // already closed or being closed
    }

    public String getProxyHost()
    {
    	if ( !proxied ) return null;
    	return cachedProxyHost;
    }

    public int getProxyPort()
    {
        return cachedProxyPort;
    }

	// Connects the given client directly, without a proxy
	static void connectVia( KeepAliveHttpClient client ,String host, int port )
		throws IOException, UnknownHostException
	{
		client.connectDirect( host, port);
	}

    // Each character is XORed with a key that repeats every five characters
    private static String decryptString(String enc)
    {
        char[] chars = enc.toCharArray();
        if (chars.length == 0) return enc;
        int i = 0;
        do
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        while (i < chars.length);
        return new String(chars);
    }
}
