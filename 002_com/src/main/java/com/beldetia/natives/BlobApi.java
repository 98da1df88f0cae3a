package com.beldetia.natives;

import com.beldetia.hardware.DeviceConnection;

/** The blob tracker's setup. */
public class BlobApi {
	/**
	 * Readies the tracker of a connection by enabling and opening its stream: DeviceManager.start()
	 * leaves USB streams as they are, so nothing else enables it before the first onResume.
	 */
	public static void preInit(DeviceConnection connection) {
		// A connection without a stream is left as it is.
		if (connection.stream != null) {
			connection.stream.setEnabled(true);
			connection.stream.open();
		}
	}
}
