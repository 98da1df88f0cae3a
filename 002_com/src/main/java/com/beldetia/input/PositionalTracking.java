package com.beldetia.input;

/** Positional tracking; only its State is used, as the object handed to the plug-in. */
public class PositionalTracking {
	/** The tracking state that NativeXDeviceApi.internalGetInputState1 hands to the plug-in. */
	public static class State {
	}
}
