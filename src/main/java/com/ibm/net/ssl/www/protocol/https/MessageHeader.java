package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * The lines of an HTTP header, in order: a request or status line (whose
 * key is null) and "key: value" fields.
 */
public class MessageHeader {
	/**
	 * keys and values are parallel arrays, and only the first count slots are in use. They start
	 * at 16 and double when full.
	 */
	private String[] keys = new String[16];
	private String[] values = new String[16];
	private int count;

	public MessageHeader() {
	}

	/** Empties the header. */
	public synchronized void reset() {
		// Nulls the used slots so the old strings can be collected; the capacity is kept.
		for (int i = 0; i < count; i++) {
			keys[i] = null;
			values[i] = null;
		}
		count = 0;
	}

	/**
	 * Returns the value of the first field named key (in any case); a null
	 * key finds the request or status line. Null if there is none.
	 */
	public synchronized String findValue(String key) {
		final int i = indexOf(key);
		return i < 0 ? null : values[i];
	}

	/** Key of the i-th line (null for a request or status line), or null past the end. */
	public synchronized String getKey(int i) {
		return i >= 0 && i < count ? keys[i] : null;
	}

	/** Value of the i-th line, or null past the end. */
	public synchronized String getValue(int i) {
		return i >= 0 && i < count ? values[i] : null;
	}

	/** Sets the first field named key to the value, or adds the field at the end. */
	public synchronized void set(String key, String value) {
		final int i = indexOf(key);
		if (i < 0)
			add(key, value);
		else
			values[i] = value;
	}

	/** Adds a field at the end. */
	public synchronized void add(String key, String value) {
		if (count == keys.length) {
			// Doubling means 16 slots become 32, then 64.
			String[] k = new String[count * 2];
			String[] v = new String[count * 2];
			System.arraycopy(keys, 0, k, 0, count);
			System.arraycopy(values, 0, v, 0, count);
			keys = k;
			values = v;
		}
		keys[count] = key;
		values[count] = value;
		count++;
	}

	/** Prints each line ended by CRLF, then the empty line that ends the header. */
	public synchronized void print(PrintStream out) {
		for (int i = 0; i < count; i++) {
			// A null key prints the value alone as the request or status line; a null value prints
			// as empty.
			if (keys[i] == null)
				out.print(values[i] == null ? "" : values[i]);
			else
				out.print(keys[i] + ": " + (values[i] == null ? "" : values[i]));
			out.print("\r\n");
		}
		out.print("\r\n");
	}

	/** Reads a header up to its empty line, in place of what this one holds. */
	public void parseHeader(InputStream in) throws IOException {
		reset();
		mergeHeader(in);
	}

	/**
	 * Reads header lines up to the empty line (or the end of the stream) and
	 * adds them. A line whose text before its first colon is a token is a
	 * field; any other line (a request or status line) has a null key. A
	 * line that starts with a space or tab continues the value before it.
	 */
	public synchronized void mergeHeader(InputStream in) throws IOException {
		String line;
		// An empty line ends the header, and the bytes after it stay unread in the stream.
		while ((line = readLine(in)) != null && line.length() > 0) {
			final char first = line.charAt(0);
			// A continuation line with nothing before it, or after a null value, is added as a
			// line of its own.
			if ((first == ' ' || first == '\t') && count > 0 && values[count - 1] != null) {
				values[count - 1] = values[count - 1] + " " + line.trim();
				continue;
			}
			final int colon = line.indexOf(':');
			// colon > 0 makes a line that starts with ':' keyless. The value is trimmed, so "A:  b
			// " gives key "A" and value "b".
			if (colon > 0 && isToken(line, colon))
				add(line.substring(0, colon), line.substring(colon + 1).trim());
			else
				add(null, line);
		}
	}

	private int indexOf(String key) {
		for (int i = 0; i < count; i++) {
			// A null key matches only keyless lines, which is how findValue(null) finds the
			// request or status line.
			if (key == null ? keys[i] == null : key.equalsIgnoreCase(keys[i]))
				return i;
		}
		return -1;
	}

	private static boolean isToken(String line, int end) {
		for (int i = 0; i < end; i++) {
			final char c = line.charAt(i);
			// Controls, space, DEL and non-ASCII characters make the name no token, so "Bad Key:
			// x" is read as a keyless line.
			if (c <= ' ' || c >= 127)
				return false;
		}
		return true;
	}

	// One line without its line end, byte for char; null at the end of the stream
	private static String readLine(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		// Reads one byte at a time so that nothing past the line is taken from the stream.
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				// A last line without LF is still returned; only an end of stream before any byte
				// gives null.
				if (sb.length() == 0)
					return null;
				break;
			}
			sb.append((char) c);
		}
		final int len = sb.length();
		// Only one trailing CR is dropped, so both CRLF and a bare LF end a line.
		if (len > 0 && sb.charAt(len - 1) == '\r')
			sb.setLength(len - 1);
		return sb.toString();
	}
}
