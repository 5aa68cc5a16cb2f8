package com.ibm.net.ssl.www.protocol.http;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;

/**
 * Abstract base class for character to byte sequence converters.
 *
 */

public abstract class CharToByteConverter {

    /** Must be set for the replacing methods to be used */
    protected boolean strict = true;

    /** Bytes written in place of characters that cannot be encoded */
    protected byte[] replacement = { '?' }; 

    protected int pendingCount;

    protected int charPos;

    protected int bytePos;

	public CharToByteConverter() {
		super();
	}

    /** 
     * Returns the default CharToByteConverter.
     */
    public static CharToByteConverter getDefault() {
	return (CharToByteConverter)ConverterFactory.newDefaultConverter(ConverterFactory.CHAR_TO_BYTE);
    }

    /** 
     * Returns a character to byte converter for the specified character encoding.
     */
    public static CharToByteConverter getConverter(String enc)
	throws UnsupportedEncodingException
    {
	    return (CharToByteConverter)ConverterFactory.getConverter(ConverterFactory.CHAR_TO_BYTE, enc);
    }

    /**
     * Returns the name of the character encoding used by this converter.
     */
    public abstract String getCharsetName();

    /**
     * Converts chars in the input array to bytes in the output array.
     * This method must be implemented by subclasses.
     *
     * @param  src           Input character array
     * @param  srcStart      Start offset within the input array
     * @param  srcEnd        End offset within the input array
     * @param  dst           Output byte array
     * @param  dstStart      Start offset within the output array
     * @param  dstEnd        End offset within the output array
     *
     * @return  The number of bytes encoded into <tt>dst</tt>
     *
     * @exception OutputBufferFullException   If the output array is full
     * @exception MalformedInputException     If an invalid sequence
     *                                        was detected in the input array
     * @exception UnmappableCharacterException  If a character cannot be
     *                                        represented in the output
     *                                        encoding
     */
    public abstract int encodeChars(char[] src, int srcStart, int srcEnd, byte[] dst, int dstStart, int dstEnd)
	throws UnmappableCharacterException, MalformedInputException, OutputBufferFullException;

    /**
     * Converts chars in the input array to bytes in the output array.
     * Only characters that have no byte encoding are replaced by sequences 
     * defined by the <tt>replacement</tt> array. Input array must not contain any
     * malformed character sequences.
     *
     * @param  src           Input character array
     * @param  srcStart      Start offset within the input array
     * @param  srcEnd        End offset within the input array
     * @param  dst           Output byte array
     * @param  dstStart      Start offset within the output array
     * @param  dstEnd        End offset within the output array
     *
     * @return  The number of bytes encoded into <tt>dst</tt>
     *
     * @exception  OutputBufferFullException  If the output array has no space for
     *                                        additional bytes
     */
    public int encodeCharsReplacing(char[] src, int srcStart, int srcEnd, byte[] dst, int dstStart, int dstEnd)
	throws OutputBufferFullException
    {
    	if (!strict) throw new IllegalStateException(decodeString(""));

    	int dp = dstStart;
    	int sp = srcStart;
    
	    while (sp < srcEnd)
	    {
    		try
    		{
	    	    encodeChars(src, sp, srcEnd, dst, dp, dstEnd);
	    	    return getByteOffset() - dstStart;
    		}
    		
    		catch (UnmappableCharacterException xc)
    		{
                // Append replacement bytes to dst
        		int n = replacement.length;
        		dp = getByteOffset();
        		if (dp + n > dstEnd) throw new OutputBufferFullException();
        		for (int i = 0; i < n; i++) dst[dp++] = replacement[i];
        		sp = getCharOffset() + pendingCount; // skip unmappable char
        		pendingCount = 0;
	    	    if (sp >= srcEnd) {
	    	    	bytePos = dp;
	    	    	return dp - dstStart;
	    	    }
    		}
    		catch (MalformedInputException xm)
    		{
                // Malformed input is not expected here
    			throw new Error(decodeString("") + xm);
    		}
	    }
	    
	    return getByteOffset() - dstStart;
    }

    /**
     * Convenience method that completely converts the given character
     * array into a newly-allocated byte array.
     *
     * @param  ca            Character array.  Will <em>not</em> be modified.
     *
     * @return  A newly-allocated byte array containing the bytes produced by
     *          the conversion.
     *
     * @exception  UnmappableCharacterException  If a character cannot
     *                                           be represented in the output
     *                                           encoding
     */
    public byte[] encodeAll(char[] ca)
	throws UnmappableCharacterException
    {
    	reset();
    	boolean saved = strict;
    	strict = true; // temporary!
	    byte[] ba = new byte[getMaxBytesPerChar() * ca.length];
	    try {
	    	int n = encodeChars(ca, 0, ca.length, ba, 0, ba.length);
	    	n += flushBytes(ba, getByteOffset(), ba.length);
	        byte[] output = new byte[n];
	        System.arraycopy(ba, 0, output, 0, n);
	    	return output;
	    }
	    catch (OutputBufferFullException xbuf) {
	    	throw new InternalError(decodeString(""));
	    }
	    catch (MalformedInputException xmal) {
	    	throw new InternalError();
	    }
	    finally {
	    	strict = saved;
	    }
    }

    /**
     * Flushes this converter by writing any sequences that were pending to 
     * the output buffer.
     *
     * @param  dst           Output byte array
     * @param  dstStart      Start offset within the output array
     * @param  dstEnd        End offset within the output array
     *
     * @return  The number of bytes formatted into <tt>dst</tt>
     *
     * @exception  UnmappableCharacterException
     *               If the last character sequence in the input array cannot 
     *               be represented in the output encoding
     * @exception  OutputBufferFullException  
     *               If the output array is full
     */
    public abstract int flushBytes(byte[] dst, int dstStart, int dstEnd)
	throws UnmappableCharacterException, OutputBufferFullException;

    /**
     * Flushes this converter by writing any sequences that were pending to 
     * the output buffer.
     * If a sequence cannot be represented in the output encoding,
     * simply append the replacement byte sequence (per <tt>replacement</tt>).
     *
     * @param  dst           Output byte array
     * @param  dstStart      Start offset within the output array
     * @param  dstEnd        End offset within the output array
     *
     * @return  The number of bytes formatted into <tt>dst</tt>
     *
     * @exception  OutputBufferFullException  If replacement sequence must be
     *             used and there is not enough space in the output buffer.
     */
    public int flushBytesReplacing(byte[] dst, int dstStart, int dstEnd)
	throws OutputBufferFullException
    {
    	if (!strict) throw new IllegalStateException(decodeString(""));
   	
    	try {
    		return flushBytes(dst, dstStart, dstEnd);
    	}
    	catch (UnmappableCharacterException xc) {
             // Append replacement bytes to dst 
    		int n = replacement.length;
    		int dp = dstStart;
    		if (dstStart + n > dstEnd) throw new OutputBufferFullException();
    		for (int i = 0; i < n; i++) dst[dp++] = replacement[i];
    		charPos = 0;
    		bytePos = 0;
    		pendingCount = 0;
    		return n;
    	}
    }

    /**
     * Resets this encoder, clearing all charset-specific state.
     */
    public abstract void reset();

    /**
     * Tells whether the specified character can be converted to bytes
     * in the output encoding.
     *
     * @param  c  The character
     *
     * @return  <tt>true</tt> if, and only if, the character can be
     *          converted to bytes in the output encoding
     */
    public boolean canEncode(char c) 
    {
	    try {
	    	char[] ca = new char[1];
	    	byte[] ba = new byte[3];
	        ca[0] = c;
	    	encodeChars(ca, 0, 1, ba, 0, 3);
	        return true;
	    } catch (CharConversionException e) {
	    	return false;
	    }
    }

    /**
     * Returns the maximum number of bytes that will be produced for 
     * each character of input.
     *
     * @return The maximum number of bytes that will be produced for each
     *         character of input
     */
    public abstract int getMaxBytesPerChar();

    /** 
     * Returns the number of pending chars.
     */
    public int getPendingCount() {
        return pendingCount; 
    }

    /**
     * Returns the offset within the input array corresponding to the
     * byte offset returned by getByteOffset().
     *
     * @return  The input-array offset
     */
    public int getCharOffset() {
        return charPos;
    }

    /**
     * Returns the offset within the output array corresponding to the
     * character offset returned by getCharOffset().
     *
     * @return  The output-array offset
     */
    public int getByteOffset() {
        return bytePos;
    }

    /**
     * Sets the flag that the replacing methods require to be set.
     * The default value is true.
     *
     * @param flag  the new value
     */
    public void setStrict(boolean flag) { 
        strict = flag;
    }

    /**
     * Sets the replacement byte sequence for unmappable characters.
     * <tt>newReplacement.length</tt> must be <tt>&lt;=</tt> the value 
     * returned by <tt>getMaxBytesPerChar()</tt>.
     *
     * @param newReplacement A replacement byte sequence
     *
     * @exception  IllegalArgumentException
     */
    public void setReplacement(byte[] newReplacement) 
    throws IllegalArgumentException
    {
	    if (newReplacement.length > getMaxBytesPerChar()) throw new IllegalArgumentException();
	    replacement = new byte[newReplacement.length];
	    System.arraycopy(newReplacement, 0, replacement, 0, newReplacement.length);
    }

    /**
     * Return a String that contains some useful debugging info for this converter.
     */
    public String toString() {
        return decodeString("") + getCharsetName();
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
        switch (index % 5) {
          case 0:
            key = 96;
            break;
          case 1:
            key = 29;
            break;
          case 2:
            key = 65;
            break;
          case 3:
            key = 97;
            break;
          default:
            key = 68;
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
