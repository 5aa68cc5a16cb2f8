package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;

/**
 * STAND-IN for the face of the native security library that runs the NTLM
 * exchange, which these machines do not have. It has only the members that
 * NTLMAuthInfo calls and never produces credentials: getAuthHeader
 * always fails. NTLM is off anyway (NTLMAuthInfo.ntlmEnabled is false
 * and nothing sets it), so nothing reaches it.
 */
class NTLMAuthSequence
{
	NTLMAuthSequence( String userName, String password, String domain )
	{
	}

	/**
	 * Would give the next NTLM message for the server's one (null to start).
	 * @throws IOException always: there is no native library
	 */
	String getAuthHeader( String serverMessage ) throws IOException
	{
		throw new IOException( "NTLM is not available: the native security library is missing" );
	}
}
