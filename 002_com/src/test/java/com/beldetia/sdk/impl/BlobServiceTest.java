/*
 * Checks BlobService from a client's side. A bound IBlobService registers a listener, plug-in
 * events on the XHawk-0 handle arrive as BlobEvents in dispatch order, and the device state is
 * sent on registering and before each end of frame. After unregistering nothing arrives, and
 * sendMessage reaches the plug-in for that handle.
 */
package com.beldetia.sdk.impl;

import static org.junit.Assert.*;

import android.content.Intent;

import com.beldetia.sdk.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class BlobServiceTest {
	@Before
	@After
	public void reset() throws Exception {
		SdkTestSupport.reset();
	}

	@Test
	public void clientHearsTrackerAndReachesPlugin() throws Exception {
		Intent bind = new Intent(BlobService.ACTION_BIND);
		IBlobService svc = IBlobService.Stub.asInterface(
				Robolectric.buildService(BlobService.class, bind).create().get().onBind(bind));
		int h = XDeviceApi.getInputDeviceHandle("XHawk-0");
		// Field 3 set to 3 is the value the listener hears as state, both on registering and at
		// each update tick.
		XDeviceApi.setInt(h, 3, 3);
		final List<String> heard = new ArrayList<>();
		svc.registerListener("game", new IBlobListener.Stub() {
			public void onDeviceStateChanged(int state) { heard.add("state " + state); }
			public void onBlobEvent(BlobEvent e) {
				// dispatchPositionEvent's index 2 arrives as blobId 2 with isFound true; rotation
				// events come as eventId 1 and add w.
				heard.add(e.eventId + ":" + (e.eventId == 0 ? e.blobId + "," + e.isFound + "," : "") + e.x + "," + e.y + "," + e.z + (e.eventId == 1 ? "," + e.w : ""));
			}
			public void onEndOfFrame() { heard.add("end"); }
		});
		XDeviceApi.dispatchPositionEvent(h, 2, 1f, 2f, 3f);
		XDeviceApi.dispatchRotationEvent(h, 0, .1f, .2f, .3f, .9f);
		XDeviceApi.dispatchUpdateStateEvent(h);
		assertEquals(Arrays.asList("state 3", "0:2,true,1.0,2.0,3.0", "1:0.1,0.2,0.3,0.9", "state 3", "end"), heard);

		heard.clear();
		assertTrue(svc.unregisterListener("game"));
		XDeviceApi.dispatchPositionEvent(h, 1, 1f, 1f, 1f);
		XDeviceApi.dispatchUpdateStateEvent(h);
		assertEquals(Collections.emptyList(), heard);

		// Drains the handle's log so the take below sees only this message, which the plug-in logs
		// without the handle.
		PluginProbe.takeLog(h);
		svc.sendMessage(h, 5, 6, 7);
		assertEquals("message 5,6,7", PluginProbe.takeLog(h));
	}
}
