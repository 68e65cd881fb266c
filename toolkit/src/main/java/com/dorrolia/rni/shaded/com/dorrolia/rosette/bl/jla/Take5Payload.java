/*
 * Builds a byte array from four-byte integers and UTF-16 text, both in the byte order set at
 * construction; toByteArray returns everything appended so far.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Wrapper for ByteArrayOutputStream that writes integers and UTF-16 strings in the given byte order.
 */
public class Take5Payload {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteOrder order;

    Take5Payload(ByteOrder order) {
        this.order = order;
    }

    public void write(char c) {
        // A char is written as a one-character string, so it takes two bytes rather than four.
        write("" + c);
    }

    public void write(int i) {
        ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES).order(order);
        buffer.putInt(i);
        try {
            out.write(buffer.array());
        } catch (IOException e) {
            throw new RuntimeException(e); // just in case an out can throw an IOE
        }
    }

    public void write(String s) {
        // Any order other than BIG_ENDIAN selects little-endian; these charsets write no
        // byte-order mark, so n chars add 2n bytes.
        Charset charset = StandardCharsets.UTF_16LE;
        if (this.order == ByteOrder.BIG_ENDIAN) {
            charset = StandardCharsets.UTF_16BE;
        }
        try {
            out.write(s.getBytes(charset));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
