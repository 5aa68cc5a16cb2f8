/*
 * Reads one boolean system property, whose name decodeString produces, as a PrivilegedAction so
 * callers can run the lookup through AccessController.doPrivileged.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Privileged action that reads a boolean system property.
 *
 * @see java.security.PrivilegedAction
 */

class BooleanPropertyAction implements PrivilegedAction {

	public Object run() {
		// Boolean.getBoolean gives true only if the property is set to "true" in any letter case;
		// a missing property or any other value gives false.
		return new Boolean(Boolean.getBoolean(decodeString("")));
	}  

  /** Reverses the XOR scrambling of a string constant. */
  private static String decodeString(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int length = chars.length;
    if (length == 0) return encoded;
    int index = 0;
    int check;
    if (length <= 1) {
      check = 0;
    } else {
      check = 1;
    }
    while (true) {
      if (check != 0) {
        if (index >= length) {
          return new String(chars);
        }
        check = 0;
        continue;
      }
      char[] target = chars;
      int pos = index;
      while (true) {
        char ch = target[pos];
        int key;
        // Each character is XORed with one of five constants chosen by index % 5, so index 7 takes
        // the case 2 constant and index 5 wraps back to case 0.
        switch (index % 5) {
          case 0:
            key = 41;
            break;
          case 1:
            key = 83;
            break;
          case 2:
            key = 78;
            break;
          case 3:
            key = 99;
            break;
          default:
            key = 103;
            break;
        }
        target[pos] = (char) (ch ^ key);
        index++;
        if (length != 0) {
          check = 1;
          break;
        }
        target = chars;
        pos = length;
      }
    }
  }
}
