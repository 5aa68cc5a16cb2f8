/*
 * Reads a single system property named by decodeString, as a PrivilegedAction for
 * AccessController.doPrivileged.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Privileged action that reads a system property, with null as default.
 */
class SystemPropertyAction implements PrivilegedAction {

	public Object run() {
		// Goes through the Properties object with an explicit null default, so an unset property
		// yields null.
		return System.getProperties().getProperty(decodeString(""), null);
	}

  /** Reverses the XOR scrambling of a string constant. */
  private static String decodeString(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int length = chars.length;
    if (length == 0) return encoded;
    int index = 0;
    int check;
    // A one-character input starts with check at 0 so its single character is XORed at once;
    // longer inputs first pass the index check, and each pass then XORs one character until index
    // reaches length.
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
        switch (index % 5) {
          case 0:
            key = 12;
            break;
          case 1:
            key = 11;
            break;
          case 2:
            key = 3;
            break;
          case 3:
            key = 75;
            break;
          default:
            key = 1;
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
