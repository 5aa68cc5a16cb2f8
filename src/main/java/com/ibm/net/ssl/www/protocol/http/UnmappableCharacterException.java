package com.ibm.net.ssl.www.protocol.http;

import java.io.CharConversionException;

/**
 * Thrown by a converter when a character has no representation in the output encoding.
 */

public class UnmappableCharacterException extends CharConversionException {

	/**
	 * A CharConversionException is an IOException, so callers catching IOException also catch
	 * this.
	 */
	public UnmappableCharacterException() {
		super();
	}
}
