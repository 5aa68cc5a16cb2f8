/*
 * Returns one system property's value through a PrivilegedAction, so that KeyStoreKeyManager can
 * read it inside AccessController.doPrivileged; the property name goes through decodeString on
 * every run.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class SystemPropertyAction2 implements PrivilegedAction {
    public Object run() {
        return System.getProperties().getProperty(decodeString(""));
    }

    /**
     * XORs each character with one of five values chosen by index modulo 5.
     */
    private static String decodeString(String s) {
        char[] arr = s.toCharArray();

        for (int i = 0, len = arr.length; i < len; ++i) {
            switch (i % 5) {
            case 0:
                arr[i] ^= 6;
                break;
            case 1:
                arr[i] ^= 123;
                break;
            case 2:
                arr[i] ^= 73;
                break;
            case 3:
                arr[i] ^= 47;
                break;
            default:
                arr[i] ^= 16;
                break;
            }
        }

        return new String(arr);
    }

}
