/*
 * Checks how MainActivity reacts to its launch intent. A USB-attach launch binds BlobService,
 * calls initialize(2) once connected, then unbinds and finishes. Any other launch, including one
 * with no action, stops ControllerService and then BlobService, finishes, and kills its own
 * process.
 */
package com.beldetia.xdevice_service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Process;

import com.beldetia.sdk.IBlobListener;
import com.beldetia.sdk.IBlobService;
import com.beldetia.sdk.SdkTestSupport;
import com.beldetia.sdk.impl.BlobService;
import com.google.vr.vrcore.controller.impl.ControllerService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Stays -1 unless the stub's initialize runs; the USB test expects 2.
	 */
	int initialized = -1;

	@Before
	public void reset() throws Exception {
		SdkTestSupport.reset();
	}

	@Test
	public void usbAttachStartsBlobService() {
		// Binds the explicit BlobService intent to a stub that records the version passed to
		// initialize and refuses everything else.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BlobService.ACTION_BIND).setClass(app, BlobService.class),
				new ComponentName(app, BlobService.class), new IBlobService.Stub() {
					public int initialize(int v) { initialized = v; return 0; }
					public int getInputDeviceHandle(String name) { return -1; }
					public boolean registerListener(String key, IBlobListener l) { return false; }
					public boolean unregisterListener(String key) { return false; }
					public int sendMessage(int h, int m, int w, int l) { return -1; }
				});
		Activity a = Robolectric.buildActivity(MainActivity.class, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).create().get();
		// The activity finishes during create, while its bind is still open.
		assertTrue(a.isFinishing());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		// The connection is delivered on the main looper; once it is idle, initialize has run and
		// the connection is already unbound.
		ShadowLooper.idleMainLooper();
		assertEquals(2, initialized);
		assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void otherLaunchStopsServicesAndEndsProcess() {
		// Each round reads the next two stopped services, so both launches must stop both services
		// for the queue to line up.
		for (Intent launch : new Intent[] { new Intent(Intent.ACTION_MAIN), new Intent() }) { // also no action
			Activity a = Robolectric.buildActivity(MainActivity.class, launch).create().get();
			ShadowApplication sa = shadowOf(app);
			assertEquals(ControllerService.class.getName(), sa.getNextStoppedService().getComponent().getClassName());
			assertEquals(BlobService.class.getName(), sa.getNextStoppedService().getComponent().getClassName());
			assertTrue(a.isFinishing());
			assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		}
	}
}
