/*
 * Builds the cache entry for Basic authentication, whose only per-entry state is a finished
 * credential string for the authorization header. Two constructors encode a user name and password
 * themselves, and two take credentials that are already encoded. In each pair, one constructor is
 * keyed by host and port and the other by URL, and CacheEntry derives the cache keys from those
 * values. applyToRequest copies the stored string into the request, and the verification hooks do
 * nothing for this scheme.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

class BasicAuthInfo extends CacheEntry {
   /**
    * Full header value: a prefix followed by the encoded user and password bytes, fixed at
    * construction and returned unchanged by getAuthHeader.
    */
   String credentials;
   static final char basicTag = 'B';

   public BasicAuthInfo(boolean forProxy, String host, int port, String realm, PasswordAuthentication auth) {
      super(forProxy?proxyType:serverType, basicTag, host, port, realm);
      String userPart = auth.getUserName() + "";

      byte[] userBytes;
      try {
         // Encodes the user text with the charset named by decodeString3; if that name is
         // rejected, the platform default charset is used instead.
         userBytes = userPart.getBytes(decodeString3(""));
      } catch (Exception e) {
         userBytes = userPart.getBytes();
      }

      char[] password = auth.getPassword();
      byte[] passwordBytes = new byte[password.length];

      int index;
      // Each password char is cast to one byte, keeping its low 8 bits, so 'a' (0x61) becomes
      // 0x61.
      for(index = 0; index < password.length; ++index) {
         passwordBytes[index] = (byte)password[index];
      }

      // User bytes come first and password bytes follow at offset userBytes.length; with 3 user
      // bytes and 4 password bytes the array holds 7 bytes and the password starts at index 3.
      byte[] combined = new byte[userBytes.length + passwordBytes.length];
      System.arraycopy(userBytes, 0, combined, 0, userBytes.length);
      System.arraycopy(passwordBytes, 0, combined, userBytes.length, passwordBytes.length);
      this.credentials = decodeString3("") + (new Base64Encoder()).encodeToString(combined);
      index = 0;
      // Once encoding is done, the password array and both byte copies are overwritten, so these
      // arrays no longer hold the plain password bytes.
      Arrays.fill(password, ' ');
      Arrays.fill(passwordBytes, (byte)index);
      Arrays.fill(combined, (byte)index);
   }

   public BasicAuthInfo(boolean forProxy, String host, int port, String realm, String encodedCredentials) {
      super(forProxy?proxyType:serverType, basicTag, host, port, realm);
      // No encoding happens here; the caller's string is appended to the same prefix the encoding
      // constructors use.
      this.credentials = decodeString3("") + encodedCredentials;
   }

   public BasicAuthInfo(boolean forProxy, URL url, String realm, PasswordAuthentication auth) {
      super(forProxy?proxyType:serverType, basicTag, url, realm);
      String userPart = auth.getUserName() + "";

      byte[] userBytes;
      try {
         userBytes = userPart.getBytes(decodeString3(""));
      } catch (Exception e) {
         userBytes = userPart.getBytes();
      }

      char[] password = auth.getPassword();
      byte[] passwordBytes = new byte[password.length];

      int index;
      for(index = 0; index < password.length; ++index) {
         passwordBytes[index] = (byte)password[index];
      }

      byte[] combined = new byte[userBytes.length + passwordBytes.length];
      System.arraycopy(userBytes, 0, combined, 0, userBytes.length);
      System.arraycopy(passwordBytes, 0, combined, userBytes.length, passwordBytes.length);
      this.credentials = decodeString3("") + (new Base64Encoder()).encodeToString(combined);
      index = 0;
      Arrays.fill(password, ' ');
      Arrays.fill(passwordBytes, (byte)index);
      Arrays.fill(combined, (byte)index);
   }

   public BasicAuthInfo(boolean forProxy, URL url, String realm, String encodedCredentials) {
      super(forProxy?proxyType:serverType, basicTag, url, realm);
      this.credentials = decodeString3("") + encodedCredentials;
   }

   /**
    * Returning true makes register and unregister also use the realm-less key, so the entry can be
    * found by server alone.
    */
   boolean isStateful() {
      return true;
   }

   String getHeaderName() {
      return this.type == serverType?decodeString3(""):decodeString3("");
   }

   boolean applyToRequest(AuthRequest request, KeepAliveHeaderParser parser, String header) {
      // The parser and challenge header are not read; the stored string is sent as is, and the
      // call always reports success.
      request.setAuthorization(this.getHeaderName(), this.getAuthHeader(null, null));
      return true;
   }

   String getAuthHeader(URL url, String method) {
      return this.credentials;
   }

   boolean verifyAuthInfo(String authInfo) {
      return false;
   }

   void verifyResponse(String authInfo, String method, URL url) {
   }

   /**
    * Normalizes both inputs as URIs and keeps their paths, falling back to the raw strings on a
    * parse error. It then walks second one '/' at a time and returns the longest prefix ending in
    * '/' that first also starts with. For first "/a/b/c" and second "/a/b/d", "/a/" and "/a/b/"
    * match, no further '/' follows, and "/a/b/" is returned; an empty second returns first.
    */
   static String commonDirectory(String first, String second) {
      try {
         first = (new URI(first)).normalize().getPath();
         second = (new URI(second)).normalize().getPath();
      } catch (URISyntaxException e) {
         ;
      }

      int next;
      for(int start = 0; start < second.length(); start = next) {
         if((next = second.indexOf('/', start + 1)) == -1 || !second.regionMatches(0, first, 0, next + 1)) {
            return second.substring(0, start + 1);
         }
      }

      return first;
   }

   /**
    * Each character is XORed with one of five keys chosen by its position modulo 5; an empty
    * argument is returned at once.
    */
   private static String decodeString3(String encoded) {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      if (length == 0) return encoded;
      int index = 0;
      int state;
      if(length <= 1) {
         state = 0;
      } else {
         state = 1;
      }

      while(true) {
         if(state != 0) {
            if(index >= length) {
               return new String(chars);
            }

            state = 0;
            continue;
         }

         char[] target = chars;
         int position = index;

         while(true) {
            char current = target[position];
            int key;
            switch(index % 5) {
            case 0:
               key = 75;
               break;
            case 1:
               key = 120;
               break;
            case 2:
               key = 90;
               break;
            case 3:
               key = 8;
               break;
            default:
               key = 84;
            }

            target[position] = (char)(current ^ key);
            ++index;
            if(length != 0) {
               state = 1;
               break;
            }

            target = chars;
            position = length;
         }
      }
   }
}
