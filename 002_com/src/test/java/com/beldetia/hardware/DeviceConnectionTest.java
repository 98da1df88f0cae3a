/*
 * Tests the slots that a plain XDeviceApi.init builds: how stream states map to the state field
 * and to notices, how the last address is saved and then kept over an empty ini entry, how stream
 * reads and packed HMD rotation reach the plug-in, the defaults used without common.ini, and how
 * controller buttons and states map. SdkTestSupport.reset runs before and after every test.
 */
package com.beldetia.hardware;

import static org.junit.Assert.*;

import android.app.Application;
import android.bluetooth.BluetoothGattCallback;
import com.beldetia.btconfig.connect.ble.BleStream;
import com.beldetia.btconfig.utils.IniFile;
import com.beldetia.sdk.*;
import com.google.vr.vrcore.controller.api.*;
import com.google.vr.vrcore.controller.impl.ControllerServiceTest;
import java.nio.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionTest {
	final Application app = RuntimeEnvironment.getApplication();
	final List<Integer> heard = new ArrayList<>();

	@Before
	@After
	public void reset() throws Exception {
		SdkTestSupport.reset();
	}

	/** Inits the service app without common.ini and returns its slots. */
	DeviceConnection[] init() {
		assertEquals(0, XDeviceApi.init(app));
		DeviceConnection[] d = XDeviceApi.sDeviceManager.getDevices();
		// Only slot 0 gets the recording listener, so heard shows that slot alone.
		d[0].setOnDeviceConnectedStateListener(heard::add);
		return d;
	}

	static int state(DeviceConnection c) {
		// The default of -9 makes a missing field stand apart from every state the tests expect.
		return XDeviceApi.getInt(c.pluginHandle, XDeviceConstants.kField_ConnectionState, -9);
	}

	@Test
	public void openSuccessSavesAddressAndLeavesQueueFailureRequeues() {
		DeviceConnection c = init()[0];
		c.stream.setAddress("AA:BB:CC:DD:EE:02");
		// State 3 is stored unchanged, and the stream address is saved under the slot name in the
		// XDevice preferences.
		c.onStreamStateChanged(c.stream, 3);
		assertEquals(3, state(c));
		assertEquals("AA:BB:CC:DD:EE:02", app.getSharedPreferences("XDevice", 0).getString("XCobra-0", null));
		c.onStreamStateChanged(c.stream, -1);
		assertEquals(1, state(c)); // it had left the queue, so re-entering it reports SCANNING
		c.onStreamStateChanged(c.stream, -1);
		assertEquals(0, state(c)); // already queued: no second SCANNING
		// Three changes give only two notices, 0 and then -1.
		assertEquals(List.of(0, -1), heard);
		IniFile ini = new IniFile();
		ini.setItem("XCobra-0", "StreamType", "Ble");
		ini.setItem("XCobra-0", "Address", "");
		// An empty Address in the ini must not replace the address saved by the earlier successful
		// open.
		c.fromIniFile(ini);
		assertEquals("AA:BB:CC:DD:EE:02", c.stream.getAddress());
	}

	@Test
	public void streamReadReachesUpdateInputBuffer() {
		DeviceConnection c = init()[0];
		PluginProbe.takeLog(c.pluginHandle);
		// Feeds three bytes through the stream's private GATT callback, as if the device had sent
		// them; they must reach the plug-in as a single input line.
		BluetoothGattCallback gatt = ReflectionHelpers.getField(c.stream, "mGattCallback");
		gatt.onCharacteristicChanged(null, null, new byte[] { 1, 2, 3 });
		assertEquals("input 1,2,3", PluginProbe.takeLog(c.pluginHandle));
	}

	@Test
	public void rotationGoesAsA68ByteBufferOnceAHandleIsSet() {
		HmdRotationListener l = new HmdRotationListener();
		l.onRotationSensor(0, 4, 1, 2, 3, 0, 0, 0);
		// Before a handle is set, the rotation logs nothing on handle -1.
		assertEquals("", PluginProbe.takeLog(-1));
		l.pluginHandle = XDeviceApi.getInputDeviceHandle("XHawk-0");
		l.onRotationSensor(0, 4, 1, 2, 3, 0, 0, 0);
		String[] bytes = PluginProbe.takeLog(l.pluginHandle).substring("input ".length()).split(",");
		ByteBuffer b = ByteBuffer.allocate(bytes.length).order(ByteOrder.LITTLE_ENDIAN);
		for (String s : bytes)
			b.put((byte) Integer.parseInt(s));
		assertEquals(68, b.capacity());
		for (int i = 0; i < 52; i++)
			assertEquals(0, b.get(i));
		// The 68 bytes are read back little-endian: bytes 0 to 51 are zero, the arguments 1, 2 and
		// 3 sit at offsets 52, 56 and 60, and the second argument, 4, sits last at offset 64.
		assertArrayEquals(new float[] { 1, 2, 3, 4 }, new float[] { b.getFloat(52), b.getFloat(56), b.getFloat(60), b.getFloat(64) }, 0);
	}

	@Test
	public void iniDefaultsWithoutCommonIni() {
		DeviceConnection[] d = init();
		// Without common.ini, slots 0 and 1 get BLE streams, slot 2 gets none, and slot 3 gets an
		// address in the VID, PID and DID form that UsbStreamTest parses.
		assertTrue(d[0].stream instanceof BleStream && d[1].stream instanceof BleStream);
		assertNull(d[2].stream);
		assertEquals("VID=0x1F3B,PID=0x0,DID=0", d[3].stream.getAddress());
		assertEquals(2, state(d[3])); // OPENING: waits for the tracker
		float[] f = new float[3];
		for (int i = 0; i < 3; i++)
			f[i] = XDeviceApi.getFloat(d[3].pluginHandle, i + 1, 0);
		// Fields 1 to 3 of slot 3 default to 1.8, 1.5 and 15.
		assertArrayEquals(new float[] { 1.8f, 1.5f, 15 }, f, 0);
	}

	@Test
	public void streamStatesMapToPluginAndCloseDoesNotRequeue() {
		DeviceConnection c = init()[0];
		// Each stream state in 2, 1, 3, 2 is copied to the state field unchanged.
		for (int s : new int[] { 2, 1, 3, 2 }) {
			c.onStreamStateChanged(c.stream, s);
			assertEquals(s, state(c));
		}
		// A null stream sets the state to 0 and leaves autoConnect on; heard still holds only the
		// two notices from the changes above.
		c.setStream(null);
		assertEquals(0, state(c));
		assertTrue(c.autoConnect);
		assertEquals(List.of(0, -1), heard);
		BleStream open = BleStream.newInstance(app);
		ControllerServiceTest.openBle(open);
		c.setAutoConnect(false);
		c.setStream(open); // already open: reported as connected
		assertEquals(3, state(c));
		// An open stream, set while autoConnect is off, gives state 3 and adds one notice 0.
		assertEquals(List.of(0, -1, 0), heard);
	}

	@Test
	public void controllerButtonsAndStatesMapToPlugin() throws Exception {
		DeviceConnection c = init()[0];
		// serviceHandle is set to 0 before the listener is used; the state calls below use
		// controller id 0.
		c.serviceHandle = 0;
		IControllerListener l = c.getControllerListener();
		ControllerButtonEvent e = new ControllerButtonEvent();
		e.button = 1;
		e.down = true;
		l.deprecatedOnControllerButtonEvent(e);
		e.button = 5;
		e.down = false;
		l.deprecatedOnControllerButtonEvent(e);
		l.onControllerStateChanged(0, 0x180F0000 | 0xFFFE);
		l.onControllerStateChanged(0, 3);
		// In these two cases button 1 down logs as 64,0 and button 5 up logs as 256,1.
		assertEquals("button 64,0\nbutton 256,1", PluginProbe.takeLog(c.pluginHandle));
		// 0x180F0000 | 0xFFFE sets the battery field to -2 and gives no notice; the 3 after it
		// gives state 3 and the single notice 0.
		assertEquals(-2, XDeviceApi.getInt(c.pluginHandle, XDeviceConstants.kField_BatteryLevel, 0));
		assertEquals(3, state(c));
		assertEquals(List.of(0), heard);
	}
}
