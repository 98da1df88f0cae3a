package com.beldetia.natives;

import com.beldetia.hardware.DeviceConnection;

/** The blob tracker's setup. */
public class BlobApi {
	/** Readies the tracker of a connection by opening its stream. */
	public static void preInit(DeviceConnection connection) {
		if (connection.stream != null)
			connection.stream.open();
	}
}
