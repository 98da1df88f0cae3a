/*
 * Checks the client path of the blob service: init in ANDROID_DEFAULT mode binds the controller
 * and blob services, the listener handed to the blob service feeds tracker events into the plug-in
 * slot for XHawk-0, and device messages go back out through the service. serve maps each action,
 * pinned to the service package, to a canned binder, and the stub appends every call to calls, so
 * the order of calls is checked too.
 */
package com.beldetia.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BlobClientTest {
	static final String SVC = "com.beldetia.xdevice_service";
	IBlobListener listener;
	String calls = "";

	@Before
	@After
	public void reset() throws Exception {
		SdkTestSupport.reset();
	}

	void serve(Application app, String action, String cls, android.os.IBinder b) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(SVC),
				new ComponentName(SVC, cls), b);
	}

	@Test
	public void hostSlotFeedsPluginFromBlobService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		serve(app, "com.google.vr.vrcore.controller.BIND", "com.google.vr.vrcore.controller.impl.ControllerService", new Binder());
		serve(app, "com.beldetia.blob_service.BIND", "com.beldetia.sdk.impl.BlobService", new IBlobService.Stub() {
			public int initialize(int v) { calls += "init " + v + ";"; return 0; }
			public int getInputDeviceHandle(String name) { calls += "handle " + name + ";"; return 7; }
			public boolean registerListener(String key, IBlobListener l) { listener = l; calls += "register " + key + ";"; return true; }
			public boolean unregisterListener(String key) { return true; }
			public int sendMessage(int h, int m, int w, int l) { calls += "message " + h + "," + m + "," + w + "," + l + ";"; return 42; }
		});
		assertEquals(0, XDeviceApi.init(app, DeviceVersion.DEVELOPMENT_KIT_3, LaunchMode.ANDROID_DEFAULT));
		// Service connections are delivered on the main looper, so nothing reaches the stub until
		// the looper is idled.
		ShadowLooper.idleMainLooper();
		assertEquals("init 2;handle XHawk-0;register " + app.getPackageName() + ";", calls);

		int h = XDeviceApi.getInputDeviceHandle("XHawk-0");
		PluginProbe.takeLog(h);
		BlobEvent blob = new BlobEvent();
		blob.blobId = 1; blob.isFound = true; blob.x = 1; blob.y = 2; blob.z = 3;
		listener.onBlobEvent(blob);
		BlobEvent imu = new BlobEvent();
		imu.eventId = 1; imu.x = .5f; imu.y = .25f; imu.z = 0; imu.w = 1;
		// The eventId 1 event reaches the plug-in at once, while the blob event waits for the end
		// of frame.
		listener.onBlobEvent(imu);
		assertEquals("imu 0.5,0.25,0,1", PluginProbe.takeLog(h));
		listener.onEndOfFrame();
		// After the leading 4, blob 1 is the second of four ids and its 1,2,3 fills the second of
		// four coordinate triples.
		assertEquals("tracking 4|-1,1,-1,-1|0,0,0,1,2,3,0,0,0,0,0,0", PluginProbe.takeLog(h));

		calls = "";
		// The service sees handle 7, the one its own getInputDeviceHandle gave out, not the SDK's
		// h.
		assertEquals(42, XDeviceApi.sendDeviceMessage(h, 9, 8, 7));
		assertEquals("message 7,9,8,7;", calls);
	}
}
