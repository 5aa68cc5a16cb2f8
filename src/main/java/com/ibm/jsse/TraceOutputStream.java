/*
 * Socket output stream that forwards writes and flushes to the connection engine's output stream,
 * creating the engine on first use. With the debug flag set, the three-argument write prints the
 * length and a hex dump before forwarding. Closing the stream closes the whole connection.
 */
package com.ibm.jsse;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;

final class TraceOutputStream extends FileOutputStream {
	
OutputStream delegate;
JsseSocket connection;

private static boolean debug = false;
private final byte[] singleByte = new byte[1];

static {
    String testValue = (String)
        AccessController.doPrivileged( new SystemPropertyAction());
    if (testValue != null) {
        debug = testValue.equalsIgnoreCase( decrypt("") );
    }
}

TraceOutputStream(JsseSocket s) throws IOException {
	super(((FileOutputStream)s.socket.getOutputStream()).getFD());
	connection = s;
}

private void openStream() throws IOException {
	connection.initEngine();	// stream required
	delegate = connection.engine.getOutputStream();
}

public void write(int data) throws IOException {
	if (delegate == null) openStream();
	singleByte[0] = (byte)data;
	// Single-byte writes reuse one buffer and go straight to the delegate, without the debug dump.
	delegate.write(singleByte, 0, 1);
}

public void write(byte[] src) throws IOException {
	if (delegate == null) openStream();
	// Also skips the debug dump, which only the three-argument overload performs.
	delegate.write(src, 0, src.length);
}

public void write(byte[] src, int pos, int len) throws IOException {
	if (delegate == null) openStream();
	if ( debug == true ) {
		System.out.println( decrypt("") + len );
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		HexDumpEncoder dump = new HexDumpEncoder();
		dump.encodeBuffer(new ByteArrayInputStream(src,pos,len),baos);
		System.out.println(baos.toString( decrypt("") ) );
	}
	delegate.write(src,pos,len);
}

public void flush() throws IOException {
	// Flushing forces engine creation as well, so it can start the engine before any data is
	// written.
	if (delegate == null) openStream();
	delegate.flush();
}

public void close() throws IOException {
	connection.close();
}

protected void finalize() {
}

/**
 * Decodes with a cyclic five-value XOR key, as the sibling classes do.
 */
private static String decrypt(String string) {
	char[] x = string.toCharArray();
	int count = x.length;
	if (count == 0) return string;
	boolean www = (count > 1);
	for (int i=0; www ? i < count : i<1; i++) 
		x[i] ^= new int[]{17,38,87,48,72}[i%5];
	return new String(x);
}
}
