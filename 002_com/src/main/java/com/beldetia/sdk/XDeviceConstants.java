package com.beldetia.sdk;

public class XDeviceConstants {
	public static final int OK = 0;

	public static final int kMessage_TriggerVibration = 1;
	public static final int kMessage_RecenterSensor = 2;
	public static final int kMessage_SleepMode = 3;

	/**
	 * Context fields are read and written with handle -1, as init does. Field numbers overlap
	 * between groups, so a number only has meaning together with its handle.
	 */
	public static final int kField_CtxSdkVersion = 0;//Get the version code of the SDK.
	public static final int kField_CtxDeviceVersion = 1;//Get or set the device version of current product. See enum:DeviceVersion.
	public static final int kField_CtxPlatformVersion = 2;//Get or set the platform(Android OS version code) of target system, by default it's the OS version of current platform
	/**
	 * This shares the value 0 with kField_CtxSdkVersion, so the two are told apart only by the
	 * handle they are used with.
	 */
	public static final int kField_CtxCanProcessInputEvent = 0;//Get or set whether allow to send the input event to the game engine.[false|true]
	
	/**
	 * The tracker fields share numbers with the state fields below. For example,
	 * kField_TrackerDepth and kField_ErrorCode are both 2, and kField_TrackerPitch and
	 * kField_ConnectionState are both 3.
	 */
	public static final int kField_PositionScale = 0;//To set the scale rate, such as the arm & forearm length, in the neck model prediction.
	public static final int kField_TrackerHeight = 1;//Set the height of the tracking device(controller). The height is distance from the tracking device's lens to the user's foot.
	public static final int kField_TrackerDepth = 2;//Set the depth distance between the tracking device's lens and the user's eyeball.
	public static final int kField_TrackerPitch = 3;//Set the horizontal view pitch degree of the tracking device(controller).Range:0 ~ 90
	public static final int kField_ErrorCode = 2;//Get the last system error reason that reported by native module.[null];
	public static final int kField_ConnectionState = 3;//Get the connection state of the IoT connection.[0: kConnectionState_Disconnected|1: kConnectionState_Scanning|2: kConnectionState_Connecting|3: kConnectionState_Connected|4: kConnectionState_Error]
	public static final int kField_BatteryLevel = 4;//Get the battery level.

	public static final int kField_TrackingResult = 5;//Get the tracking result(disabled:0|enabled:1),trackerCount(optional),trackerWidth(optional)[list<double>]
	public static final int kField_LogLevel = 8;//Set or Get the log level. See LogCatHelper for details.
	public static final int kField_IsAbsRotation = 10;//Get the flag of whether the input device is using absolute rotation or not.
	public static final int kField_IsDeviceSleep = 11;//Get or set the flag of whether the device is in the sleep mode or not.

	/**
	 * These are the values reported by kField_ConnectionState, in the order listed in its comment.
	 */
	public static final  int kConnectionState_Disconnected = 0;
	public static final int kConnectionState_Scanning = 1;
	public static final int kConnectionState_Connecting = 2;
	public static final int kConnectionState_Connected = 3;
	public static final int kConnectionState_Error = 4;
	
	/**
	 * These are application meta data keys read by init. Their values must be enum constant names,
	 * because they are parsed with valueOf.
	 */
	public static final String META_DATA_LAUNCH_MODE = "com.beldetia.application.launch_mode";
	public static final String META_DATA_DEVICE_VERSION = "com.beldetia.application.device_version";

}
