package com.ibm.net.ssl.www.protocol.http;

import java.security.SecureRandom;

/**
 * What a digest authentication exchange carries from one request to the
 * next: the server's nonce, quality of protection, opaque value and
 * algorithm, this end's client nonce and nonce count, and the session key
 * of the session variants of the algorithm.
 */

class DigestState
{
	private static final SecureRandom random = new SecureRandom();

	private String nonce;
	private String qop;
	private String opaque;
	private String algorithm;
	private String cnonce;
	private int nonceCount;
	private String sessionKey;

	/** A new nonce starts the count again and drops the session key. */
	void setNonce( String nonce )
	{
		// Null-safe comparison: setting the same nonce again keeps the count and the session key.
		if ( nonce == null ? this.nonce != null : !nonce.equals( this.nonce ) )
		{
			nonceCount = 0;
			sessionKey = null;
		}
		this.nonce = nonce;
	}

	String getNonce()
	{
		return nonce;
	}

	static String nonceOf( DigestState state )
	{
		return state.nonce;
	}

	/** The server's quality of protection directive; without one no client nonce is sent. */
	void setQop( String qop )
	{
		this.qop = qop;
		// With no client nonce, getNonceCount reports -1.
		if ( qop == null ) cnonce = null;
	}

	boolean hasQop()
	{
		return qop != null;
	}

	void setOpaque( String opaque )
	{
		this.opaque = opaque;
	}

	String getOpaque()
	{
		return opaque;
	}

	void setAlgorithm( String algorithm )
	{
		this.algorithm = algorithm;
	}

	String getAlgorithm()
	{
		return algorithm;
	}

	/** Starts a request under the nonce: a new client nonce and the next nonce count. */
	void refreshCnonce()
	{
		byte[] b = new byte[16];
		random.nextBytes( b );
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < b.length; i++ )
		{
			// Two lowercase hex digits per byte, high half first: byte 0xA5 gives "a5", and 16
			// bytes give 32 characters.
			sb.append( Character.forDigit( ( b[i] >> 4 ) & 15, 16 ) );
			sb.append( Character.forDigit( b[i] & 15, 16 ) );
		}
		cnonce = sb.toString();
		// setNonce resets the count to 0, so the first request under a nonce sends count 1.
		nonceCount++;
		// The session key depends on the client nonce, so it has to be computed again for the new
		// one.
		sessionKey = null;
	}

	String getCnonce()
	{
		return cnonce;
	}

	static String cnonceOf( DigestState state )
	{
		return state.cnonce;
	}

	/** @return the count of the current request under the nonce, or -1 when no client nonce is sent */
	int getNonceCount()
	{
		return cnonce == null ? -1 : nonceCount;
	}

	String getSessionKey()
	{
		return sessionKey;
	}

	void setSessionKey( String sessionKey )
	{
		this.sessionKey = sessionKey;
	}
}
