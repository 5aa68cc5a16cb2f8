package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * SSL Socket class. 
 */
public class SslSocket extends Socket
{
    public static final boolean DEFAULT_FLAG_OFF = false;
    public static final boolean DEFAULT_FLAG_ON = true;
    public static final int DEFAULT_MODE = 1;
    private boolean closed = false;
    
    int currentTimeout, originalTimeout;
    
    private Socket baseSocket;
    private boolean serverSide; 
    Object correlator;    
    
    private boolean passThroughAllowed;
    private SocketEngine engine;
    
    private void init(Socket socket, boolean keepBase, SslOptions options, boolean serverSide, int port, Object correlator) throws IOException, SslStateException
    {
        if(options == null)
        {
            throw new SslStateException(SslStateException.STATE_CODE_1);    
        }
        else 
        {
            this.serverSide = serverSide;
            
            baseSocket = socket;
            
            this.correlator = correlator;
            
            passThroughAllowed = options.verify;
            
            originalTimeout = getSoTimeout();
            
            setSoTimeout(500);
            
            currentTimeout = originalTimeout;
            
            engine = !serverSide ? 
                        new ClientSocketEngine(this, keepBase, options, port, !passThroughAllowed)
                                    : new ServerSocketEngine(this, keepBase, options, !passThroughAllowed);
            
            return;
        }
    }
    
    final void release(boolean returnTimeout) throws IOException
    {
       if (returnTimeout)
           setSoTimeout(originalTimeout);
       else if (this == baseSocket)
           super.close();
       else 
           baseSocket.close();
    }
    
    final OutputStream getBaseOutputStream() throws IOException {
        return this == baseSocket ? super.getOutputStream() : baseSocket.getOutputStream();
    }
    
    final InputStream getBaseInputStream() throws IOException {
        return this == baseSocket ? super.getInputStream() : baseSocket.getInputStream();
    }

   /**
    * Creates a stream socket and connects it to the specified port number at the 
    *                                               specified IP address.
    * @param adr IP address.
    * @param port port.
    * @param options SSL options.
    * @param serverSide true on the accepting end.
    * @param correlator correlator.
    * @exception IOException IO errors.
    * @exception UnknownHostException UnknownHostException
    * @exception SslException SslException
    */
    public SslSocket(InetAddress adr, int port, SslOptions options, boolean serverSide, Object correlator) 
                        throws IOException, UnknownHostException, SslException {
        super(adr, port);
        init(this, false, options, serverSide, port, correlator);
    }
    
   /**
    * Creates a stream socket and connects it to the specified port number at the 
    *                                               specified host.
    * @param host host.
    * @param port port.
    * @param options SSL options.
    * @param serverSide true on the accepting end.
    * @param correlator correlator.
    * @exception IOException IO errors.
    * @exception UnknownHostException UnknownHostException
    * @exception SslException SslException
    */
    public SslSocket(String host, int port, SslOptions options, boolean serverSide, Object correlator) 
                        throws UnknownHostException, IOException, SslException {
        super(host, port);
        init(this, false, options, serverSide, port, correlator);
    }

   /**
    * Creates a stream socket and connects it to the specified port number at the 
    *                                               specified host.
    * @param host host.
    * @param port port.
    * @param localAddr local IP address.
    * @param localPort local port number.
    * @param options SSL options.
    * @param serverSide true on the accepting end.
    * @param correlator correlator.
    * @exception IOException IO errors.
    * @exception UnknownHostException UnknownHostException
    * @exception SslException SslException
    */
    public SslSocket(String host, int port, InetAddress localAddr, int localPort,
                                    SslOptions options, boolean serverSide, Object correlator) 
                        throws IOException, UnknownHostException, SslException {
        super(host, port, localAddr, localPort);
        init(this, false, options, serverSide, port, correlator);
    }
    
   /**
    * Creates a stream socket and connects it to the specified port number at the 
    * specified IP address.
    * @param addr IP address.
    * @param port port.
    * @param localAddr local IP address.
    * @param localPort local port number.
    * @param options SSL options.
    * @param serverSide true on the accepting end.
    * @param correlator correlator.
    * @exception IOException IO errors.
    * @exception UnknownHostException UnknownHostException
    * @exception SslException SslException
    */
    public SslSocket(InetAddress addr, int port, InetAddress localAddr, int localPort,
                                    SslOptions options, boolean serverSide, Object correlator) 
                        throws IOException, UnknownHostException, SslException {
        super(addr, port, localAddr, localPort);
        init(this, false, options, serverSide, port, correlator);
    }
    
   /**
    * Wraps an existing connected socket.
    *                                   
    * @param connection a provided  socket.
    * @param keepBase true to leave the given socket open when this one closes.
    * @param options SSL options.
    * @param serverSide true on the accepting end.
    * @param correlator correlator.
    * @exception IOException IO errors.
    * @exception SslException SslException
    */
    public SslSocket(Socket connection, boolean keepBase, SslOptions options, boolean serverSide, Object correlator)
        throws IOException, SslException
    {
        init(connection, keepBase, options, serverSide, connection.getPort(), correlator);
    }
    
    /**
     * Sets new SSL options on the engine.
     * @param options SSL options.
     * @exception IOException IOException.
     */
    public void setOptions(SslOptions options) throws IOException
    {
        if(options == null)
        {
            throw new SslStateException(SslStateException.STATE_CODE_1);    
        }
        else
        {
            engine.connection.setOptions(options);
        }
    }
    
    /**
     * Runs a new handshake on the open connection with new SSL options.
     * @param options SSL options.
     * @exception IOException IOException.
     */
    public void startHandshake(SslOptions options) throws IOException
    {
        setOptions(options);
        engine.connection.renegotiate();
    }

    /** 
     * Closes the current socket connection.
     */
    public void close() throws IOException
    {
        closed = true;
        if(engine == null) return;
        else if(engine.state == 4) 
        {
            if (baseSocket == this) super.close(); else baseSocket.close();
        } else engine.close();
        
    }
    
    /**
     * Gets the output stream.
     * @return output stream.
     * @exception IOException IOException.
     */
    public OutputStream getOutputStream() throws IOException
    {
        return engine.getOutputStream();
    }
    
   /** Gets the input stream.
    * @return input stream.
    * @exception IOException IOException.
    */    
    public InputStream getInputStream() throws IOException
    {
        return engine.getInputStream();
    }
    
   /**
    * Returns true on the accepting end.
    * @return a boolean.
    */
    public boolean isDirect()
    {
        return serverSide;
    }
    
   /** 
    * Gets the IP address.
    * @return IP address.
    */
    public InetAddress getInetAddress() {
        return baseSocket == this ? super.getInetAddress() : baseSocket.getInetAddress();
    }

   /** 
    * Gets the local address.
    * @return local address.
    */
    public InetAddress getLocalAddress() {
        return baseSocket == this ? super.getLocalAddress() : baseSocket.getLocalAddress();
    }

   /**
    * Gets the port number.
    * @return port number.
    */
    public int getPort() {
        return baseSocket == this ? super.getPort() : baseSocket.getPort();
    }
    
   /** Gets the local port number.
    * @return port number.
    */    
    public int getLocalPort() {
        return baseSocket == this ? super.getLocalPort() : baseSocket.getLocalPort();
    }
    
   /**
    * Sets the value for SoTimeout.
    * @param value value for SoTimeout.
    * @exception SocketException SocketException
    */
    public synchronized void setSoTimeout(int value) throws SocketException {
        if (baseSocket == this) super.setSoTimeout(value); else baseSocket.setSoTimeout(value);
        currentTimeout = value;
    }
    
   /** Gets the SoTimeout value.
    * @return SoTimeout value.
    * @exception SocketException SocketException
    */    
    public synchronized int getSoTimeout() throws SocketException {
        return baseSocket == this ? super.getSoTimeout() : baseSocket.getSoTimeout();
    }
    
   /**
    * Sets the SoLinger value.
    * @param flag flag.
    * @param value value.
    * @exception SocketException SocketException.
    */
    public void setSoLinger(boolean flag, int value) throws SocketException {
        if (baseSocket == this) super.setSoLinger(flag, value); else baseSocket.setSoLinger(flag, value);
    }
    
   /**
    * Gets the SoLinger value.
    * @return SoLinger value.
    * @exception SocketException SocketException
    */
    public int getSoLinger() throws SocketException {
        return baseSocket == this ? super.getSoLinger() : baseSocket.getSoLinger();
    }
    
    public void setTcpNoDelay(boolean on) throws SocketException {
        if (baseSocket == this) super.setTcpNoDelay(on); else baseSocket.setTcpNoDelay(on);
    }
    
    public boolean getTcpNoDelay() throws SocketException {
        return baseSocket == this ? super.getTcpNoDelay() : baseSocket.getTcpNoDelay();
    }
    
   /** 
    * Returns a string representation of this socket.
    */
    public String toString()
    {
        return decryptString("") + (baseSocket == this ? super.toString() : baseSocket.toString())
            + "";
    }
    
   /**
    * Gets SessionKey.
    * @return SessionKey.
    */
    public SessionKey getSession()
    {
        return engine.getSession();
    }
    
   /**
    * Gets Cipher Suite name.
    * @return Cipher Suite name.
    */
    public String getCipherSuite()
    {
        return engine.state == 4 ? decryptString("") :
                            SslOptions.getCipherSuiteName(engine.getSession().cipherSuiteId);
    }
    
   /**
    * Gets Label
    * @return Label
    */
    public String getLabel()
    {
        return decryptString("");
    }
    
   /**
    * Gets Output Stream of this Object.
    * @return Output Stream of this Object.
    */    
    public SslDataStream getSslOutputStream()
    {
        return engine.state == 4 ? null :
            engine.getSession().outputDataStream;  
    }
    
   /**
    * Gets Input Stream of this Object.
    * @return Input Stream of this Object.
    */    
    public SslDataStream getSslInputStream()
    {
        return engine.state == 4 ? null :
            engine.getSession().inputDataStream;  
    }

   /**
    * Gets correlator.
    * @return correlator.
    */
    public Object getCorrelator(){
        return correlator;
    }
    
   /**
    * Sets mode.
    * @param mode mode.
    */
    public void setMode(int mode) {
        // Only bit 1 may be set, and not while the engine is restricted
        if (((mode & ~1) != 0) || 
                (engine.restricted && ((mode & 1) != 0)))
            throw new SslStateException(SslStateException.STATE_CODE_1);
        engine.mode = mode;                
        engine.connection.passThrough = (mode & 1) != 0;
    }    
    
   /**
    * Gets mode.
    * @return mode.
    */
    public int getMode() {
        return engine.mode;
    }     

    public int getReceiveBufferSize() throws SocketException {
        return baseSocket == this ? super.getReceiveBufferSize() : baseSocket.getReceiveBufferSize();
    }
    
    public int getSendBufferSize() throws SocketException {
        return baseSocket == this ? super.getSendBufferSize() : baseSocket.getSendBufferSize();
    }
    
    public void setReceiveBufferSize(int size) throws SocketException {
        if (baseSocket == this) super.setReceiveBufferSize(size); else baseSocket.setReceiveBufferSize(size);
    }
    
    public void setSendBufferSize(int size) throws SocketException {
        if (baseSocket == this) super.setSendBufferSize(size); else baseSocket.setSendBufferSize(size);
    }
    
    // Just for string obfuscation
    private static String decryptString(String data) {
        char[] decrypted = data.toCharArray();
        for(int n=0,l=decrypted.length;n<l;n++) {
            if(n % 5 == 0) decrypted[n] ^= 111;
            else if(n % 5 == 1) decrypted[n] ^= 36;
            else if(n % 5 == 2) decrypted[n] ^= 115;
            else if(n % 5 == 3) decrypted[n] ^= 89;
            else decrypted[n] ^= 16;
        }
        return new String(decrypted);
    }
}
