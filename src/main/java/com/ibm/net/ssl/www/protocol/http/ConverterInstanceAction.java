package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Creates an instance of a converter class with privileges.
 */

class ConverterInstanceAction implements PrivilegedAction {

	private final Class converterClass;

	ConverterInstanceAction(Class converterClass) {
		this.converterClass = converterClass;
	}

	/** Returns a new converter, or null if the class cannot be instantiated. */
	public Object run() {
		try {
			return converterClass.newInstance();
		} catch (Exception e) {
			return null;
		}
	}
}
