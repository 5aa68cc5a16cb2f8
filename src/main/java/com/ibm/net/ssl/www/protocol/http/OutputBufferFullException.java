package com.ibm.net.ssl.www.protocol.http;

import java.io.CharConversionException;

/**
 * Thrown by a converter when the output buffer has no room for the next converted sequence.
 */

public class OutputBufferFullException extends CharConversionException {

	/**
	 * A CharConversionException is an IOException, so callers catching IOException also catch
	 * this.
	 */
	public OutputBufferFullException() {
		super();
	}
}
