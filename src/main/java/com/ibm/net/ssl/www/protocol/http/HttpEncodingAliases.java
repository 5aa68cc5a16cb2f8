package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Maps an encoding name to the name its converter classes are known by.
 */

class HttpEncodingAliases {

	private HttpEncodingAliases() {
	}

	/**
	 * Returns the historical name of the encoding (the one java.io reports
	 * for it, whatever alias is given), or null if this Java does not know it.
	 */
	static String findAlias(String enc) {
		try {
			// The reader is only built to ask which name it resolved the encoding to; nothing is
			// read from the empty stream.
			return new InputStreamReader(new ByteArrayInputStream(new byte[0]), enc).getEncoding();
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
