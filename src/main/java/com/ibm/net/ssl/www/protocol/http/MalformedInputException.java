package com.ibm.net.ssl.www.protocol.http;

import java.io.CharConversionException;

/**
 * Thrown by a converter when a sequence of characters is not valid in the input encoding.
 */

public class MalformedInputException extends CharConversionException {

	/**
	 * A CharConversionException is an IOException, so callers catching IOException also catch
	 * this.
	 */
	public MalformedInputException() {
		super();
	}
}
