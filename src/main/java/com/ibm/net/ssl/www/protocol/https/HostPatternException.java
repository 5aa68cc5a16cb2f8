package com.ibm.net.ssl.www.protocol.https;

/**
 * Thrown when a host pattern is not valid.
 */
public class HostPatternException extends Exception {
	/**
	 * Thrown by HostPatternPool.add, whose message names the rejected pattern.
	 */
	public HostPatternException(String message) {
		super(message);
	}
}
