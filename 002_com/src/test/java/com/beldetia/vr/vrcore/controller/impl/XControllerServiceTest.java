/*
 * Mirrors ControllerServiceTest for XControllerService. Only an intent with its bind action gets a
 * binder, and registration is accepted for slot 0 and 2 but refused for 7. Plug-in keys and state
 * ticks reach the listener as X* events, and recenter either messages the plug-in or writes a
 * command frame to the slot's BLE stream. Unregister succeeds once per key.
 */
package com.beldetia.vr.vrcore.controller.impl;

import static com.beldetia.sdk.XDeviceApi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import com.beldetia.sdk.*;
import com.beldetia.vr.vrcore.controller.api.*;
import com.google.vr.vrcore.controller.impl.ControllerServiceTest;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class XControllerServiceTest {
  final StringBuilder heard = new StringBuilder();

  @Before
  public void setUp() throws Exception { SdkTestSupport.reset(); }

  @After
  public void tearDown() throws Exception { SdkTestSupport.reset(); }

  @Test
  public void bindRegisterInputAndRecenterThroughIXControllerService() throws Exception {
    Intent bind = new Intent(XControllerService.ACTION_BIND);
    XControllerService service = Robolectric.buildService(XControllerService.class, bind).create().get();
    assertNull(service.onBind(new Intent("com.example.OTHER")));
    // An explicit intent to this class without the bind action still gets null.
    assertNull(service.onBind(new Intent().setClass(service, XControllerService.class)));
    IXControllerService svc = IXControllerService.Stub.asInterface(service.onBind(bind));
    int h = getInputDeviceHandle("XCobra-0");
    IXControllerListener app = new IXControllerListener.Stub() {
      public int getApiVersion() { return 1; }
      public XControllerListenerOptions getOptions() { return null; }
      public void onControllerStateChanged(int id, int state) { heard.append("state " + id + "," + Integer.toHexString(state) + ";"); }
      public void deprecatedOnControllerTouchEvent(XControllerTouchEvent e) {}
      public void deprecatedOnControllerButtonEvent(XControllerButtonEvent e) { heard.append("button " + e.controllerId + "," + e.button + "," + e.down + ";"); }
      public boolean deprecatedOnControllerButtonEventV1(XControllerButtonEvent e) { return false; }
      public void deprecatedOnControllerOrientationEvent(XControllerOrientationEvent e) {}
      public void deprecatedOnControllerAccelEvent(XControllerAccelEvent e) {}
      public void deprecatedOnControllerGyroEvent(XControllerGyroEvent e) {}
      public void onControllerEventPacket(XControllerEventPacket p) {}
      public void onControllerRecentered(XControllerOrientationEvent e) {}
    };

    assertEquals(0, svc.initialize(1));
    // Field 3 is set to 0 before registering, so the first state heard is 0.
    setInt(h, 3, 0);
    assertTrue(svc.registerListener(0, "app", app));
    assertFalse(svc.registerListener(7, "app", app));
    setInt(h, 3, 3);
    setInt(h, 4, 85);
    dispatchKeyEvent(h, 64, 0);
    dispatchUpdateStateEvent(h);
    // Changes made after registering are heard only at the update tick: first the bare 3, then a
    // value whose low byte 0x55 is the 85 set on field 4.
    assertEquals("state 0,0;button 0,1,true;state 0,3;state 0,180f0055;", heard.toString());
    assertTrue(svc.registerListener(2, "vr", app));
    dispatchKeyEvent(getInputDeviceHandle("VRDevice"), 128, 0); // the last passby key
    assertTrue(heard.toString(), heard.toString().endsWith("button 2,8,true;"));

    // Opens the slot's BLE stream on Robolectric's GATT so recenter has somewhere to write.
    BluetoothGatt gatt = ControllerServiceTest.openBle(XDeviceApi.sDeviceManager.getDevice(h).stream);
    PluginProbe.takeLog(h);
    svc.recenter(0);
    assertEquals("message 2,0,0", PluginProbe.takeLog(h));
    // 0x00BB0000 is written without its lowest byte, the other three lowest first (0x00, 0xBB,
    // 0x00), padded to 20 bytes.
    svc.recenter(0x00BB0000);
    assertArrayEquals(java.util.Arrays.copyOf(new byte[] {0, (byte) 0xBB}, 20), shadowOf(gatt).getLatestWrittenBytes());

    assertTrue(svc.unregisterListener("app"));
    // A second unregister of the same key returns false.
    assertFalse(svc.unregisterListener("app"));
  }
}
