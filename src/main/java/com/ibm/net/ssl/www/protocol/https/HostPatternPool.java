package com.ibm.net.ssl.www.protocol.https;

import java.util.Vector;

/**
 * Host patterns with a value each. A pattern is a host name or address
 * in which '*' stands for any text at its start, its end or both
 * ("*.example.com", "192.168.*").
 */
public class HostPatternPool {
	private final Vector patterns = new Vector();
	private final Vector values = new Vector();

	public HostPatternPool() {
	}

	/** Adds a pattern; a '*' anywhere but at its start or end makes it invalid. */
	public void add(String pattern, Object value) throws HostPatternException {
		// The search starts at index 1 so a leading '*' passes; any later '*' must be the last
		// character. For example, "*.a.*" passes, "a*b" does not.
		final int star = pattern.indexOf('*', 1);
		if (star != -1 && star != pattern.length() - 1)
			throw new HostPatternException("Invalid host pattern: " + pattern);
		patterns.addElement(pattern.toLowerCase());
		values.addElement(value);
	}

	/** Returns the value of the first pattern that the host matches, or null. */
	public Object match(String host) {
		host = host.toLowerCase();
		// Patterns are tried in the order they were added, so the first match wins even over a
		// more specific later pattern.
		for (int i = 0; i < patterns.size(); i++) {
			String p = (String) patterns.elementAt(i);
			final boolean anyStart = p.startsWith("*");
			// The length check stops a lone "*" counting as both start and end; its core is then
			// empty, and endsWith matches every host.
			final boolean anyEnd = p.length() > 1 && p.endsWith("*");
			String core = p.substring(anyStart ? 1 : 0, p.length() - (anyEnd ? 1 : 0));
			boolean hit;
			if (anyStart && anyEnd)
				hit = host.indexOf(core) != -1;
			else if (anyStart)
				hit = host.endsWith(core);
			else if (anyEnd)
				hit = host.startsWith(core);
			else
				hit = host.equals(core);
			if (hit)
				return values.elementAt(i);
		}
		return null;
	}
}
