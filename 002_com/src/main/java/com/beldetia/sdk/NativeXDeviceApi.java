package com.beldetia.sdk;

import com.beldetia.input.ControllerInput;
import com.beldetia.input.PositionalTracking;

/**
 * The device plug-in (libxdevice) as XDeviceApi calls it. The library is loaded here because
 * XDeviceApi.init reaches these methods before any DeviceConnection (which loads the same
 * library) exists. Handle -1 is the plug-in context; device handles come from
 * internalGetInputDeviceHandle.
 */
public class NativeXDeviceApi {
	static {
		// Runs on first use of the class; a missing libxdevice throws UnsatisfiedLinkError there.
		System.loadLibrary("xdevice");
	}

	public static native long internalGetContext(boolean create);

	public static native int internalGetInt(int handle,int field,int defaultVal);
	public static native void internalSetInt(int handle,int field,int value);
	public static native boolean internalGetBool(int handle,int field,boolean defaultVal);
	public static native void internalSetBool(int handle,int field,boolean value);
	public static native float internalGetFloat(int handle,int field,float defaultVal);
	public static native void internalSetFloat(int handle,int field,float value);

	public static native int internalInit();
	public static native int internalExit();

	public static native int internalGetInputDeviceHandle(String name);
	/**
	 * The two State classes hold no Java fields; the 1 variant differs only in taking a
	 * PositionalTracking.State.
	 */
	public static native int internalGetInputState(int handle,ControllerInput.State state);
	public static native int internalGetInputState1(int handle,PositionalTracking.State state);
	public static native int internalSendMessage(int handle,int msg,int wParam,int lParam);
	public static native int internalUpdateInputBuffer(int handle,byte[] buffer,int offset,int size);
	public static native int internalUpdateInputState(int handle);
}
