package com.beldetia.input;

/** Controller input; only its State is used, as the object handed to the plug-in. */
public class ControllerInput {
	/** The controller state that NativeXDeviceApi.internalGetInputState hands to the plug-in. */
	public static class State {
	}
}
