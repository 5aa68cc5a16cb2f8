package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A ByteStreamCodec writes binary data to a stream in an encoded form,
 * chunk by chunk, as defined by its subclasses.
 *
 * <P>
 * Part of the HTTP handler for the URL class package.
 */
public abstract class ByteStreamCodec {

  protected PrintStream printer;
 
  protected abstract int getChunkSize();
 
  protected abstract int getBufferSize();
 
  protected void initPrinter(OutputStream os) throws IOException {
    printer = new PrintStream(os);
  }

  protected void finish(OutputStream os) throws IOException {
  }

  protected void writeChunkHeader(OutputStream os, int chunkSize)
       throws IOException {
  }

  protected void writeLineBreak(OutputStream os) throws IOException {
    printer.println();
  }

  protected abstract void writeChunk(OutputStream os, byte[] buf, int start, int len) throws IOException;

  /**
   * A default method for stream reading. Reads single bytes until the
   * buffer is full or the stream ends and returns the number of bytes read.
   * Sub-classes may override it.
   */
  protected int readChunk(InputStream is, byte[] buf) throws IOException {
	    int i;
	    for (i = 0;  i<buf.length; i++) {
	      int b = is.read();
	      if (b == -1) break;
	      buf[i] = (byte)b;
	    }
	    return i;
  }

  /**
   * Encodes input stream to the output stream.
   */
  public void encode(InputStream raw, OutputStream out) throws IOException {
	  
	byte[] buf = new byte[getBufferSize()];
    int chunkSize;
    initPrinter(out);
    while ((chunkSize = readChunk(raw, buf)) != 0) {
      writeChunkHeader(out, chunkSize);
      for (int i = 0; i < chunkSize; i = i+getChunkSize())
        if (i+getChunkSize() <= chunkSize)
          writeChunk(out, buf, i, getChunkSize());
        else
          writeChunk(out, buf, i, chunkSize-i);
      if (chunkSize < getBufferSize()) break;
      writeLineBreak(out);
    }
    finish(out);
  }

 /**
  * Encode a byte array and output the resulting bytes to an output stream.
  */
 public void encodeBytes(byte[] data, OutputStream out) throws IOException {
   encode(new ByteArrayInputStream(data), out);
 }

 /**
  * A 'convenience' method to encode a byte array and return the resulting
  * characters as a string.
  */
 public String encodeToString(byte[] data) {
   ByteArrayOutputStream out = new ByteArrayOutputStream();
   ByteArrayInputStream in = new ByteArrayInputStream(data);
   try {
     encode(in, out);
     return out.toString(decodeString(""));
   } catch(Exception e) {
     throw new Error(decodeString(""));
   }
 }
  /**
   * Encodes input stream to the output stream, like encode() above, but 
   * using <B>do..while</B> instead of <B>while</B>, so a line break is
   * also written after the last chunk.
   */
  public void encodeDoWhile(InputStream raw, OutputStream out) throws IOException {
    byte[] buf = new byte[getBufferSize()];
    int chunkSize;
    initPrinter(out);
    do {
      chunkSize = readChunk(raw, buf);
      if (chunkSize == 0) break;
      writeChunkHeader(out, chunkSize);
      for (int i = 0; i < chunkSize; i = i+getChunkSize())
        if (i+getChunkSize() <= chunkSize)
          writeChunk(out, buf, i, getChunkSize());
        else
          writeChunk(out, buf, i, chunkSize-i);
      writeLineBreak(out);
    } while (chunkSize >= getBufferSize());
    finish(out);
  }

 /**
  * Encode a byte array and output the resulting bytes to an output stream.
  */
 public void encodeBytesDoWhile(byte[] data, OutputStream out) throws IOException {
   encodeDoWhile(new ByteArrayInputStream(data), out);
 }

 /**
  * A 'convenience' method to encode a byte array and return the resulting
  * characters as a string.
  */
 public String encodeToStringDoWhile(byte[] data) {
   ByteArrayOutputStream out = new ByteArrayOutputStream();
   ByteArrayInputStream in = new ByteArrayInputStream(data);
   try { encodeDoWhile(in, out); } catch(Exception e) {
     throw new Error(decodeString(""));
   }
   return out.toString();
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
            key = 17;
            break;
          case 1:
            key = 74;
            break;
          case 2:
            key = 103;
            break;
          case 3:
            key = 63;
            break;
          default:
            key = 126;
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
