/*
 * Socket input stream that reads from the connection engine's input stream and creates the engine
 * on first use. The FileInputStream superclass is built on the socket's descriptor, but reads
 * never go through it. With the debug flag set, each three-argument read prints its count and a
 * hex dump. Closing the stream closes the whole connection.
 */
package com.ibm.jsse;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;

final class TraceInputStream extends FileInputStream {
	
InputStream delegate;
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

TraceInputStream(JsseSocket s) throws IOException {
	// The socket's raw input stream must be a FileInputStream, or this cast throws
	// ClassCastException.
	super(((FileInputStream)s.socket.getInputStream()).getFD());
	connection = s;
}

private void openStream() throws IOException {
	connection.initEngine();	// stream required
	delegate = connection.engine.getInputStream();
}

public int read() throws IOException {
	if (delegate == null) openStream();
	// Goes through the three-argument read so single bytes are traced and retried on zero like
	// bulk reads.
	int bytes = read(singleByte, 0, 1);
	if (bytes > 0) {
		return singleByte[0] & 0xff;
	} else {
		return -1;
	}
}

public int read(byte[] dest) throws IOException {
	if (delegate == null) openStream();
	// Skips the tracing and the zero-count retry of the three-argument overload.
	return delegate.read(dest, 0, dest.length);
}

public int read(byte[] dest, int pos, int len) throws IOException {
	if (delegate == null) openStream();
	int rc;
	do {
		rc = delegate.read(dest,pos,len);
		if ( debug == true ) {
			if (rc != -1) {
				System.out.println( decrypt("") + rc );
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				HexDumpEncoder dump = new HexDumpEncoder();
				dump.encodeBuffer(new ByteArrayInputStream(dest,pos,rc),baos);
				System.out.println(baos.toString( decrypt("") ) );
			} else {
				System.out.println(decrypt(""));
			}
		}
		if ((rc == 0) && (debug == true))  
			System.out.println( decrypt("") );
	} while ((rc == 0) && (len > 0));

	return rc;
}

public int available() throws IOException {
	if (delegate == null) openStream();
	return delegate.available();
}

public void close() throws IOException {
	connection.close();
}

public long skip(long skipBytes) throws IOException {
	long bytesSkipped=0;
	while (bytesSkipped<skipBytes && read()>=0) bytesSkipped++;
	return bytesSkipped;
}

protected void finalize() {
}

private static String decrypt(String string) {
	char[] x = string.toCharArray();
	int count = x.length;
	if (count == 0) return string;
	boolean www = (count > 1);
	for (int i=0; www ? i < count : i<1; i++) 
		x[i] ^= new int[]{38,49,43,101,27}[i%5];
	return new String(x);
}
}
