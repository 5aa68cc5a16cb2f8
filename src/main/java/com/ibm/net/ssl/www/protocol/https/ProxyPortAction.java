/*
 * A privileged action that reports a proxy port through the caller's one-element array rather than
 * its return value. HttpsConnection.loadProxyPort replaces a negative result with the base default
 * port, and treats zero as unset.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

import com.ibm.net.ssl.www.protocol.http.KeepAliveHttpClient;

public class ProxyPortAction implements PrivilegedAction
{
  private final int[] portResult;
  private final KeepAliveHttpClient client;

  public ProxyPortAction(KeepAliveHttpClient client, int[] portResult)
  {
    this.client = client;
    this.portResult = portResult;
  }

  public Object run() {
    // Writes the slot only when the first decoded property exists, using Integer.getInteger on the
    // second name. That yields 80 if the property is missing or not an integer; otherwise the slot
    // keeps the caller's value.
    if (System.getProperties().getProperty(decode("")) != null) portResult[0] = Integer.getInteger(decode(""), 80);
    return null;
  }

  // Decodes an obfuscated string constant
  private static String decode(String s) {
    // XORs each character with a key picked by index modulo 5. The early return guards the
    // do-while against empty input.
    char[] chars = s.toCharArray();
    int length = chars.length;
    if (length == 0) return s;
    int index = 0;
    do {
      int key;
      switch (index % 5) {
        case 0:
          key = 96;
          break;
        case 1:
          key = 112;
          break;
        case 2:
          key = 64;
          break;
        case 3:
          key = 1;
          break;
        default:
          key = 95;
          break;
      }
      chars[index] ^= key;
      index++;
    } while (index < length);
    return new String(chars);
  }
}
