package com.beldetia.input;

/** Receives the input events that the plug-in reports for a device handle. */
public interface IInputEventDispatcher {
	void dispatchAxisEvent(int handle, int axis, float value);

	void dispatchKeyEvent(int handle, int key, int keyEvent);

	void dispatchPositionEvent(int handle, int node, float x, float y, float z);

	/**
	 * The rotation comes as x, y, z, w, with w last, unlike RotationSensorListener, where w comes
	 * first.
	 */
	void dispatchRotationEvent(int handle, int node, float x, float y, float z, float w);
}
