package com.beldetia.sdk;

// Reads (and clears) what the plug-in stand-in (stubs/native/xdevice.c) was handed for a handle; the library is loaded by NativeXDeviceApi/DeviceConnection, so tests touch those first.
public class PluginProbe {
	/**
	 * Returns the handle's log and empties it, so a call whose result is ignored just clears it.
	 */
	public static native String takeLog(int handle);
}
