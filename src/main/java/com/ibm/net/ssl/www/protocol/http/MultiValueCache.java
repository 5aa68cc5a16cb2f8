package com.ibm.net.ssl.www.protocol.http;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * This is a cache like object that can hold more than one value for a given key
 *
 */

class MultiValueCache
{
   Hashtable entries = new Hashtable();

   void dump(){
      Enumeration e = entries.keys();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        LinkedList l = (LinkedList)entries.get(key);
        System.out.print(decryptString("") +key+ " ");
        ListIterator i = l.listIterator();
        while (i.hasNext()) {
           CacheEntry rc = (CacheEntry) i.next();
           System.out.print(rc.path+" ");
        }
        System.out.println(" ");
      }
   }
	synchronized void put(String key, CacheEntry rc)
	{
		LinkedList l = (LinkedList)entries.get(key);
		String partial = rc.path;
		if (l == null) {
			 l = new LinkedList();
			 entries.put(key, l);
		}
		// Drop entries without a resource and entries that start with
		// the new entry's resource before adding the new entry.
		ListIterator i = l.listIterator();
		while (i.hasNext()) {
			CacheEntry rc_cache = (CacheEntry)i.next();
			String cache_uri = rc_cache.path;
			if (cache_uri == null || cache_uri.startsWith(partial)) {
				i.remove();
			}
		}
		i.add(rc);
	}
 	synchronized CacheEntry get(String key, String resource)
 	{
 		LinkedList l = (LinkedList)entries.get(key);
 		if (l == null || l.size() == 0) return null;
 		if (resource == null)
 		{
 			return (CacheEntry)l.get(0);
 		}
 		ListIterator i = l.listIterator();
 		while (i.hasNext()) {
 			CacheEntry rc = (CacheEntry) i.next();
			if (resource.startsWith(rc.path)) return rc;
		}
 		return null;
 	}
	synchronized void remove(String key, CacheEntry rc)
	{
		LinkedList l = (LinkedList)entries.get(key);
		if (l == null) return;
		if (rc == null)
		{
			// This removes ALL resources for this context
			l.clear();			
			return;
		}
		ListIterator i = l.listIterator();
		while (i.hasNext()) {
			CacheEntry rc_cache = (CacheEntry) i.next();
			if (rc.equals(rc_cache)) i.remove();
		}
	}

    // Each character is XORed with a key that repeats every five characters
    private static String decryptString(String enc)
    {
        char[] chars = enc.toCharArray();
        if (chars.length == 0) return enc;
        int i = 0;
        do
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        while (i < chars.length);
        return new String(chars);
    }
}
