/*
 * Keeps authentication entries in one static cache shared by every subclass and coordinates
 * threads that look up the same key. The constructors lowercase the host and, for URLs, fill in
 * the default port and reduce the path to a directory; getCacheKey turns these fields into a
 * realm-specific key and a shorter realm-less key. Lookups build keys from a URL or from a host
 * and port and query the cache. On a miss, findEntry and findWithScheme may wait on the pending
 * table until that key is released. register stores an entry and then calls unlock, which is the
 * only caller of releaseLock.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.util.HashMap;

abstract class CacheEntry implements Cloneable {
   static final char proxyType = 'p';
   static final char serverType = 's';
   private static MultiValueCache cache = new MultiValueCache();
   /**
    * Maps a key to the thread that claimed it after a lookup miss; the map is also the monitor
    * used for wait and notifyAll.
    */
   private static HashMap pending = new HashMap();
   String protocol;
   String host;
   int port;
   String realm;
   char authType;
   char type;
   String path;
   /**
    * Read once at class load and compared as a string, character by character, to choose between
    * getDefaultPort/getPath and the getFile-based handling.
    */
   static String javaVersion = System.getProperties().getProperty(decodeString(""));
   /**
    * When false, waitForLock never claims or waits, and unlock does nothing.
    */
   static boolean enabled = (Boolean)AccessController.doPrivileged(new BooleanPropertyAction());

   /**
    * Returns false without waiting when locking is off, when the caller has just claimed the key,
    * or when the caller already owns it. Otherwise it waits until the owner's claim is removed and
    * returns true, telling the caller to look in the cache again; an interrupt only restarts the
    * wait.
    */
   private static boolean waitForLock(String key) {
      if(!enabled) {
         return false;
      } else {
         synchronized(pending) {
            Thread current = Thread.currentThread();
            Thread owner;
            if((owner = (Thread)pending.get(key)) == null) {
               pending.put(key, current);
               return false;
            } else if(owner == current) {
               return false;
            } else {
               while(pending.containsKey(key)) {
                  try {
                     pending.wait();
                  } catch (InterruptedException ignored) {
                     ;
                  }
               }

               return true;
            }
         }
      }
   }

   private static void releaseLock(String key) {
      synchronized(pending) {
         pending.remove(key);
         // notifyAll wakes every waiter, and each one rechecks whether its own key is still
         // present.
         pending.notifyAll();
      }
   }

   static void clearCache() {
      cache.dump();
   }

   CacheEntry(char type, char authType, String host, int port, String realm) {
      this.type = type;
      this.authType = authType;
      this.protocol = "";
      // The host is lowercased so keys ignore host case; protocol stays empty and path stays null
      // because no URL is given.
      this.host = host.toLowerCase();
      this.port = port;
      this.realm = realm;
      this.path = null;
   }

   public Object clone() {
      try {
         // The class implements Cloneable, so this is a shallow copy whose fields share references
         // with the original.
         return super.clone();
      } catch (CloneNotSupportedException e) {
         return null;
      }
   }

   CacheEntry(char type, char authType, URL url, String realm) {
      this.type = type;
      this.authType = authType;
      this.protocol = url.getProtocol().toLowerCase();
      this.host = url.getHost().toLowerCase();
      this.port = url.getPort();
      // A missing port (-1) becomes the scheme's default when the version check passes, so a URL
      // written with or without its default port yields the same port field.
      if(this.port == -1 && javaVersion.compareTo(decodeString("")) >= 0) {
         this.port = url.getDefaultPort();
      }

      this.realm = realm;
      String urlPath;
      if(javaVersion.compareTo(decodeString("")) >= 0) {
         urlPath = url.getPath();
      } else {
         urlPath = stripQuery(url.getFile());
      }

      // An empty path is kept as it is; otherwise directoryOf may trim it to its directory.
      if(urlPath.length() == 0) {
         this.path = urlPath;
      } else {
         this.path = directoryOf(urlPath);
      }

   }

   /**
    * Cuts after the last '/' only when a '.' appears after it: "/docs/a.html" gives "/docs/",
    * while "/docs/sub" and "/a.b/c" stay unchanged.
    */
   static String directoryOf(String path) {
      int slash = path.lastIndexOf('/');
      int dot = path.lastIndexOf('.');
      if(slash != -1) {
         if(slash < dot) {
            path = path.substring(0, slash + 1);
         }
      }

      return path;
   }

   static CacheEntry lookup(URL url) {
      int port = url.getPort();
      if(port == -1 && javaVersion.compareTo(decodeString("")) >= 0) {
         port = url.getDefaultPort();
      }

      // This key holds protocol, host and port but no realm; the request path is handed to the
      // cache separately.
      String key = decodeString("") + url.getProtocol().toLowerCase() + "" + url.getHost().toLowerCase() + "" + port;
      return lookupKey(key, url);
   }

   static CacheEntry findWithScheme(URL url, String realm, char authType) {
      int port = url.getPort();
      if(port == -1 && javaVersion.compareTo(decodeString("")) >= 0) {
         port = url.getDefaultPort();
      }

      String key = decodeString("") + authType + "" + url.getProtocol().toLowerCase() + "" + url.getHost().toLowerCase() + "" + port + "" + realm;
      CacheEntry entry;
      // On a miss, waitForLock either claims the key for this thread, which then gets null, or
      // waits until another thread releases it and allows one more lookup.
      if((entry = lookupKey(key, null)) == null) {
         if(waitForLock(key)) {
            entry = lookupKey(key, null);
         }
      }

      return entry;
   }

   static CacheEntry lookupKey(String key, URL url) {
      // With no URL the path is null; otherwise the query-free path goes to the cache together
      // with the key.
      if(url == null) {
         return cache.get(key, null);
      } else {
         String urlPath;
         if(javaVersion.compareTo(decodeString("")) >= 0) {
            urlPath = url.getPath();
         } else {
            urlPath = stripQuery(url.getFile());
         }

         return cache.get(key, urlPath);
      }
   }

   static CacheEntry lookupByPort(String host, int port) {
      String key = decodeString("") + host.toLowerCase() + "" + port;
      return cache.get(key, null);
   }

   static CacheEntry findEntry(String host, int port, String realm, char authType) {
      String key = decodeString("") + authType + decodeString("") + host.toLowerCase() + "" + port + "" + realm;
      CacheEntry entry;
      if((entry = cache.get(key, null)) == null) {
         if(waitForLock(key)) {
            entry = cache.get(key, null);
         }
      }

      return entry;
   }

   void register() {
      // Stored under the realm-specific key, and also under the realm-less key when stateful;
      // unlock then releases the realm-specific key and wakes any waiting threads.
      cache.put(this.getCacheKey(true), this);
      if(this.isStateful()) {
         cache.put(this.getCacheKey(false), this);
      }

      this.unlock();
   }

   void unlock() {
      if(enabled) {
         synchronized(pending) {
            releaseLock(this.getCacheKey(true));
         }

      }
   }

   void unregister() {
      cache.remove(this.getCacheKey(true), this);
      if(this.isStateful()) {
         cache.remove(this.getCacheKey(false), this);
      }

   }

   abstract boolean isStateful();

   abstract String getHeaderName();

   abstract String getAuthHeader(URL url, String method);

   abstract boolean applyToRequest(AuthRequest request, KeepAliveHeaderParser parser, String header);

   abstract boolean verifyAuthInfo(String authInfo);

   abstract void verifyResponse(String authInfo, String method, URL url) throws IOException;

   String getCacheKey(boolean withRealm) {
      // The realm key lists type, authType, protocol, host, port and realm. The other key drops
      // authType and realm, so it matches by server type, protocol, host and port alone.
      return withRealm?this.type + "" + this.authType + "" + this.protocol + "" + this.host + "" + this.port + "" + this.realm:this.type + "" + this.protocol + "" + this.host + "" + this.port;
   }

   /**
    * Removes everything from the first '#', then from the last '?': "/p/q?x=1#top" becomes
    * "/p/q?x=1" and then "/p/q".
    */
   private static String stripQuery(String file) {
      int hash;
      String result;
      if((hash = file.indexOf('#')) < 0) {
         result = file;
      } else {
         result = file.substring(0, hash);
      }

      int question;
      if((question = result.lastIndexOf('?')) != -1) {
         result = result.substring(0, question);
      }

      return result;
   }

   /**
    * Each character is XORed with one of five keys chosen by its position modulo 5; an empty
    * argument is returned at once.
    */
   private static String decodeString(String encoded) {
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
               key = 98;
               break;
            case 1:
               key = 124;
               break;
            case 2:
               key = 43;
               break;
            case 3:
               key = 84;
               break;
            default:
               key = 48;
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
