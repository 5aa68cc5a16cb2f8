/*
 * A privileged action that returns the value of one system property, or null if it is unset; the
 * trace streams use it to set their debug flag.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction {
	public Object run() {
		return System.getProperties().getProperty(decrypt(""));
	}
    private static String decrypt(String string) {
            char[] x = string.toCharArray();
            int count = x.length;
            if (count == 0) return string;
            boolean www = (count > 1);
            for (int i=0; www ? i < count : i<1; i++) 
                x[i] ^= new int[]{7,60,90,101,22}[i%5];
            return new String(x);
    }
}
