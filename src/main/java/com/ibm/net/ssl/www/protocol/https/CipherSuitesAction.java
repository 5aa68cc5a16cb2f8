/*
 * A privileged action that reads one system property, named by the decode result.
 * HttpsConnection.loadCipherSuites splits the value into the list passed to
 * setEnabledCipherSuites, and a null or empty value leaves the socket's suites unchanged.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class CipherSuitesAction implements PrivilegedAction
{
  private final HttpsConnection conn;

  CipherSuitesAction(HttpsConnection conn)
  {
    this.conn = conn;
  }

  public Object run() {
    return System.getProperties().getProperty(decode(""));
  }

  // Decodes an obfuscated string constant
  private static String decode(String s) {
    // Each character is XORed with a key chosen by its index modulo 5, repeating every five
    // characters. The early return keeps the do-while from touching chars[0] of an empty array.
    char[] chars = s.toCharArray();
    int length = chars.length;
    if (length == 0) return s;
    int index = 0;
    do {
      int key;
      switch (index % 5) {
        case 0:
          key = 83;
          break;
        case 1:
          key = 1;
          break;
        case 2:
          key = 105;
          break;
        case 3:
          key = 93;
          break;
        default:
          key = 39;
          break;
      }
      chars[index] ^= key;
      index++;
    } while (index < length);
    return new String(chars);
  }
}
