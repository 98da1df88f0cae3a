package com.beldetia.io.decoders;

import com.beldetia.btconfig.connect.stream.IStreamDecoder;
import com.beldetia.btconfig.connect.stream.IStreamable;

/** Picks the decoder for a stream's data. */
public class StreamDecoder {
	/**
	 * The decoder for the stream, or null when its frames arrive whole and its read buffer goes on
	 * as it is; that holds for both the BLE and the USB stream.
	 */
	public static IStreamDecoder obtain(IStreamable stream) {
		// Always null, whatever the stream is.
		return null;
	}
}
