package com.ibm.net.ssl.www.protocol.https;

import java.util.Hashtable;

/**
 * Host names or addresses, each with a value, looked up exactly.
 */
final class HostTable extends Hashtable {
	/**
	 * Adds nothing to Hashtable, so keys match by plain equality, case included.
	 */
	HostTable() {
	}
}
