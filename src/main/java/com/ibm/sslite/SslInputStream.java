package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class encapsulates an SSL input stream.
 */
final class SslInputStream extends InputStream
{
    private SslConnection connection;
    private byte[] singleByte;
    
    /**
     * Construct an SslInputStream.
     */
    SslInputStream(SslConnection connection) throws IOException
    { 
        this.connection = connection;
        singleByte = new byte[1];
    }
    
    /**
     * Closes the Stream.
     */
    public void close() throws IOException
    {
        SslConnection c;
        if ((c = connection) != null){
            connection = null;
            c.close();
        }
    }  
    
    /**
     * Read bytes into a buffer.
     * @param b buffer.
     * @return number of bytes read or -1 if the end of the stream reached.
     */
    public int read (byte[] b) throws IOException
    { 
        return this.read(b,0,b.length);
    } 
    
   /** 
    * Reads a Byte
    * @return the next byte of data, or -1 if the end of the
    * stream is reached.
    */
    public synchronized int read () throws IOException
    { 
        if(read(singleByte,0,1) == -1){
            return -1;
        } else {
            return (singleByte[0] & 0xFF);
        }
    }
    
    /**
     * Reads bytes to buffer.
     * @param buf buffer.
     * @param off offset.
     * @param len length.
     * @return number of bytes read or -1 if the end of the stream reached.
     */
    public int read(byte buf[], int off, int len) throws IOException
    {
        SslConnection c;
        if ((c = connection)==null){
            throw new IOException (decryptString(""));
        }
        return c.read(buf, off, len);
    }
    
    /**
     * Returns number of bytes available from the connection.
     * @return number of bytes available from the connection.
     */
    public int available() throws IOException
    {
        SslConnection c;
        if ((c = connection)==null){
            throw new IOException (decryptString(""));
        } 
        return c.available();
    }
    
    /**
     * Skip the requested amount of input.
     * @param count number of bytes to skip.
     * @return number of bytes skipped.     
     */
    public synchronized long skip(long count) throws IOException
    {
        long i;
        for (i=0;i<count&&this.read()>=0; i++);
        return i;
    }
    /**
     * Finalizer
     */
    protected void finalize()
    {
    }
    
    // Just for string obfuscation
    private static String decryptString(String data) {
        char[] decrypted = data.toCharArray();
        for(int n=0,l=decrypted.length;n<l;n++) {
            if(n % 5 == 0) decrypted[n] ^= 79;
            else if(n % 5 == 1) decrypted[n] ^= 78;
            else if(n % 5 == 2) decrypted[n] ^= 83;
            else if(n % 5 == 3) decrypted[n] ^= 77;
            else decrypted[n] ^= 68;
        }
        return new String(decrypted);
    }
}
