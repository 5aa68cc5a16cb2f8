/*
 * Decides from system properties whether NTLM support can be used, and loads a native library only
 * when it can. The JVM name and version checks may set NTLMAuthInfo.supported. A lexicographic
 * property comparison may then clear supported, and a set property clears NTLMAuthInfo.enabled.
 * run returns null whenever either flag stops it; otherwise it returns a domain string.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Checks the JVM through system properties, decides whether the native
 * library may be used and loads it with System.loadLibrary.
 */

class NativeLibraryLoaderAction implements PrivilegedAction
{
	public Object run()
	{
       	String jvmName = System.getProperty(decryptString("")); 
      	String jvmVersion = System.getProperty(decryptString(""));

		// Sets supported only when the name prefix matches and the version equals one of three
		// values; otherwise the flag keeps its prior value.
		if (jvmName.toUpperCase().startsWith(decryptString("")))
		{
        	if (jvmVersion.equals(decryptString("")) ||
        		jvmVersion.equals(decryptString("")) ||
           		jvmVersion.equals(decryptString("")))
			{
				NTLMAuthInfo.supported = true;
            }
        }

		if (!NTLMAuthInfo.supported) {
			return null;
        }
		
        // compareTo orders by character codes, not by numeric value.
        if (System.getProperty(decryptString("")).compareTo(decryptString("")) < 0)
		{
			NTLMAuthInfo.supported = false;
        }

		if (!NTLMAuthInfo.supported) {
			return null;
        }

		// The library is disabled when this property is set.
		if (System.getProperty(decryptString("")) != null) {
			NTLMAuthInfo.enabled = false;
        }
		
		if (!NTLMAuthInfo.enabled)
		{
			return null;
		}		
		// Reached only when both flags hold; a load failure surfaces as UnsatisfiedLinkError.
		System.loadLibrary(decryptString(""));
		
       	// Falls back to a fixed domain when the property is unset.
       	String domain = System.getProperty(decryptString(""));
		if (domain == null ) {
			domain = decryptString("");
        }	
       
	    return domain;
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
                    key = 89;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        while (i < chars.length);
        return new String(chars);
    }
}
