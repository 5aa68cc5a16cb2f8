package com.ibm.net.ssl.www.protocol.http;

import java.util.Vector;

/**
 * Parses a header value made of comma or space separated parts, each a
 * token or a key=value pair whose value may be quoted, such as
 * "timeout=5, max=100" or an authentication challenge
 * (scheme key="value", key=value).
 */

class KeepAliveHeaderParser
{
	private final Vector keys = new Vector();
	private final Vector values = new Vector();

	/**
	 * @param raw the header value; null gives a parser that finds nothing
	 */
	KeepAliveHeaderParser( String raw )
	{
		if ( raw == null ) return;
		final int n = raw.length();
		int i = 0;
		while ( i < n )
		{
			char c = raw.charAt( i );
			// Separators are skipped, so several commas or spaces count as one.
			if ( c == ',' || Character.isWhitespace( c ) )
			{
				i++;
				continue;
			}
			int start = i;
			while ( i < n && ( c = raw.charAt( i ) ) != '=' && c != ',' && !Character.isWhitespace( c ) ) i++;
			String key = raw.substring( start, i );
			int j = i;
			while ( j < n && Character.isWhitespace( raw.charAt( j ) ) ) j++;
			String value = null;
			if ( j < n && raw.charAt( j ) == '=' )
			{
				j++;
				while ( j < n && Character.isWhitespace( raw.charAt( j ) ) ) j++;
				StringBuffer sb = new StringBuffer();
				if ( j < n && raw.charAt( j ) == '"' )
				{
					j++;
					while ( j < n && ( c = raw.charAt( j ) ) != '"' )
					{
						// A backslash takes the next character literally: a\"b inside quotes gives
						// a"b.
						if ( c == '\\' && j + 1 < n ) c = raw.charAt( ++j );
						sb.append( c );
						j++;
					}
					// Without a closing quote the value runs to the end of the string.
					j++; // closing quote
				}
				else
				{
					while ( j < n && ( c = raw.charAt( j ) ) != ',' && !Character.isWhitespace( c ) )
					{
						sb.append( c );
						j++;
					}
				}
				value = sb.toString();
				i = j;
			}
			keys.addElement( key );
			values.addElement( value );
		}
	}

	/**
	 * @return the value given for the key (any case), or null
	 */
	String findValue( String key )
	{
		for ( int i = 0; i < keys.size(); i++ )
		{
			// When a key repeats, the first occurrence wins.
			if ( ( (String) keys.elementAt( i ) ).equalsIgnoreCase( key ) ) return (String) values.elementAt( i );
		}
		return null;
	}

	/**
	 * @return the value given for the key as a number, or the default if
	 * there is none or it is not a number
	 */
	int findInt( String key, int defaultValue )
	{
		try
		{
			// A missing key makes findValue return null; the resulting NullPointerException is
			// caught like a bad number, so both give the default.
			return Integer.parseInt( findValue( key ).trim() );
		}
		catch ( Exception e )
		{
			return defaultValue;
		}
	}
}
