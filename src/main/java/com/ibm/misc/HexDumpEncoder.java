package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes bytes as a hex dump: an offset, sixteen bytes in hex, and the printable ones.
 */
public class HexDumpEncoder {

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        byte[] line = new byte[16];
        int offset = 0;
        int n;
        // readNBytes fills all 16 bytes except at the end of the input. For 20 bytes this writes a
        // 0000 line of 16 and a 0010 line of 4.
        while ((n = in.readNBytes(line, 0, 16)) > 0) {
            StringBuilder text = new StringBuilder(String.format("%04X: ", offset));
            // Each missing byte is padded with three spaces, so the text column lines up on a
            // short last line.
            for (int i = 0; i < 16; i++) text.append(i < n ? String.format("%02X ", line[i] & 0xFF) : "   ");
            // Bytes are signed, so bytes from 0x80 up are negative and print as '.', like control
            // bytes.
            for (int i = 0; i < n; i++) text.append((line[i] >= 32) && (line[i] < 127) ? (char) line[i] : '.');
            out.write(text.append('\n').toString().getBytes("US-ASCII"));
            offset += n;
        }
    }
}
