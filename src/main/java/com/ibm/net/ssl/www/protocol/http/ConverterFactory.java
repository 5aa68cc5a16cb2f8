/*
 * Finds and creates character converter classes by encoding name. getConverter maps a name through
 * fixed names or HttpEncodingAliases, prepends a package prefix read from a system property plus a
 * per-direction prefix, loads the class and instantiates it through ConverterInstanceAction.
 * newDefaultConverter does the same for the default encoding named by another property, keeping
 * the class in a SoftReference per direction. Class lookups run under one static lock, which the
 * static initializer must set up before any lookup.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.security.AccessController;

/**
 * Looks up and creates converters by encoding name.
 *
 */
public class ConverterFactory {

	/**
	 * Set once in the static initializer to a loaded Class object; every synchronized block here
	 * uses it, so lookups and both caches are guarded together.
	 */
	private static Object lock;
	private static String cachedPackage = null;
	private static String cachedConverterName = null;
	static Class cachedLockClass;
		
	static {
		if(cachedLockClass ==  null)
			cachedLockClass = loadClass(decodeString(""));
		
		ConverterFactory.lock = cachedLockClass; 
	}

	private ConverterFactory() {
	}

	private static String getPackagePrefix() {
		String packagePrefix = cachedPackage;
		if (packagePrefix != null)
		  return packagePrefix;
		
		packagePrefix = (String) AccessController.doPrivileged(
		  new ConverterPackageProperty());

		// Only a prefix read from the property is cached; the fallback is returned uncached, so
		// the property is read again on the next call.
		if (packagePrefix == null) 
          packagePrefix = decodeString("");
      	else             
      	  cachedPackage = packagePrefix;
	  
		return packagePrefix;
	}
	
	public static String getConverterName() {
    	return (String) AccessController.doPrivileged(
    	  new ConverterNameProperty());
	}
	                                                                                                                                               
	public static final int BYTE_TO_CHAR = 0;
	public static final int CHAR_TO_BYTE = 1;
	
	/**
	 * Indexed by BYTE_TO_CHAR (0) or CHAR_TO_BYTE (1), as is converterCache, so type must be one
	 * of those two values.
	 */
	private static final String[] CONVERTER_PREFIXES = 
	{
	  decodeString(""),
	  decodeString("")
	};
	
	private static SoftReference[] converterCache = new SoftReference[2];

	private static Class getConverterClass(int type, String enc) 
		throws UnsupportedEncodingException{
	        
		//use this name to create class for converter
		String className = null;

		// A name matching the first constant gets no mapping and is loaded as given, as is any
		// name for which HttpEncodingAliases.findAlias returns null.
		if (!enc.equals(decodeString(""))) {
			if(enc.equals(decodeString("")))
				className = decodeString("");
			else if(enc.equals(decodeString("")))
				className = decodeString("");
			else if(enc.equals(decodeString("")))
				className = decodeString("");
			else className = HttpEncodingAliases.findAlias(enc);
		}
	       
		// names without a mapping are used as given
		if(className == null)
			className = enc;
		
		try {			        
	        return Class.forName(getPackagePrefix() + "" + CONVERTER_PREFIXES[type] + className);
		}
		catch(ClassNotFoundException e) {
			// The exception carries the mapped class name, not the encoding name the caller
			// passed.
			throw new UnsupportedEncodingException(className);
		}	
	}

	private static Object newInstance(String enc, Class cc) 
	throws UnsupportedEncodingException 
	{	
	        Object x = AccessController.doPrivileged(
	        		new ConverterInstanceAction(cc));
	        // A null result from the privileged action is reported as an unsupported encoding.
	        if (x != null)
	        	return x;
	        else
	         throw new UnsupportedEncodingException(enc);
	}

	static Object getConverter(int type, String enc) 
	throws UnsupportedEncodingException {

	    Class cc = null;
	        
		// Only the class lookup holds the lock; instantiation runs outside it.
		synchronized(lock){
		    cc = getConverterClass(type, enc);
		}
		return newInstance(enc,cc);
	}

	private static Class getDefaultConverterClass(int type) 
	{
	        SoftReference ref = converterCache[type];
	        Class cc = null;
	        String encoding = null;
	        boolean cache = false;
	        
		    if(ref != null) { 
				cc = (Class)ref.get();
				// A cleared reference is dropped so the class is looked up again below.
				if(cc != null) 
					return cc;
				
				//reference cleared
				converterCache[type] = null;
		    }
	
			encoding = cachedConverterName;

			if (encoding != null) { 
	        	cache = true;
	    	}
		    else 
		    {
	        	//Get the default encoding name
				encoding = getConverterName();
				if (encoding != null) { 
	        		cachedConverterName = encoding;
	        		cache = true;
	    		} else {
	        		// fallback
					encoding = decodeString("");
	    		}
			}

			try{ 
	        	cc = getConverterClass(type, encoding);
        		// The class is cached only when the name came from the property; a class found for
        		// the fallback name is looked up afresh on each call.
        		if(cache) {
    				converterCache[type] = new SoftReference(cc);
	        	}
			}
		catch(UnsupportedEncodingException x) 
	    {
		   	try
	    	{ 
	        	// Second try with a fixed encoding; its class is never cached, and if it also
	        	// fails the factory gives up with InternalError.
	        	cc = getConverterClass(type, decodeString(""));
    	    }
	    
		catch(UnsupportedEncodingException xx)
		{
    	    throw new InternalError(decodeString("")+CONVERTER_PREFIXES[type]
                          	+decodeString(""));
		}
		}
	      return cc;
	}

	static Object newDefaultConverter(int type) {

	    Class cc = null;
		synchronized(lock){
			cc = getDefaultConverterClass(type);		
		}
		try{
		 return  newInstance("",cc);
			}
		catch(UnsupportedEncodingException x) {
			throw new InternalError(decodeString("") + cc.getName());
		}
	}

	static Class loadClass(String name) {
		try {
          return Class.forName(name);
    	} catch (ClassNotFoundException e) {
			// A missing class becomes NoClassDefFoundError, so a failure in the static initializer
			// stops ConverterFactory from initializing.
			throw new NoClassDefFoundError(e.getMessage());
	    }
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
        // Keys repeat every five characters: index 0 and index 5 both use the case 0 constant.
        switch (index % 5) {
          case 0:
            key = 110;
            break;
          case 1:
            key = 97;
            break;
          case 2:
            key = 13;
            break;
          case 3:
            key = 39;
            break;
          default:
            key = 64;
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
