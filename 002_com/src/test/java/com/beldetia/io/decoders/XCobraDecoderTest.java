/*
 * Round-trips a command through an id: bytes 1 to 4 of sent are asked for, and only 0xA5, 0 and
 * 0xFF come back, so 0x77 is dropped. The frame is filled with 1 beforehand to show that decoding
 * clears the other 17 bytes.
 */
package com.beldetia.io.decoders;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class XCobraDecoderTest {
  @Test
  public void commandRoundTripsThroughARecenterIdIntoA20ByteFrame() {
    byte[] sent = {9, (byte) 0xA5, 0, (byte) 0xFF, 0x77};
    int id = XCobraDecoder.encodeControllerCmd(sent, 1, 4) | 2; // at most three bytes; the low byte is the controller
    assertEquals(2, id & 0xFF);
    byte[] frame = new byte[20];
    Arrays.fill(frame, (byte) 1);
    XCobraDecoder.decodeControllerCmd(frame, id);
    assertArrayEquals(Arrays.copyOf(new byte[] {(byte) 0xA5, 0, (byte) 0xFF}, 20), frame);
  }
}
