/*
 * Copies four system property values into a caller-supplied map while running as a privileged
 * action, so the caller gets them without needing the permission itself. Missing properties fall
 * back to an empty string or the default keystore type, but the second may be stored as null.
 */
package com.ibm.jsse;

import java.security.KeyStore;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;

class PropertySnapshotAction implements PrivilegedExceptionAction {

	private final HashMap properties;

	PropertySnapshotAction(HashMap map) {
		properties = map;
	}

	public Object run() throws Exception {
		properties.put(decrypt(""),
		   System.getProperties().getProperty(decrypt(""),""));

		properties.put(decrypt(""),
			System.getProperties().getProperty(decrypt("")));

		properties.put(decrypt(""),
			System.getProperties().getProperty(decrypt(""), KeyStore.getDefaultType() ) );

		properties.put(decrypt(""),
			System.getProperties().getProperty(decrypt(""),""));

		return null;
	}
    /**
     * XORs each character with a five-value key, cycling by index mod 5; empty input is returned
     * unchanged.
     */
    private static String decrypt(String string) {
            char[] x = string.toCharArray();
            int count = x.length;
            if (count == 0) return string;
            boolean www = (count > 1);
            for (int i=0; www ? i < count : i<1; i++) 
                x[i] ^= new int[]{9,2,110,33,32}[i%5];
            return new String(x);
    }
}
