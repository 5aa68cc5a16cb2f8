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
    private boolean direct; 
    Object correlator;    
    
    private boolean sslFlag;
    private SocketEngine engine;
    
    private void init(Socket socket, boolean serverMode, SslOptions protocol, boolean flag, int port, Object correlator) throws IOException, SslStateException
    {
        if(protocol == null)
        {
            throw new SslStateException(SslStateException.STATE_CODE_1);    
        }
        else 
        {
            direct = flag;
            
            baseSocket = socket;
            
            this.correlator = correlator;
            
            sslFlag = protocol.verify;
            
            originalTimeout = getSoTimeout();
            
            setSoTimeout(500);
            
            currentTimeout = originalTimeout;
            
            engine = !direct ? 
                        new TunnelSocketEngine(this, serverMode, protocol, port, !sslFlag)
                                    : new DirectSocketEngine(this, serverMode, protocol, !sslFlag);
            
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
    * @param protocol  protocol.
    * @param flag direct connection flag.
    * @param correlator correlator.
    * @exception IOException IO errors.
    * @exception UnknownHostException UnknownHostException
    * @exception SslException SslException
    */
    public SslSocket(InetAddress adr, int port, SslOptions protocol, boolean flag, Object correlator) 
                        throws IOException, UnknownHostException, SslException {
        super(adr, port);
        init(this, false, protocol, flag, port, correlator);
    }
    
   /**
    * Creates a stream socket and connects it to the specified port number at the 
    *                                               specified host.
    * @param host host.
    * @param port port.
    * @param protocol  protocol.
    * @param flag direct connection flag.
    * @param correlator correlator.
    * @exception IOException IO errors.
    * @exception UnknownHostException UnknownHostException
    * @exception SslException SslException
    */
    public SslSocket(String host, int port, SslOptions protocol, boolean flag, Object correlator) 
                        throws UnknownHostException, IOException, SslException {
        super(host, port);
        init(this, false, protocol, flag, port, correlator);
    }

   /**
    * Creates a stream socket and connects it to the specified port number at the 
    *                                               specified host.
    * @param host host.
    * @param port port.
    * @param localAddr local IP address.
    * @param localPort local port number.
    * @param protocol  protocol.
    * @param flag direct connection flag.
    * @param correlator correlator.
    * @exception IOException IO errors.
    * @exception UnknownHostException UnknownHostException
    * @exception SslException SslException
    */
    public SslSocket(String host, int port, InetAddress localAddr, int localPort,
                                    SslOptions protocol, boolean flag, Object correlator) 
                        throws IOException, UnknownHostException, SslException {
        super(host, port, localAddr, localPort);
        init(this, false, protocol, flag, port, correlator);
    }
    
   /**
    * Creates a stream socket and connects it to the specified port number at the 
    * specified IP address.
    * @param addr IP address.
    * @param port port.
    * @param localAddr local IP address.
    * @param localPort local port number.
    * @param protocol protocol.
    * @param flag direct connection flag.
    * @param correlator correlator.
    * @exception IOException IO errors.
    * @exception UnknownHostException UnknownHostException
    * @exception SslException SslException
    */
    public SslSocket(InetAddress addr, int port, InetAddress localAddr, int localPort,
                                    SslOptions protocol, boolean flag, Object correlator) 
                        throws IOException, UnknownHostException, SslException {
        super(addr, port, localAddr, localPort);
        init(this, false, protocol, flag, port, correlator);
    }
    
   /**
    * Wraps an existing connected socket.
    *                                   
    * @param connection a provided  socket.
    * @param server server flag.
    * @param protocol protocol.
    * @param flag direct connection flag.
    * @param co correlator.
    * @exception IOException IO errors.
    * @exception SslException SslException
    */
    public SslSocket(Socket connection, boolean server, SslOptions protocol, boolean flag, Object co)
        throws IOException, SslException
    {
        init(connection, server, protocol, flag, connection.getPort(), co);
    }
    
    /**
     * Sets new SSL options on the engine.
     * @param protocol SSL protocols.
     * @exception IOException IOException.
     */
    public void setOptions(SslOptions protocol) throws IOException
    {
        if(protocol == null)
        {
            throw new SslStateException(SslStateException.STATE_CODE_1);    
        }
        else
        {
            engine.handler.setOptions(protocol);
        }
    }
    
    /**
     * Runs a new handshake on the open connection with new SSL options.
     * @param protocol SSL protocols.
     * @exception IOException IOException.
     */
    public void startHandshake(SslOptions protocol) throws IOException
    {
        setOptions(protocol);
        engine.handler.renegotiate();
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
    * Returns true if it is direct connection.
    * @return a boolean.
    */
    public boolean isDirect()
    {
        return direct;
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
        engine.handler.passThrough = (mode & 1) != 0;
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
