/*
 * Builds the cache entry for Digest authentication, holding the user's PasswordAuthentication and
 * a DigestState that carries nonce, qop, opaque, cnonce, algorithm, nonce count and session key
 * across requests. applyToRequest copies challenge values from the parsed header into that state,
 * normalizes the scheme prefix and calls buildResponse. buildResponse gets the digest from
 * computeDigest, which uses hashHex for every hash, and lays out the header value. verifyResponse
 * recomputes the digest without the method and compares it with what the server sent, and
 * verifyAuthInfo may adopt a next nonce. getAuthHeader reuses whatever state earlier calls left.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

class DigestAuthInfo extends CacheEntry {
   PasswordAuthentication passwordAuth;
   /**
    * Shared mutable state: applyToRequest, verifyAuthInfo and verifyResponse write the nonce, and
    * computeDigest may store the session key here.
    */
   DigestState digestState;
   /**
    * The first word of the header value; applyToRequest rewrites it with an upper-case first
    * letter and the rest in lower case.
    */
   private String schemePrefix;
   static final char digestTag = 'D';
   private static final char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
   /**
    * Looked up by a hex nonce count's length when it is under 8, so the prefixed count reaches
    * eight digits.
    */
   private static final String[] zeroPadding = new String[]{decodeString4(""), decodeString4(""), decodeString4(""), decodeString4(""), decodeString4(""), decodeString4(""), decodeString4(""), ""};

   public DigestAuthInfo(boolean forProxy, URL url, String realm, String schemePrefix, PasswordAuthentication passwordAuth, DigestState digestState) {
      super(forProxy?proxyType:serverType, digestTag, url, realm);
      this.schemePrefix = schemePrefix;
      this.passwordAuth = passwordAuth;
      this.digestState = digestState;
   }

   public DigestAuthInfo(boolean forProxy, String host, int port, String realm, String schemePrefix, PasswordAuthentication passwordAuth, DigestState digestState) {
      super(forProxy?proxyType:serverType, digestTag, host, port, realm);
      this.schemePrefix = schemePrefix;
      this.passwordAuth = passwordAuth;
      this.digestState = digestState;
   }

   boolean isStateful() {
      return true;
   }

   String getHeaderName() {
      return this.type == serverType?decodeString4(""):decodeString4("");
   }

   String getAuthHeader(URL url, String method) {
      // Uses getFile, which keeps the query, and relies on the nonce and algorithm already set in
      // digestState by earlier calls.
      return this.buildResponse(url.getFile(), method);
   }

   boolean verifyAuthInfo(String authInfo) {
      KeepAliveHeaderParser parser = new KeepAliveHeaderParser(authInfo);
      String flag;
      // Succeeds only when the flag field has the expected value and a non-empty next nonce is
      // present; that nonce then replaces the current one.
      if((flag = parser.findValue(decodeString4(""))) != null && flag.equals(decodeString4(""))) {
         String nextNonce;
         if((nextNonce = parser.findValue(decodeString4(""))) != null && !"".equals(nextNonce)) {
            this.digestState.setNonce(nextNonce);
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   private String stripQuery(String file) {
      int index;
      String result;
      if((index = file.indexOf('#')) < 0) {
         result = file;
      } else {
         result = file.substring(0, index);
      }

      if((index = result.lastIndexOf('?')) != -1) {
         result = result.substring(0, index);
      }

      return result;
   }

   boolean applyToRequest(AuthRequest request, KeepAliveHeaderParser parser, String header) {
      // Any of these challenge fields may be absent, in which case the state receives null.
      this.digestState.setNonce(parser.findValue(decodeString4("")));
      this.digestState.setQop(parser.findValue(decodeString4("")));
      this.digestState.setOpaque(parser.findValue(decodeString4("")));
      String path;
      // The version property decides between getPath and getFile with the query stripped, in the
      // same way as CacheEntry.
      if(System.getProperties().getProperty(decodeString4(""), "").compareTo(decodeString4("")) >= 0) {
         path = request.getURL().getPath();
      } else {
         path = this.stripQuery(request.getURL().getFile());
      }

      // Without a nonce, prefix, credentials or realm, no header is set and false is returned.
      if(DigestState.nonceOf(this.digestState) != null && this.schemePrefix != null && this.passwordAuth != null && this.realm != null) {
         if(this.schemePrefix.length() >= 1) {
            // "DIGEST" and "digest" both become "Digest".
            this.schemePrefix = Character.toUpperCase(this.schemePrefix.charAt(0)) + this.schemePrefix.substring(1).toLowerCase();
         }

         String algorithm = parser.findValue(decodeString4(""));
         // An absent or empty algorithm falls back to a default name, which computeDigest later
         // hands to MessageDigest.
         if(algorithm == null || "".equals(algorithm)) {
            algorithm = decodeString4("");
         }

         this.digestState.setAlgorithm(algorithm);
         // A fresh client nonce is made only when qop is in use.
         if(this.digestState.hasQop()) {
            this.digestState.refreshCnonce();
         }

         String response;
         if((response = this.buildResponse(path, request.getMethod())) != null) {
            request.setAuthorization(this.getHeaderName(), response);
            return true;
         } else {
            // Null means MessageDigest had no implementation for the algorithm.
            return false;
         }
      } else {
         return false;
      }
   }

   private String buildResponse(String uri, String method) {
      char[] password = this.passwordAuth.getPassword();
      boolean qop = this.digestState.hasQop();
      String opaque = this.digestState.getOpaque();
      String cnonce = this.digestState.getCnonce();
      String nonce = this.digestState.getNonce();
      String algorithm = this.digestState.getAlgorithm();
      int nonceCount = this.digestState.getNonceCount();
      String nonceCountHex = null;
      // A count of -1 means no count is sent. Otherwise 26 becomes "1a", length 2, and
      // zeroPadding[2] is prefixed to it.
      if(nonceCount != -1) {
         nonceCountHex = Integer.toHexString(nonceCount).toLowerCase();
         int length;
         if((length = nonceCountHex.length()) < 8) {
            nonceCountHex = zeroPadding[length] + nonceCountHex;
         }
      }

      String digest;
      try {
         digest = this.computeDigest(true, this.passwordAuth.getUserName(), password, this.realm, method, uri, nonce, cnonce, nonceCountHex);
      } catch (NoSuchAlgorithmException e) {
         return null;
      }

      // The fields are appended in a fixed order: user, realm, nonce, uri, response digest and
      // algorithm.
      String value = this.schemePrefix + decodeString4("") + this.passwordAuth.getUserName() + decodeString4("") + this.realm + decodeString4("") + nonce + decodeString4("") + uri + decodeString4("") + digest + decodeString4("") + algorithm;
      if(opaque != null) {
         value = value + decodeString4("") + opaque;
      }

      // The nonce count and cnonce are added only when a cnonce exists; the qop part is added only
      // when qop is set.
      if(cnonce != null) {
         value = value + decodeString4("") + nonceCountHex;
         value = value + decodeString4("") + cnonce;
      }

      if(qop) {
         value = value + decodeString4("");
      }

      return value + "";
   }

   public void verifyResponse(String authInfo, String method, URL url) throws IOException {
      String file = url.getFile();
      char[] password = this.passwordAuth.getPassword();
      String userName = this.passwordAuth.getUserName();
      String cnonce = DigestState.cnonceOf(this.digestState);
      String nonce = this.digestState.getNonce();
      int nonceCount = this.digestState.getNonceCount();
      String nonceCountHex = null;
      if(authInfo == null) {
         // Missing server auth info is treated as a protocol error.
         throw new ProtocolException(decodeString4(""));
      } else {
         if(nonceCount != -1) {
            nonceCountHex = Integer.toHexString(nonceCount).toLowerCase();
            int length;
            if((length = nonceCountHex.length()) < 8) {
               nonceCountHex = zeroPadding[length] + nonceCountHex;
            }
         }

         String expected;
         try {
            // forRequest false leaves the method out of the second hash, and the full file
            // including the query is used as the uri.
            expected = this.computeDigest(false, userName, password, this.realm, method, file, nonce, cnonce, nonceCountHex);
         } catch (NoSuchAlgorithmException e) {
            throw new ProtocolException(decodeString4(""));
         }

         KeepAliveHeaderParser parser;
         String received;
         // A missing or unequal response value throws; only after a match is a non-empty next
         // nonce adopted.
         if((received = (parser = new KeepAliveHeaderParser(authInfo)).findValue(decodeString4(""))) == null) {
            throw new ProtocolException(decodeString4(""));
         } else if(!received.equals(expected)) {
            throw new ProtocolException(decodeString4(""));
         } else {
            String nextNonce;
            if((nextNonce = parser.findValue(decodeString4(""))) != null && !"".equals(nextNonce)) {
               this.digestState.setNonce(nextNonce);
            }

         }
      }
   }

   private String computeDigest(boolean forRequest, String userName, char[] password, String realm, String method, String uri, String nonce, String cnonce, String nonceCount) throws NoSuchAlgorithmException {
      String algorithm = this.digestState.getAlgorithm();
      // For the session variant, a fixed base algorithm name is used with MessageDigest; otherwise
      // the given name is used directly, and an unknown name throws NoSuchAlgorithmException.
      boolean session = algorithm.equalsIgnoreCase(decodeString4(""));
      MessageDigest digest = MessageDigest.getInstance(session?decodeString4(""):algorithm);
      String ha1;
      if(session) {
         // The session HA1 is computed once from the user/realm/password hash combined with nonce
         // and cnonce, then cached in digestState and reused.
         if((ha1 = this.digestState.getSessionKey()) == null) {
            String userHash = this.hashHex(userName + "" + realm + "", password, digest);
            ha1 = this.hashHex(userHash + "" + nonce + "" + cnonce, null, digest);
            this.digestState.setSessionKey(ha1);
         }
      } else {
         ha1 = this.hashHex(userName + "" + realm + "", password, digest);
      }

      String ha2Input;
      // For a request the second hash covers method and uri; for verification it covers only the
      // uri.
      if(forRequest) {
         ha2Input = method + "" + uri;
      } else {
         ha2Input = "" + uri;
      }

      String ha2 = this.hashHex(ha2Input, null, digest);
      // With qop, the final hash also takes the nonce count and cnonce; without qop, it covers
      // only ha1, nonce and ha2.
      if(this.digestState.hasQop()) {
         return this.hashHex(ha1 + "" + nonce + "" + nonceCount + "" + cnonce + decodeString4("") + ha2, null, digest);
      } else {
         return this.hashHex(ha1 + "" + nonce + "" + ha2, null, digest);
      }
   }

   private String hashHex(String text, char[] password, MessageDigest digest) {
      try {
         // Uses the charset named by decodeString4, falling back to the platform default if that
         // name is rejected.
         digest.update(text.getBytes(decodeString4("")));
      } catch (Exception e) {
         digest.update(text.getBytes());
      }

      // Password chars are fed after the text as single bytes (low 8 bits), and the temporary byte
      // array is zeroed afterwards.
      if(password != null) {
         byte[] passwordBytes = new byte[password.length];

         int index;
         for(index = 0; index < password.length; ++index) {
            passwordBytes[index] = (byte)password[index];
         }

         digest.update(passwordBytes);
         index = 0;
         Arrays.fill(passwordBytes, (byte)index);
      }

      // digest() returns the hash and resets the MessageDigest, so the same instance can be reused
      // for the next hash.
      byte[] hash = digest.digest();
      StringBuffer buffer = new StringBuffer(hash.length * 2);

      // Each byte yields two lowercase hex chars, so byte 0xA5 gives "a5" and a 16-byte hash gives
      // 32 chars; the >>> 4 & 15 mask also handles negative bytes.
      for(int index = 0; index < hash.length; ++index) {
         int nibble = hash[index] >>> 4 & 15;
         buffer.append(hexDigits[nibble]);
         nibble = hash[index] & 15;
         buffer.append(hexDigits[nibble]);
      }

      return buffer.toString();
   }

   /**
    * Each character is XORed with one of five keys chosen by its position modulo 5; an empty
    * argument is returned at once.
    */
   private static String decodeString4(String encoded) {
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
               key = 86;
               break;
            case 1:
               key = 90;
               break;
            case 2:
               key = 18;
               break;
            case 3:
               key = 117;
               break;
            default:
               key = 27;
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
