package com.ibm.sslite;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Server Socket Class
 */
public class SslServerSocket extends ServerSocket {
    
    private SslOptions options;

    private Object context;
    
    /**
     * Creates a server socket on a specified port.
     * @param port port.
     * @param options SSL options.
     * @param ctx Application context which is mapped to the created 
     *                                               socket of this ServerSocket.
     * @exception IOException IO errors.
     */
    public SslServerSocket(int port, SslOptions options, Object ctx) throws IOException {
        super(port);
        this.options = options;
        this.context = ctx;
    }
    
    /**
     * Creates a server socket on a specified address, port and backlog.
     *
     * @param port port.
     * @param backlog backlog.
     * @param addr IP address.
     * @param options SSL options.
     * @param ctx Application context which is mapped to the created 
     *                                               socket of this ServerSocket.
     * @exception IOException IO errors.
     */
    public SslServerSocket(int port, int backlog, InetAddress addr, SslOptions options, Object ctx) throws IOException {
        super(port, backlog, addr);
        this.options = options;
        this.context = ctx;
    }
    
    /**
     * Creates a server socket on a specified port and backlog.
     * @param port port.
     * @param backlog queue.
     * @param options SSL options.
     * @param ctx Application context which is mapped to the created 
     *                                               socket of this ServerSocket.
     * @exception IOException IO errors.
     */
    public SslServerSocket(int port, int backlog, SslOptions options, Object ctx) throws IOException {
        super(port, backlog);
        this.options = options;
        this.context = ctx;
    }
    
    /**
     * Listens for a connection to be made to this socket and accepts it.
     * @return secure connection.
     * @exception IOException IO errors.
     */
    public Socket accept() throws IOException {
        return new SslSocket(super.accept(), false, options, true, context);
    }
    
    /**
     * Gets the SSL options.
     * @return SSL options.
     */
    public SslOptions getProtocol() {
        return options;
    }

    /**
     * Gets correlator.
     * @return correlator.
     */
    public Object getContext() {
        return context;
    }
    
    /**
     * Returns string representation of this socket
     */
    public String toString() {
        return decryptString("") + super.toString()
            + "";
    }
    
    // Just for string obfuscation
    private static String decryptString(String data) {
        char[] decrypted = data.toCharArray();
        for(int n=0,l=decrypted.length;n<l;n++) {
            if(n % 5 == 0) decrypted[n] ^= 46;
            else if(n % 5 == 1) decrypted[n] ^= 81;
            else if(n % 5 == 2) decrypted[n] ^= 11;
            else if(n % 5 == 3) decrypted[n] ^= 50;
            else decrypted[n] ^= 59;
        }
        return new String(decrypted);
    }
}
