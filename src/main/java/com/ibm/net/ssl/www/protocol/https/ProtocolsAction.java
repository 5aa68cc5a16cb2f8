/*
 * A privileged action that reads one system property named by decode.
 * HttpsConnection.loadProtocols turns its value into the array given to setEnabledProtocols, and
 * null or empty leaves the defaults.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class ProtocolsAction implements PrivilegedAction
{
  private final HttpsConnection conn;

  ProtocolsAction(HttpsConnection conn)
  {
    this.conn = conn;
  }

  public Object run() {
    return System.getProperties().getProperty(decode(""));
  }

  // Decodes an obfuscated string constant
  private static String decode(String s) {
    // XORs each character with a key picked by index modulo 5. The early return keeps the do-while
    // off an empty array.
    char[] chars = s.toCharArray();
    int length = chars.length;
    if (length == 0) return s;
    int index = 0;
    do {
      int key;
      switch (index % 5) {
        case 0:
          key = 82;
          break;
        case 1:
          key = 18;
          break;
        case 2:
          key = 108;
          break;
        case 3:
          key = 91;
          break;
        default:
          key = 55;
          break;
      }
      chars[index] ^= key;
      index++;
    } while (index < length);
    return new String(chars);
  }
}
