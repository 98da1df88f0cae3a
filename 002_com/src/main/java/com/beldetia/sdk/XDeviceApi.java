/*
 * Static bridge between a host app (plain Android or a Unity player) and a native device layer
 * plus a Java DeviceManager, with all state held in static fields shared across the process. init
 * picks a device version and launch mode from manifest meta-data or its arguments, then checks
 * that a service package is installed unless running in a service mode. It then starts a screen
 * observer and wake lock, configures and starts the native context, and finally creates and starts
 * the DeviceManager; exit undoes these steps and clears sIsInited. Input for a device handle fans
 * out through the dispatch methods to listeners registered per handle. Most remaining methods
 * forward directly to NativeXDeviceApi, and anything relying on sDeviceManager or the native
 * context needs a successful init first.
 */
package com.beldetia.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.beldetia.hardware.DeviceConnection;
import com.beldetia.hardware.DeviceManager;
import com.beldetia.hardware.HmdRotationListener;
import com.beldetia.hardware.RotationSensor;
import com.beldetia.input.ControllerInput;
import com.beldetia.input.IInputEventDispatcher;
import com.beldetia.input.PositionalTracking;
import com.beldetia.os.LogCatHelper;
import com.beldetia.os.ScreenObserver;
import com.beldetia.btconfig.utils.Juggler;
import com.beldetia.utils.ListMap;
import com.beldetia.utils.ReflectUtil;
import com.beldetia.btconfig.utils.StringUtil;
import com.beldetia.utils.SystemUtil;

import java.util.List;

/** X-Device SDK entry point. */
public class XDeviceApi {
	public static DeviceManager						sDeviceManager;
	public static HmdRotationListener				sHmdRotationListener;
	public static Juggler							sJuggler;
	public static int								timestamp;
	public static Context							sContext;
	protected static Activity						sUnityActivity;
	/**
	 * Set on the first getUnityActivity call whether or not the reflective lookup succeeds, so a
	 * failed lookup is never retried and null is returned from then on.
	 */
	protected static boolean						sUnityActivityCached;
	protected static RotationSensor					sRotationSensor;
	/**
	 * get returns a List for a handle, so several dispatchers can be registered under the same
	 * device handle and all receive its events.
	 */
	protected static ListMap<Integer,IInputEventDispatcher>	sInputEventDispatchers	= new ListMap<Integer,IInputEventDispatcher>();
	protected static ListMap<Integer,Runnable>	sOnUpdateStateListeners	= new ListMap<Integer,Runnable>();
	protected final static String					TAG						= XDeviceApi.class.getSimpleName();
	public static LaunchMode						sLaunchMode				= LaunchMode.ANDROID_DEFAULT;
	public static DeviceVersion						sDeviceVersion			= DeviceVersion.UNKNOWN;
	public static boolean							sIsInited				= false;
	/**
	 * Stored by startLogHelper and pushed to native as kField_LogLevel during init, so
	 * startLogHelper has to run before init for the native side to see a non-default level.
	 */
	protected static int logLevel = 2;

	public static void addInputEventDispatcher(int handle,IInputEventDispatcher value)
	{
		sInputEventDispatchers.add(handle, value);
	}

	public static void removeInputEventDispatcher(int handle,IInputEventDispatcher value)
	{
		sInputEventDispatchers.remove(handle, value);
	}

	public static void addOnUpdateStateListener(int handle,Runnable value)
	{
		sOnUpdateStateListeners.add(handle, value);
	}

	public static void removeOnUpdateStateListener(int handle,Runnable value)
	{
		sOnUpdateStateListeners.remove(handle, value);
	}

	/**
	 * Calls each non-null dispatcher registered under handle, in list order; a handle with no
	 * registrations does nothing. The list size is read once before the loop.
	 */
	public static void dispatchAxisEvent(int handle,int axis,float value)
	{
		if(sInputEventDispatchers.containsKey(handle))
		{
			List<IInputEventDispatcher> dispatchers = sInputEventDispatchers.get(handle);
			for(int i =0,imax=dispatchers.size();i<imax;++i)
			{
				IInputEventDispatcher dispatcher = dispatchers.get(i);
				if(dispatcher!=null)
					dispatcher.dispatchAxisEvent(handle, axis, value);
			}
		}
	}

	/**
	 * Same fan-out as dispatchAxisEvent, for key events.
	 */
	public static void dispatchKeyEvent(int handle,int key,int key_event)
	{
		if(sInputEventDispatchers.containsKey(handle))
		{
			List<IInputEventDispatcher> dispatchers = sInputEventDispatchers.get(handle);
			for(int i =0,imax=dispatchers.size();i<imax;++i)
			{
				IInputEventDispatcher dispatcher = dispatchers.get(i);
				if(dispatcher!=null)
					dispatcher.dispatchKeyEvent(handle, key, key_event);
			}
		}
	}

	/**
	 * Same fan-out, for position events of the given node.
	 */
	public static void dispatchPositionEvent(int handle,int node,float x,float y,float z)
	{
		if(sInputEventDispatchers.containsKey(handle))
		{
			List<IInputEventDispatcher> dispatchers = sInputEventDispatchers.get(handle);
			for(int i =0,imax=dispatchers.size();i<imax;++i)
			{
				IInputEventDispatcher dispatcher = dispatchers.get(i);
				if(dispatcher!=null)
					dispatcher.dispatchPositionEvent(handle, node, x, y, z);
			}
		}
	}

	/**
	 * Same fan-out, for rotation quaternions given as x, y, z, w.
	 */
	public static void dispatchRotationEvent(int handle,int node,float x,float y,float z,float w)
	{
		if(sInputEventDispatchers.containsKey(handle))
		{
			List<IInputEventDispatcher> dispatchers = sInputEventDispatchers.get(handle);
			for(int i =0,imax=dispatchers.size();i<imax;++i)
			{
				IInputEventDispatcher dispatcher = dispatchers.get(i);
				if(dispatcher!=null)
					dispatcher.dispatchRotationEvent(handle, node, x, y, z, w);
			}
		}
	}

	/**
	 * Runs each non-null update-state Runnable registered for handle, on the caller's thread.
	 */
	public static void dispatchUpdateStateEvent(int handle)
	{
		if(sOnUpdateStateListeners.containsKey(handle))
		{
			List<Runnable> runnables = sOnUpdateStateListeners.get(handle);
			for(int i =0,imax=runnables.size();i<imax;++i)
			{
				Runnable runnable = runnables.get(i);
				if(runnable!=null)
					runnable.run();
			}
		}
	}

	/**
	 * Returns -1 when there is no manager (before init or after exit) or the handle has no
	 * connection, otherwise whatever the connection's parseMessage returns.
	 */
	protected static int sendDeviceMessage(int deviceHandle,int Msg,int wParam,int lParam)
	{
		int ret = -1;
		if(sDeviceManager!=null)
		{
			DeviceConnection dev = sDeviceManager.getDevice(deviceHandle);
			if(dev!=null)
				ret = dev.parseMessage(Msg, wParam, lParam);
		}
		return ret;
	}

	/**
	 * With an output stream on the connection the bytes are written to the device; without one
	 * they are handed to parseBuffer locally instead. No manager or unknown handle silently drops
	 * the buffer.
	 */
	public static void sendDeviceBuffer(int deviceHandle,byte[] buffer,int offset,int size)
	{
		if(sDeviceManager!=null)
		{
			DeviceConnection dev = sDeviceManager.getDevice(deviceHandle);
			if(dev!=null)
			{
				if(dev.stream!=null)
					{
					dev.stream.write(buffer, offset, size);
					LogCatHelper.LOGD(TAG, String.format("Send a buffer(size%d) to the device(Handle=%d)",size,deviceHandle));
					}
				else
					dev.parseBuffer(buffer, offset, size);
			}
		}
	}

	/**
	 * Level is kept in logLevel for the later native init step as well as applied to LogCatHelper.
	 */
	public static void startLogHelper(Context context,int level, String fileDirectory)
	{
		logLevel = level;
		LogCatHelper.setLevel(level);
		LogCatHelper.getInstance(context,fileDirectory).start();
	}

	/**
	 * Reads the static currentActivity field of the Unity player class by reflection; any
	 * exception is printed and leaves the result null.
	 */
	public static Activity getUnityActivity()
	{
		if(!sUnityActivityCached)
		{
			sUnityActivityCached = true;
			try 
			{
				sUnityActivity = (Activity)ReflectUtil.getField("com.unity3d.player.UnityPlayer", "currentActivity");
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return sUnityActivity;
	}

	/**
	 * Levels of 5 or more skip the log helper and leave logLevel unchanged, e.g. 3 starts logging
	 * at level 3 while 5 keeps the default 2.
	 */
	public static int initInUnity(int log_level)
	{
		if(log_level<5)
			startLogHelper(getUnityActivity(),log_level,null);
		return initInUnity();
	}

	/**
	 * Returns 0 if already inited and -1 if no Unity activity is found. Without meta-data it uses
	 * DEVELOPMENT_KIT_3; with meta-data but no version key it defaults to DEVELOPMENT_KIT_4. An
	 * unknown name in the meta-data makes the enum valueOf throw.
	 */
	public static int initInUnity()
	{
		int ret = 0;
		if(sIsInited)
		{
			//0.Return directly if it's already been inited.
		}
		else
		{
			//1.Check the context.
			Context context = getUnityActivity();
			if(context==null)
			{
				ret = -1;
			}
			else
			{
				//2.Get the meta datas of the application.
				Bundle meta_data = SystemUtil.getApplicationMetaData(context);
				//3.Check if it meta data has been defined or not.
				if(meta_data ==null)
				{
					LogCatHelper.LOGD(TAG,"Use default init option");
					ret = XDeviceApi.init(context, DeviceVersion.DEVELOPMENT_KIT_3, LaunchMode.UNITY_ENGINE);
				}
				else 
				{
					ret = XDeviceApi.init(context, DeviceVersion.valueOf(meta_data.getString(XDeviceConstants.META_DATA_DEVICE_VERSION,DeviceVersion.DEVELOPMENT_KIT_4.name())), 
						LaunchMode.valueOf(meta_data.getString(XDeviceConstants.META_DATA_LAUNCH_MODE, LaunchMode.UNITY_ENGINE.name())));
				}
			}
		}
		return ret;
	}

	/**
	 * Same meta-data lookup as initInUnity but defaults to DEVELOPMENT_KIT_3 and ANDROID_DEFAULT
	 * in both branches, and uses the given context instead of the Unity activity.
	 */
	public static int init(Context context)
	{
		int ret = 0;
		if(sIsInited)
		{
			//0.Return directly if it's already been inited.
		}
		else
		{
			//2.Get the meta datas of the application.
			Bundle meta_data = SystemUtil.getApplicationMetaData(context);
			//3.Check if it meta data has been defined or not.
			if(meta_data ==null)
			{
				LogCatHelper.LOGD(TAG,"Use default init option");
				//For DK3.0 development kit.
				ret = XDeviceApi.init(context, DeviceVersion.DEVELOPMENT_KIT_3, LaunchMode.ANDROID_DEFAULT);//DK3.0.
			}
			else 
			{
				ret = XDeviceApi.init(context, DeviceVersion.valueOf(meta_data.getString(XDeviceConstants.META_DATA_DEVICE_VERSION,DeviceVersion.DEVELOPMENT_KIT_3.name())), 
						LaunchMode.valueOf(meta_data.getString(XDeviceConstants.META_DATA_LAUNCH_MODE, LaunchMode.ANDROID_DEFAULT.name())));
			}
		}
		return ret;
	}

	public static int init(Context context,int deviceVersion,int launchMode)
	{
		return XDeviceApi.init(context, DeviceVersion.valueOf(deviceVersion), LaunchMode.valueOf(launchMode));
	}

	/**
	 * Returns -1 for a null context even when already inited, 0 when already inited, -2 when the
	 * service app is missing, and otherwise the native init result. The native device version is
	 * only written when the native side reports 0, so a value set there first wins.
	 */
	public static int init(Context context,DeviceVersion deviceVersion,LaunchMode launchMode)
	{
		int ret = 0;
		if(context==null)
			return -1;
		if(!sIsInited)
		{
			// The flag is set before the service check and before the native init. An early return
			// of -2 or a nonzero native result clears it again, so a later init call retries.
			sIsInited = true;//Set the status of plugin is initialized.

			//1.Set the value of the parameter context, deviceVersion, launchMode.
			LogCatHelper.LOGI(TAG,String.format("X-Device SDK initialization info:Context=%s DeviceVersion=%s LaunchMode=%s",
					context,deviceVersion,launchMode));

			sContext = context;
			sDeviceVersion = deviceVersion;
			sLaunchMode = launchMode;
			// UNKNOWN is resolved from the running device through DeviceVersion.current.
			if(sDeviceVersion ==DeviceVersion.UNKNOWN )
				sDeviceVersion = DeviceVersion.current(sContext);

			// The service app is not required in Daydream and blob service modes.
			if(sLaunchMode != LaunchMode.DAYDREAM_SERVICE && sLaunchMode!=LaunchMode.BLOB_SERVICE)
			{
				// Both dialog buttons finish the context if it is an Activity; the method returns
				// -2 immediately without waiting for the user.
				if(!SystemUtil.isAppInstalled(sContext, "com.beldetia.xdevice_service"))
				{
					SystemUtil.showMessageBox(sContext, "Update Required", "Acme app cannot run unless you update Acme Services.",
							"Update", new Runnable() {

								@Override
								public void run() {
									SystemUtil.openUrl(sContext, "https://sdk-docs.example/");
									if(sContext instanceof Activity)
										((Activity)sContext).finish();
								}
					},
					"Cancel", new Runnable() {

						@Override
						public void run() {
							if(sContext instanceof Activity)
								((Activity)sContext).finish();
						}
					}
					);
					sIsInited = false;
					return -2;
				}

			}
			// The Juggler survives repeated inits unless exit cleared it; only its context is
			// refreshed.
			if(sJuggler ==null)
				sJuggler = new Juggler(sContext);
			else
				sJuggler.context = sContext;

			// The observer is created once and restarted with the shared listener on every init.
			if(sScreenObserver ==null)
				sScreenObserver = new ScreenObserver(sContext);
			sScreenObserver.startObserver(sScreenStateListener);

			// Without the permission sWakeLock keeps any lock from an earlier init, so the acquire
			// below only runs if a lock exists from here or before.
			if(SystemUtil.checkPermission(sContext,"android.permission.WAKE_LOCK"))
			{
				PowerManager power_manager = (PowerManager) sContext.getSystemService(Context.POWER_SERVICE);
				sWakeLock = power_manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
			}
			if(sWakeLock!=null && !sWakeLock.isHeld())
			{
				LogCatHelper.LOGD(TAG,"mWakeLock acquire");
				sWakeLock.acquire();
			}

			//2.Create an IoT communicator to communicate with the IoT device.
			//2.1.Set the context and launch mode.
			NativeXDeviceApi.internalGetContext(true);
			//2.2.Set the device version and the platform version.
			if(NativeXDeviceApi.internalGetInt(-1,XDeviceConstants.kField_CtxDeviceVersion, 0)==0)
				NativeXDeviceApi.internalSetInt(-1, XDeviceConstants.kField_CtxDeviceVersion, sDeviceVersion.getValue());
			// Service modes write a fixed platform version code; other modes leave the native
			// default.
			if(sLaunchMode==LaunchMode.BLOB_SERVICE || sLaunchMode == LaunchMode.DAYDREAM_SERVICE)
				NativeXDeviceApi.internalSetInt(-1, XDeviceConstants.kField_CtxPlatformVersion, 0x2001);
			//2.3.Create the local communication.
			ret = NativeXDeviceApi.internalInit();
			// When native init fails, the manager below is not started and sIsInited is cleared.
			if(ret!=0)
			{
				sIsInited = false;
				return ret;
			}
			// Unity mode turns native input-event processing off, every other mode turns it on.
			switch(sLaunchMode)
			{
			case UNITY_ENGINE:
				NativeXDeviceApi.internalSetBool(-1,XDeviceConstants.kField_CtxCanProcessInputEvent, false);
				break;
			default:
				NativeXDeviceApi.internalSetBool(-1,XDeviceConstants.kField_CtxCanProcessInputEvent, true);
				break;
			}
			// Must follow internalInit so the native context exists to receive the level.
			NativeXDeviceApi.internalSetInt(-1,XDeviceConstants.kField_LogLevel, logLevel);//Set the log level.

			//3.If use a third-party tracking solution,Connect to it here.
			initThirdParty();

			// exit() drops the manager, so each init after it creates a new one.
			if(sDeviceManager==null)
				sDeviceManager = new DeviceManager(sContext);
			// onPluginInited is called before start on both new and reused managers.
			sDeviceManager.onPluginInited();
			sDeviceManager.start();
			// Reads the context and device version back from native to log what was actually
			// applied.
			Log.d(TAG,String.format("X-Device Plugin info:Context=%s DeviceVersion=%s LaunchMode=%s",
					NativeXDeviceApi.internalGetContext(false),NativeXDeviceApi.internalGetInt(-1,XDeviceConstants.kField_CtxDeviceVersion, 0),"NaN"));

		}
		return ret;
	}

	/**
	 * Returns 0 without doing anything; init calls it after native setup and before the manager
	 * starts, so its result is ignored there.
	 */
	public static int initThirdParty()
	{
		return 0;
	}

	/**
	 * Returns 0 when not inited. The flag is cleared first, so a nonzero native exit result is
	 * returned after all Java-side teardown is done and a second exit call then returns 0.
	 */
	public static int exit()
	{
		if(sIsInited)
		{
			sIsInited = false;
			deinitThirdParty();

			if(sJuggler!=null)
			{
				sJuggler.clearAll();
				sJuggler = null;
			}

			if(sDeviceManager!=null)
				sDeviceManager.onPluginExited();
			sDeviceManager = null; // its streams are gone: the next init makes a new one from common.ini
			// The observer is stopped but kept, so the next init restarts the same instance.
			if(sScreenObserver !=null)
				sScreenObserver.shutdownObserver();
			if(sWakeLock!=null)
				if(sWakeLock.isHeld())
				{
					LogCatHelper.LOGD(TAG,"mWakeLock release");
					sWakeLock.release();
				}
			// Native teardown runs last, after the manager has been told the plugin exited.
			int ret = NativeXDeviceApi.internalExit();
			if(ret!=0)
				return ret;
		}
		return 0;
	}

	public static int deinitThirdParty()
	{
		return 0;
	}

	/**
	 * Null or empty paths return -1 without calling native.
	 */
	public static int getInputDeviceHandle(String path)
	{
		return StringUtil.isNullOrEmpty(path)?-1:NativeXDeviceApi.internalGetInputDeviceHandle(path);
	}

	/**
	 * Overloaded on the state type: controller state goes to internalGetInputState.
	 */
	public static int getInputState(int deviceHandle,ControllerInput.State state)
	{
		return NativeXDeviceApi.internalGetInputState(deviceHandle,state);
	}

	/**
	 * Positional tracking state goes to internalGetInputState1.
	 */
	public static int getInputState(int trackingHandle,PositionalTracking.State state)
	{
		return NativeXDeviceApi.internalGetInputState1(trackingHandle,state);
	}

	public static int sendMessage(int deviceHandle,int Msg,int wParam,int lParam)
	{
		return NativeXDeviceApi.internalSendMessage(deviceHandle,Msg,wParam,lParam);
	}

	public static int updateInputBuffer(int deviceHandle,byte[] buffer,int offset,int size)
	{
		return NativeXDeviceApi.internalUpdateInputBuffer(deviceHandle,buffer,offset,size);
	}

	public static int updateInputState(int deviceHandle)
	{
		return NativeXDeviceApi.internalUpdateInputState(deviceHandle);
	}

	/**
	 * Handle -1 addresses context-level fields, as init does with kField_CtxCanProcessInputEvent.
	 */
	public static boolean getBool(int handle,int field,boolean defaultVal)
	{
		return NativeXDeviceApi.internalGetBool(handle,field,defaultVal);
	}

	public static void setBool(int handle,int field,boolean value)
	{
		NativeXDeviceApi.internalSetBool(handle,field,value);
	}

	public static int getInt(int handle,int field,int defaultVal)
	{
		return NativeXDeviceApi.internalGetInt(handle,field,defaultVal);
	}

	public static void setInt(int handle,int field,int value)
	{
		NativeXDeviceApi.internalSetInt(handle,field,value);
	}

	public static float getFloat(int handle,int field,float defaultVal)
	{
		return NativeXDeviceApi.internalGetFloat(handle,field,defaultVal);
	}

	public static void setFloat(int handle,int field,float value)
	{
		NativeXDeviceApi.internalSetFloat(handle,field,value);
	}

	/**
	 * Created lazily by init and shut down, but not cleared, by exit.
	 */
	protected static ScreenObserver sScreenObserver = null;
	/**
	 * Screen on and user present both resume the manager, screen off pauses it; every callback is
	 * a no-op while no manager exists.
	 */
	protected static ScreenObserver.ScreenStateListener	sScreenStateListener	= new ScreenObserver.ScreenStateListener() {

		@Override
		public void onScreenOn() {
			if(sDeviceManager!=null)
				sDeviceManager.onResume();
			
		}

		@Override
		public void onScreenOff() {
			if(sDeviceManager!=null)
				sDeviceManager.onPause();
		}

		@Override
		public void onUserPresent() {
			if(sDeviceManager!=null)
				sDeviceManager.onResume();
			
		}

	};
	/**
	 * Created by init only when the wake-lock permission is granted, acquired there, and released
	 * by exit if still held.
	 */
	protected static PowerManager.WakeLock sWakeLock = null;


}
