package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.PrivilegedExceptionAction;

import com.ibm.net.ssl.www.protocol.http.SocketClient;

/**
 * Opens a tunnel through the connection's proxy to the server the
 * connection is opening its socket to: a socket to the proxy on which
 * CONNECT has been answered with success. The SSL socket is layered on it
 * afterwards.
 */
class ProxySocketAction implements PrivilegedExceptionAction {
	private final String proxyHost;
	private final int proxyPort;
	private final byte[] request;

	/**
	 * Prepares the CONNECT request, in the charset of the request header.
	 */
	ProxySocketAction(HttpsConnection conn) throws IOException {
		proxyHost = HttpsConnection.proxyHostOf(conn);
		proxyPort = HttpsConnection.proxyPortOf(conn);
		String target = conn.getServerHost() + ":" + conn.getServerPort();
		// The target goes in both the request line and Host, and the empty line ends the request.
		request = ("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes(SocketClient.encoding);
	}

	public Object run() throws IOException {
		Socket socket = new Socket(proxyHost, proxyPort);
		try {
			OutputStream out = socket.getOutputStream();
			out.write(request);
			out.flush();
			// Read the answer byte by byte: what follows it belongs to the tunnel
			MessageHeader answer = new MessageHeader();
			answer.parseHeader(socket.getInputStream());
			String status = answer.getValue(0);
			// The code follows the first space. For example, "HTTP/1.1 200 Connection established"
			// leaves "200 ...", which starts with '2'.
			int sp = status == null ? -1 : status.indexOf(' ');
			if (sp == -1 || !status.substring(sp + 1).trim().startsWith("2"))
				throw new IOException("Unable to tunnel through proxy " + proxyHost + ":" + proxyPort + ": " + status);
		} catch (IOException e) {
			// Close the proxy socket on any failure so it does not outlive the exception.
			socket.close();
			throw e;
		}
		return socket;
	}
}
