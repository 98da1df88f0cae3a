package com.beldetia.io.decoders;

import java.util.Arrays;

/**
 * Carries a controller command of up to three bytes in bits 8..31 of a recenter id (bits 0..7
 * stay free for the controller id): byte 0 in bits 8..15, byte 1 in 16..23, byte 2 in 24..31.
 */
public class XCobraDecoder {

    /** Packs buf[offset..offset+count) into bits 8..31; bytes after the third are ignored. */
    public static int encodeControllerCmd(byte[] buf, int offset, int count) {
        int cmd = 0;
        for (int i = 0; i < count && i < 3; i++)
            cmd |= (buf[offset + i] & 0xFF) << (8 * (i + 1));
        return cmd;
    }

    /** Writes the command in bits 8..31 of cmd to the start of buf and zeroes the rest. */
    public static void decodeControllerCmd(byte[] buf, int cmd) {
        // Clearing first leaves no old bytes after the third; a buf shorter than 3 gets only its
        // first bytes.
        Arrays.fill(buf, (byte) 0);
        for (int i = 0; i < 3 && i < buf.length; i++)
            buf[i] = (byte) (cmd >>> (8 * (i + 1)));
    }
}
