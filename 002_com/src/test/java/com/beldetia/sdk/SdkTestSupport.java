/*
 * Tests call reset around each case, and the order of its steps matters. The native library is
 * loaded first, and exit runs while sDeviceManager is still set. Then the statics, the two private
 * singletons (cleared through reflection) and the log level are reset. Last, common.ini is deleted
 * and the plug-in's logs for handles -1 to 15 are drained.
 */
package com.beldetia.sdk;

import android.os.Environment;

import com.beldetia.btconfig.connect.ble.BleAutoConnectManager2;
import com.beldetia.os.LogCatHelper;
import com.beldetia.utils.ListMap;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;

/** Puts the SDK's static state back between tests: every 002_com test shares one sandbox. */
public class SdkTestSupport {
	public static void reset() throws Exception {
		NativeXDeviceApi.internalGetContext(false); // loads the plug-in stand-in
		XDeviceApi.sScreenObserver = null; // registered on an earlier test's application
		// Runs before sDeviceManager is nulled, so exit still reaches the configured devices.
		XDeviceApi.exit();
		XDeviceApi.sDeviceManager = null;
		XDeviceApi.sUnityActivity = null;
		XDeviceApi.sUnityActivityCached = false;
		XDeviceApi.sInputEventDispatchers = new ListMap<>();
		XDeviceApi.sOnUpdateStateListeners = new ListMap<>();
		XDeviceApi.sWakeLock = null;
		UnityPlayer.currentActivity = null;
		clear(BleAutoConnectManager2.class, "sInstance");
		clear(LogCatHelper.class, "sInstance");
		LogCatHelper.setLevel(2);
		new File(Environment.getExternalStorageDirectory(), "Beldetia/Runtime/common.ini").delete();
		for (int h = -1; h < 16; h++)
			PluginProbe.takeLog(h);
	}

	private static void clear(Class<?> c, String field) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}
}
