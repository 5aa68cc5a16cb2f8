/*
 * A public privileged action that returns one system property, named by decode.
 * HttpsConnection.loadNonProxyHosts splits it into lowercased host names and addresses, and
 * isNonProxyHost uses them to bypass the proxy.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

import com.ibm.net.ssl.www.protocol.http.KeepAliveHttpClient;

public class NonProxyHostsAction implements PrivilegedAction
{
  private final KeepAliveHttpClient client;

  public NonProxyHostsAction(KeepAliveHttpClient client)
  {
    this.client = client;
  }

  public Object run() {
    return System.getProperties().getProperty(decode(""));
  }

  // Decodes an obfuscated string constant
  private static String decode(String s) {
    // XORs each character with a key picked by index modulo 5, repeating every five characters.
    // The length check guards the do-while against an empty array.
    char[] chars = s.toCharArray();
    int length = chars.length;
    if (length == 0) return s;
    int index = 0;
    do {
      int key;
      switch (index % 5) {
        case 0:
          key = 33;
          break;
        case 1:
          key = 37;
          break;
        case 2:
          key = 56;
          break;
        case 3:
          key = 17;
          break;
        default:
          key = 124;
          break;
      }
      chars[index] ^= key;
      index++;
    } while (index < length);
    return new String(chars);
  }

}
