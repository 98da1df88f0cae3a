/*
 * Fakes USB devices with Robolectric's UsbManager shadow. A tracker plugged in before init must
 * open, pass 512-byte reads to the plug-in, take writes, close on detach and reopen when another
 * device is attached. Address strings must pick devices by vendor, product and index.
 */
package com.beldetia.io.usb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.*;

import com.beldetia.hardware.DeviceConnection;
import com.beldetia.sdk.PluginProbe;
import com.beldetia.sdk.SdkTestSupport;
import com.beldetia.sdk.XDeviceApi;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class UsbStreamTest {
	Application app = RuntimeEnvironment.getApplication();
	ShadowUsbManager usb = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));

	/**
	 * Builds a device with one vendor-class interface holding a bulk IN endpoint (0x81) and a bulk
	 * OUT endpoint (0x01), each of 512 bytes.
	 */
	static UsbDevice device(String name, int vid, int pid) {
		UsbInterface intf = new UsbInterface(0, 0, "i", 0xFF, 0, 0);
		intf.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x01, 2, 512, 0) });
		UsbConfiguration cfg = new UsbConfiguration(1, "c", 0, 0);
		cfg.setInterfaces(new UsbInterface[] { intf });
		return new UsbDevice.Builder(name, vid, pid, 0, 0, 0, null, null, "1", new UsbConfiguration[] { cfg }, "0",
				false, false, false, false, false).build(new IUsbSerialReader.Default());
	}

	void broadcast(String action, UsbDevice d) {
		app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, d));
		// Idling the main looper runs the broadcast receivers before the test goes on.
		ShadowLooper.idleMainLooper();
	}

	@Before
	@After
	public void reset() throws Exception {
		SdkTestSupport.reset();
	}

	@Test
	public void trackerStreamsThroughInit() throws Exception {
		UsbDevice a = device("/dev/bus/usb/001/002", 0x1F3B, 7);
		// true grants permission, so init can open the device without a prompt.
		usb.addOrUpdateUsbDevice(a, true);
		XDeviceApi.init(app);
		ShadowLooper.idleMainLooper();
		int h = XDeviceApi.getInputDeviceHandle("XHawk-0");
		DeviceConnection dc = XDeviceApi.sDeviceManager.getDevice(h);
		assertTrue(dc.stream.isOpen());
		assertEquals(3, XDeviceApi.getInt(h, 3, -9));
		ShadowUsbDeviceConnection cnn = shadowOf((UsbDeviceConnection) ReflectionHelpers.getField(dc.stream, "mConnection"));

		byte[] sent = new byte[1024];
		for (int i = 0; i < sent.length; i++)
			sent[i] = (byte) (i * 7);
		cnn.writeIncomingData(sent);
		List<String> lines = new ArrayList<>();
		// Reads arrive asynchronously, so the loop polls the log every 10 ms, for up to 10 s,
		// until two input lines are seen; the 1024 bytes must come as two 512-byte reads.
		for (long end = System.currentTimeMillis() + 10000; lines.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(10))
			for (String l : PluginProbe.takeLog(h).split("\n"))
				if (l.startsWith("input "))
					lines.add(l);
		assertEquals(2, lines.size());
		for (int c = 0; c < 2; c++) {
			String[] v = lines.get(c).substring(6).split(",");
			assertEquals(512, v.length);
			for (int i = 0; i < 512; i++)
				assertEquals(sent[c * 512 + i] & 0xFF, Integer.parseInt(v[i]));
		}

		XDeviceApi.sendDeviceBuffer(h, new byte[] { 9, 8, 7 }, 0, 3);
		byte[] out = new byte[3];
		cnn.readOutgoingData(out);
		// The written bytes must reach the connection's outgoing data unchanged.
		assertArrayEquals(new byte[] { 9, 8, 7 }, out);

		List<Integer> notices = new ArrayList<>();
		dc.setOnDeviceConnectedStateListener(notices::add);
		usb.removeUsbDevice(a);
		// Detaching closes the stream and gives exactly one notice, -1.
		broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, a);
		assertFalse(dc.stream.isOpen());
		assertEquals(Arrays.asList(-1), notices);

		UsbDevice b = device("/dev/bus/usb/001/003", 0x1F3B, 8);
		usb.addOrUpdateUsbDevice(b, true);
		// Another device with the same vendor and product 8 reopens the stream on ATTACHED, adding
		// the notice 0 and bringing the state back to 3.
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, b);
		assertTrue(dc.stream.isOpen());
		assertEquals(Arrays.asList(-1, 0), notices);
		assertEquals(3, XDeviceApi.getInt(h, 3, -9));
	}

	@Test
	public void addressPicksVendorProductAndIndex() {
		usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/001", 0x1234, 1), true);
		usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x1F3B, 2), true);
		usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 0x1F3B, 1), true);
		UsbStream s = UsbStream.newInstance(app);
		// With PID 0x0, DID 0 picks 002 even though 003 was added first, so the index doesn't
		// follow insertion order; PID 1 with DID 1 finds nothing, because only one device has
		// product 1; and PID=0 without 0x still matches vendor 0x1234.
		String[][] cases = { { "VID=0x1F3B,PID=0x0,DID=0", "/dev/bus/usb/001/002" },
				{ "VID=0x1F3B,PID=0x0,DID=1", "/dev/bus/usb/001/003" },
				{ "VID=0x1F3B,PID=0x2,DID=0", "/dev/bus/usb/001/003" }, { "VID=0x1F3B,PID=0x1,DID=1", null },
				{ "VID=0x1234,PID=0,DID=0", "/dev/bus/usb/001/001" } };
		for (String[] c : cases) {
			s.setAddress(c[0]);
			// findDevice is private, so it is called by reflection; each case's address string
			// serves as the assert message.
			UsbDevice d = ReflectionHelpers.callInstanceMethod(s, "findDevice");
			assertEquals(c[0], c[1], d == null ? null : d.getDeviceName());
		}
	}
}
