/*
 * Drives a connection's blob listener directly, with no service between them, and checks what
 * reaches the plug-in log and the connection-state listener.
 */
package com.beldetia.hardware;

import static org.junit.Assert.*;

import com.beldetia.sdk.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class BlobListenerTest {
	DeviceConnection dc;
	IBlobListener l;

	@Before
	public void setUp() throws Exception {
		SdkTestSupport.reset();
		dc = new DeviceConnection(RuntimeEnvironment.getApplication(), null, "XHawk-0");
		// The handle is set by hand and its log is drained, so each test sees only its own output.
		dc.pluginHandle = XDeviceApi.getInputDeviceHandle("XHawk-0");
		l = dc.getBlobListener();
		PluginProbe.takeLog(dc.pluginHandle);
	}

	static BlobEvent blob(int id, boolean found) {
		BlobEvent e = new BlobEvent();
		e.blobId = id; e.isFound = found; e.x = 4; e.y = 5; e.z = 6;
		return e;
	}

	@Test
	public void lostBlobEmptiesItsSlot() throws Exception {
		l.onBlobEvent(blob(3, true));
		l.onBlobEvent(blob(0, true));
		// Blob 3 is reported found and then lost within one frame, with blob 0 found in between,
		// and the line logged at the end of the frame must match the expected string exactly.
		l.onBlobEvent(blob(3, false));
		l.onEndOfFrame();
		assertEquals("tracking 4|0,-1,-1,-1|4,5,6,0,0,0,0,0,0,4,5,6", PluginProbe.takeLog(dc.pluginHandle));
	}

	@Test
	public void connectedStateNoticedOnChangeOnly() throws Exception {
		List<Integer> notices = new ArrayList<>();
		dc.setOnDeviceConnectedStateListener(notices::add);
		// Five states give three notices: the repeated 3 adds none, and the test expects the 1
		// after the 2 to add none either.
		for (int s : new int[] { 2, 1, 3, 3, 0 })
			l.onDeviceStateChanged(s);
		assertEquals(Arrays.asList(-1, 0, -1), notices);
		// The state field ends at 0, the last state sent.
		assertEquals(0, XDeviceApi.getInt(dc.pluginHandle, 3, -9));
	}
}
