/*
 * Returns the value of one system property, or null when it is unset, so the caller can read it
 * inside AccessController.doPrivileged. KeepAliveHttpClient's static initializer uses the result:
 * null leaves keep-alive enabled, and otherwise Boolean.valueOf decides it.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads a system property with privileges.
 */

class PropertyReaderAction implements PrivilegedAction
{
	public Object run()
  	{
	  	// No default is given, so an unset property yields null.
	  	return System.getProperties().getProperty(decryptString("")); 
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
                    key = 51;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        while (i < chars.length);
        return new String(chars);
    }
	
}
