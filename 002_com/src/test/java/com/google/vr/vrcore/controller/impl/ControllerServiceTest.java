/*
 * Drives ControllerService through its IControllerService binder the way a VR app would. Plug-in
 * events are fed with XDeviceApi's dispatch calls on the XCobra-0 handle, and a Recorder listener
 * notes what it hears. setUp resets SDK state, binds the service and sets field 3 of that handle
 * to 2, which a listener hears first on registering. openBle is shared with
 * XControllerServiceTest; the tests cover binding, key mapping, touch and trigger axes, options,
 * recenter and dropped events.
 */
package com.google.vr.vrcore.controller.impl;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static com.beldetia.sdk.XDeviceApi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.*;
import android.content.Intent;

import com.beldetia.btconfig.connect.stream.IStreamable;
import com.beldetia.sdk.*;
import com.google.vr.vrcore.controller.api.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ControllerServiceTest {
  static final Intent BIND = new Intent(ControllerService.ACTION_BIND);
  ControllerService service;
  IControllerService svc;
  Recorder rec = new Recorder();
  int h;

  @Before
  public void setUp() throws Exception {
    SdkTestSupport.reset();
    service = Robolectric.buildService(ControllerService.class, BIND).create().get();
    svc = IControllerService.Stub.asInterface(service.onBind(BIND));
    h = getInputDeviceHandle("XCobra-0");
    // Every test starts with field 3 at 2, hence the 'state 0,2' that each registration reports
    // first.
    setInt(h, 3, 2);
  }

  @After
  public void tearDown() throws Exception { SdkTestSupport.reset(); }

  /** Opens a BLE stream on Robolectric's GATT, with a notifying and a writable characteristic. */
  public static BluetoothGatt openBle(IStreamable stream) {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
    BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    String address = "00:11:22:33:44:55";
    stream.setAddress(address);
    stream.open();
    List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
    // The stream's open created a GATT for this address, and the last one in the list is the one
    // just made.
    BluetoothGatt gatt = gatts.get(gatts.size() - 1);
    // The UUIDs are random, so the stream has to find the notify and write characteristics by
    // their properties, not by fixed ids.
    BluetoothGattService s = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(), PROPERTY_NOTIFY, PERMISSION_READ);
    // 0x2902 is the standard Client Characteristic Configuration descriptor, which enabling
    // notifications writes to.
    notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), PERMISSION_WRITE));
    s.addCharacteristic(notify);
    s.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), PROPERTY_WRITE, PERMISSION_WRITE));
    shadowOf(gatt).addDiscoverableService(s);
    shadowOf(gatt).allowCharacteristicNotification(notify);
    // Once the connection is reported and the service discovered, the stream must report itself
    // open.
    shadowOf(gatt).notifyConnection(address);
    assertTrue(stream.isOpen());
    return gatt;
  }

  @Test
  public void aVrAppBindsAndRegistersAListener() throws Exception {
    assertNull(service.onBind(new Intent("com.example.OTHER")));
    assertNull(service.onBind(new Intent().setClass(service, ControllerService.class)));
    assertEquals(0, svc.initialize(1));
    assertTrue(svc.registerListener(0, "app", rec));
    // Registering reports the slot's current state at once.
    assertEquals("state 0,2", rec.take(""));
    assertFalse(svc.registerListener(7, "app", new Recorder()));
    assertTrue(svc.unregisterListener("app"));
    assertFalse(svc.unregisterListener("app"));
  }

  @Test
  public void pluginInputReachesTheSlotsListeners() throws Exception {
    svc.registerListener(0, "app", rec);
    setInt(h, 3, 3);
    setInt(h, 4, 85);
    dispatchKeyEvent(h, 64, 0);
    dispatchPositionEvent(h, 1, 1, 2, 3);
    dispatchRotationEvent(h, 1, 4, 5, 6, 0);
    dispatchRotationEvent(h, 0, 0, 0, 0.5f, 1);
    dispatchUpdateStateEvent(h);
    dispatchUpdateStateEvent(h);
    // Order traced: key 64 gives button 1, position index 1 gives accel, and rotation index 1
    // gives gyro with w dropped. Rotation index 0 gives a trigger touch, with its axes still 0,
    // then orientation. The first tick reports the new state 3, then a value whose low byte 0x55
    // is the 85 on field 4; the second tick repeats only that value.
    assertEquals("state 0,2\nbutton 0,1,true\naccel 0,1.0,2.0,3.0\ngyro 0,4.0,5.0,6.0\ntouch 0,-1,2,0.0,0.0\n"
        + "orientation 0,0.0,0.0,0.5,1.0\nstate 0,3\nstate 0,180f0055\nstate 0,180f0055", rec.take(""));
  }

  @Test
  public void recenterSendsMessage2OrWritesTheCommandFrameToTheStream() throws Exception {
    BluetoothGatt gatt = openBle(XDeviceApi.sDeviceManager.getDevice(h).stream);
    PluginProbe.takeLog(h);
    // A zero argument goes to the plug-in as message 2,0,0.
    svc.recenter(0);
    assertEquals("message 2,0,0", PluginProbe.takeLog(h));
    svc.recenter(0x0302A100);
    // 0x0302A100 is written without its lowest byte, the other three lowest first: 0xA1, 2, 3,
    // padded to 20 bytes. Nothing reaches the plug-in.
    assertArrayEquals(Arrays.copyOf(new byte[] {(byte) 0xA1, 2, 3}, 20), shadowOf(gatt).getLatestWrittenBytes());
    assertEquals("", PluginProbe.takeLog(h));
  }

  @Test
  public void buttonsFollowTheSlotsMapping() throws Exception {
    Recorder vr = new Recorder();
    svc.registerListener(0, "a", rec);
    svc.registerListener(2, "b", vr);
    // Traced against the expected lines for slot 0: 64→1, 16→2, 32→3, 0→4, 256→5, 512→6, and 1, 2,
    // 4 and 8 all map to 1. The last call (64 with 1) is a release.
    for (int code : new int[] {64, 16, 32, 0, 256, 512, 1, 2, 4, 8}) dispatchKeyEvent(h, code, 0);
    dispatchKeyEvent(h, 64, 1);
    assertEquals("button 0,1,true\nbutton 0,2,true\nbutton 0,3,true\nbutton 0,4,true\nbutton 0,5,true\n"
        + "button 0,6,true\n" + "button 0,1,true\n".repeat(4) + "button 0,1,false", rec.take("button"));
    int v = getInputDeviceHandle("VRDevice");
    // The VRDevice handle feeds slot 2 with its own mapping: 1→1, 8→4, 32→6, 128→8.
    for (int code : new int[] {1, 8, 32, 128}) dispatchKeyEvent(v, code, 0);
    assertEquals("button 2,1,true\nbutton 2,4,true\nbutton 2,6,true\nbutton 2,8,true", vr.take("button"));
  }

  @Test
  public void touchDownMoveUpOnAxes2And3In0To1YInvertedTriggerOnAxes0And1() throws Exception {
    svc.registerListener(0, "app", rec);
    dispatchAxisEvent(h, 0, 0.5f); // trigger x and y
    dispatchAxisEvent(h, 1, -0.25f); // trigger y
    // Touch axes run from -1 to 1 and map to 0..1 with y inverted. x=-0.5 gives (-0.5+1)/2=0.25,
    // and y=-0.5 gives (1+0.5)/2=0.75.
    dispatchAxisEvent(h, 2, -0.5f);
    dispatchAxisEvent(h, 3, -0.5f);
    dispatchKeyEvent(h, 1 << 16, 0);
    dispatchRotationEvent(h, 0, 0, 0, 0, 1); // the first change only turns down into move
    // 1.4 maps to (1.4+1)/2=1.2 but is heard as 1.0, held to the 0..1 range; y=1 gives 0.
    dispatchAxisEvent(h, 2, 1.4f);
    dispatchAxisEvent(h, 3, 1);
    dispatchRotationEvent(h, 0, 0, 0, 0, 1);
    dispatchKeyEvent(h, 1 << 16, 1);
    // Each rotation event sends a trigger touch (finger -1, action 2) carrying axes 0 and 1. The
    // second rotation also moves the finger, and key up ends the touch with action 3.
    assertEquals("touch 0,0,1,0.25,0.75\ntouch 0,-1,2,0.5,-0.25\ntouch 0,-1,2,0.5,-0.25\n"
        + "touch 0,0,2,1.0,0.0\ntouch 0,0,3,1.0,0.0", rec.take("touch"));
  }

  @Test
  public void optionsTurnKindsOff() throws Exception {
    // rec asks only for orientation and gyro, and other only for touch and accel, so the same
    // events split between them.
    Recorder other = new Recorder();
    (rec.options = new ControllerListenerOptions()).enableOrientation = rec.options.enableGyro = true;
    (other.options = new ControllerListenerOptions()).enableTouch = other.options.enableAccel = true;
    svc.registerListener(0, "a", rec);
    svc.registerListener(0, "b", other);
    // Drops the state lines heard on registering.
    rec.take("");
    other.take("");
    dispatchKeyEvent(h, 1 << 16, 0);
    dispatchRotationEvent(h, 0, 0, 0, 0, 1);
    dispatchRotationEvent(h, 1, 1, 1, 1, 0);
    dispatchPositionEvent(h, 1, 2, 2, 2);
    assertEquals("orientation 0,0.0,0.0,0.0,1.0\ngyro 0,1.0,1.0,1.0", rec.take(""));
    assertEquals("touch 0,0,1,0.0,0.0\ntouch 0,-1,2,0.0,0.0\naccel 0,2.0,2.0,2.0", other.take(""));
  }

  @Test
  public void pausedOrForeignHandleGetsNothing() throws Exception {
    svc.registerListener(0, "app", rec);
    rec.take("");
    // Slot 0's connection, reached through the stub so the test can call it directly and pause it.
    ControllerConnection c0 = ((ControllerService.StubCS) svc).getConnection(0);
    int h1 = getInputDeviceHandle("XCobra-1");
    dispatchKeyEvent(h1, 64, 0);
    // Even when called directly, slot 0's connection ignores a key from XCobra-1's handle.
    c0.dispatchKeyEvent(h1, 64, 0);
    // While paused, the connection drops both keys and state ticks from its own handle.
    c0.mIsPaused = true;
    dispatchKeyEvent(h, 64, 0);
    dispatchUpdateStateEvent(h);
    assertEquals("", rec.take(""));
  }
}
