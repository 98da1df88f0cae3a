/*
 * Runs a real ControllerService and a game-side XDeviceApi in one JVM, with the game bound to the
 * service through a Robolectric shadow. setUp builds the service first, sets its DeviceManager
 * aside and clears the statics before it inits the game, so the two managers stay apart. The tests
 * check that events, buffer writes, pause and stop each reach the right side.
 */
package com.beldetia.hardware;

import static com.beldetia.sdk.XDeviceApi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.*;
import android.os.RemoteException;

import com.beldetia.sdk.*;
import com.google.vr.vrcore.controller.api.*;
import com.google.vr.vrcore.controller.impl.ControllerService;
import com.google.vr.vrcore.controller.impl.ControllerServiceTest;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

/** A game in ANDROID_DEFAULT mode using the xdevice_service app's ControllerService. */
@RunWith(RobolectricTestRunner.class)
public class ControllerClientTest {
  Application app = RuntimeEnvironment.getApplication();
  DeviceManager service, game;
  int h0;

  @Before
  public void setUp() throws Exception {
    SdkTestSupport.reset();
    Intent bind = new Intent(ControllerService.ACTION_BIND);
    final IControllerService real = IControllerService.Stub.asInterface(
        Robolectric.buildService(ControllerService.class, bind).create().get().onBind(bind));
    // Service and game share XDeviceApi's statics here (one JVM): the service keeps its own manager.
    service = XDeviceApi.sDeviceManager;
    // Clearing both statics makes the next init build a fresh manager for the game instead of
    // reusing the service's manager.
    XDeviceApi.sDeviceManager = null;
    XDeviceApi.sIsInited = false;
    h0 = getInputDeviceHandle("XCobra-0");
    setInt(h0, 3, 0);
    IControllerService.Stub binder = new IControllerService.Stub() {
      public int initialize(int v) throws RemoteException { return real.initialize(v); }
      public boolean registerListener(int id, String k, IControllerListener l) throws RemoteException { return real.registerListener(id, k, l); }
      public boolean unregisterListener(String k) throws RemoteException { return real.unregisterListener(k); }
      // The service reads XDeviceApi.sDeviceManager, so recenter runs with the service's manager
      // swapped in and puts the game's manager back even if the call throws.
      public void recenter(int id) throws RemoteException {
        DeviceManager caller = XDeviceApi.sDeviceManager;
        XDeviceApi.sDeviceManager = service;
        try { real.recenter(id); } finally { XDeviceApi.sDeviceManager = caller; }
      }
    };
    // Makes bindService for this action and package resolve to the forwarding stub.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind.setPackage("com.beldetia.xdevice_service"),
        new ComponentName("com.beldetia.xdevice_service", ControllerService.class.getName()), binder);
    shadowOf(app).declareActionUnbindable("com.beldetia.blob_service.BIND"); // not this test's service
    // init must return 0, and idling the main looper then delivers the bind, so the game holds the
    // service once setUp ends.
    assertEquals(0, XDeviceApi.init(app, DeviceVersion.DEVELOPMENT_KIT_3, LaunchMode.ANDROID_DEFAULT));
    ShadowLooper.idleMainLooper();
    game = XDeviceApi.sDeviceManager;
  }

  @After
  public void tearDown() throws Exception { SdkTestSupport.reset(); }

  @Test
  public void gameBindsTheServiceAndFeedsEachSlotsOwnHandle() throws Exception {
    assertNotNull(game.getControllerService());
    dispatchKeyEvent(h0, 64, 0);
    dispatchRotationEvent(h0, 0, 0, 0, 0.5f, 1);
    // One key event and one rotation event on h0 must log these four lines, in this order; taking
    // the log empties it for the checks that follow.
    assertEquals("button 64,0\ntouch -1,1,0,0\nrotation 0,0,0.5,1\ncontrollerState", PluginProbe.takeLog(h0));
    int vr = getInputDeviceHandle("VRDevice");
    dispatchKeyEvent(vr, 8, 0);
    assertEquals("button 8,0", PluginProbe.takeLog(vr));
    // Neither the second controller slot nor h0 may pick up the other handle's key event.
    assertEquals("", PluginProbe.takeLog(getInputDeviceHandle("XCobra-1")) + PluginProbe.takeLog(h0));

    // The BLE stream is on the service's slot and the game's slot has none, so the game's write
    // has to pass through the service to reach the GATT.
    BluetoothGatt gatt = ControllerServiceTest.openBle(service.getDevice(h0).stream);
    assertNull(game.getDevice(h0).stream);
    XDeviceApi.sendDeviceBuffer(h0, new byte[] {9, 7, 5, 3}, 1, 2);
    // Offset 1 and length 2 pick the bytes 7 and 5, which are written padded with zeros to 20
    // bytes.
    assertArrayEquals(java.util.Arrays.copyOf(new byte[] {7, 5}, 20), shadowOf(gatt).getLatestWrittenBytes());

    // While paused, a key event logs no button line; after onResume the same event logs one again.
    game.onPause();
    dispatchKeyEvent(h0, 64, 1);
    assertFalse(PluginProbe.takeLog(h0).contains("button"));
    game.onResume();
    dispatchKeyEvent(h0, 64, 1);
    assertTrue(PluginProbe.takeLog(h0).endsWith("\nbutton 64,1"));

    game.stop();
    // stop must unbind the same connection the game bound and drop its reference to the service.
    assertTrue(shadowOf(app).getUnboundServiceConnections().contains(game.mControllerServiceCnn));
    assertNull(game.getControllerService());
  }

  @Test
  public void trackingReportsGoToField4OtherStatesToField3() throws Exception {
    StringBuilder told = new StringBuilder();
    DeviceConnection slot = game.getDevice(h0);
    slot.setOnDeviceConnectedStateListener(s -> told.append(s).append(';'));
    IControllerListener l = slot.getControllerListener();
    // 0x180FFFFE sets field 4 to -2 and gives no connection notice.
    l.onControllerStateChanged(0, 0x180FFFFE);
    assertEquals(-2, getInt(h0, 4, 0));
    l.onControllerStateChanged(0, 3);
    l.onControllerStateChanged(0, 3);
    l.onControllerStateChanged(0, 2);
    l.onControllerStateChanged(1, 3);
    // The two 3s give a single notice 0 and the 2 gives -1, while the call for controller 1 leaves
    // field 3 at 2.
    assertEquals(2, getInt(h0, 3, 0));
    assertEquals("0;-1;", told.toString());
  }
}
