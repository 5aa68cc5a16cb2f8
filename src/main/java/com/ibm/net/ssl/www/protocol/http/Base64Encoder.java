package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes bytes in Base64: each group of three bytes becomes four
 * characters, a last group of one or two bytes is padded with '='.
 *
 * <P>
 * ByteStreamCodec breaks the line after each full buffer; the buffer is
 * large so that encoded credentials stay on one header line.
 */
public class Base64Encoder extends ByteStreamCodec {

  private static final char[] alphabet =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

  protected int getChunkSize() {
    return 3;
  }

  protected int getBufferSize() {
    // A multiple of 3, so a full buffer holds only whole groups and padding can appear only at the
    // very end.
    return 3 * 1024;
  }

  protected void writeChunk(OutputStream os, byte[] buf, int start, int len) throws IOException {
    int b0 = buf[start] & 0xff;
    // Missing bytes of a short last group count as zero, so the low bits they would fill come out
    // as zero.
    int b1 = len > 1 ? buf[start + 1] & 0xff : 0;
    int b2 = len > 2 ? buf[start + 2] & 0xff : 0;
    os.write(alphabet[b0 >> 2]);
    os.write(alphabet[((b0 & 3) << 4) | (b1 >> 4)]);
    // Example: the single byte 77 ('M') gives "TQ==": two characters carry its eight bits, then
    // two pads follow.
    os.write(len > 1 ? alphabet[((b1 & 15) << 2) | (b2 >> 6)] : '=');
    os.write(len > 2 ? alphabet[b2 & 63] : '=');
  }
}
