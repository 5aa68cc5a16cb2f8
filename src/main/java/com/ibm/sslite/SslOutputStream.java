package com.ibm.sslite;

import java.io.IOException;
import java.io.OutputStream;

/*
 * Output stream for a secured connection.
 */
final class SslOutputStream extends OutputStream
{
    private SslConnection connection;
    private byte[] singleByte = new byte[1];
    /**
     * Creates an SslOutputStream.
     */
    SslOutputStream(SslConnection connection) throws IOException
    {
        this.connection = connection;
    }
    
    /**
     * Closes the stream.
     * @exception IOException IO errors.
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
     * Flushes the underlying output stream
     * @exception IOException IO errors.
     */
    public void flush() throws IOException {
        SslConnection c;
        if ((c = connection)==null){
        	throw new IOException (decryptString(""));
        }
            c.rawOutput.flush(); 
    }
    
    /** 
     * Writes a byte
     * @param b A byte value
     * @exception IOException IO errors.
     */
    public synchronized void write (int b) throws IOException {
        singleByte[0] = (byte)b;
        this.write(singleByte,0,1);
    }
    
    /** 
     * Writes a buffer.
     * @param b buffer.
     * @exception IOException IO errors.
     */
    public void write (byte[] b) throws IOException { this.write(b,0,b.length); } 
    
   /**
    * Writes a buffer
    * @param buf buffer.
    * @param off offset.
    * @param len the length of the data.
    * @exception IOException IO errors.
    */
    public void write(byte buf[], int off, int len) throws IOException {
        SslConnection c;
        if ((c = connection)==null){
        	throw new IOException (decryptString(""));
        }
        if(c.passThrough){
            c.rawOutput.write(buf, off, len);
        } else{
            // 23: application data record
            c.writeRecord(23,buf,off,len,1);
        }
    }  
    /**
     * Finalizer.
     */
    protected void finalize()
    {
    }
    
    // Just for string obfuscation
    private static String decryptString(String data) {
        char[] decrypted = data.toCharArray();
        for(int n=0,l=decrypted.length;n<l;n++) {
            if(n % 5 == 0) decrypted[n] ^= 28;
            else if(n % 5 == 1) decrypted[n] ^= 69;
            else if(n % 5 == 2) decrypted[n] ^= 97;
            else if(n % 5 == 3) decrypted[n] ^= 77;
            else decrypted[n] ^= 107;
        }
        return new String(decrypted);
    }
}
