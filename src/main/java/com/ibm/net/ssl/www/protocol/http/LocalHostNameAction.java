package com.ibm.net.ssl.www.protocol.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedAction;

/**
 * Looks up the name of the local machine with privileges.
 */

class LocalHostNameAction implements PrivilegedAction
{
	private final NTLMAuthInfo owner;

	LocalHostNameAction(NTLMAuthInfo owner)
	{
		this.owner = owner;
	}

	/**
	 * Returns the local host name in upper case, or a fixed name if the
	 * local host cannot be resolved.
	 */
	public Object run()
	{
		String returnString = "";

		InetAddress myHost = null;
		try
		{
			// Get the InetAddress for this JVM
			myHost = InetAddress.getLocalHost();

			// Get the HostName
			returnString = myHost.getHostName().toUpperCase();
		}
		catch (UnknownHostException uhe)
		{
			returnString = decryptString("");
		}
		// Return hostname as an Object
		return returnString;
	}

    // Each character is XORed with a key that repeats every five characters
    private static String decryptString(String enc)
    {
        char[] chars = enc.toCharArray();
        if (chars.length == 0) return enc;
        int i = 0;
        do
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        while (i < chars.length);
        return new String(chars);
    }
}
