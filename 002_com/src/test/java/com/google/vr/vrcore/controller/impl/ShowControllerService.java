/*
 * A demonstration rather than a check: it asserts nothing. It prints each step as a '-- plug-in:'
 * line, followed by what the echoing Recorder heard, so the console shows how plug-in events
 * become controller callbacks. It resets SDK state itself at the start and at the end.
 */
package com.google.vr.vrcore.controller.impl;

import static com.beldetia.sdk.XDeviceApi.*;

import android.content.Intent;

import com.beldetia.sdk.SdkTestSupport;
import com.google.vr.vrcore.controller.api.IControllerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts ControllerService under Robolectric, binds it, registers a listener printing what it
 * receives and feeds plug-in events to controller 0:
 * mvn -q -pl 002_com -am test -Dtest=ShowControllerService -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ShowControllerService {
  @Test
  public void show() throws Exception {
    SdkTestSupport.reset();
    Intent bind = new Intent(ControllerService.ACTION_BIND);
    IControllerService svc = IControllerService.Stub.asInterface(
        Robolectric.buildService(ControllerService.class, bind).create().get().onBind(bind));
    int h = getInputDeviceHandle("XCobra-0");
    // Fields 3 and 4 are set to 3 and 85, which the state-tick step below labels as connected with
    // battery 85.
    setInt(h, 3, 3);
    setInt(h, 4, 85);
    Recorder app = new Recorder();
    // Echo makes note print each line as it is recorded, interleaved with the step labels.
    app.echo = true;
    System.out.println("initialize -> " + svc.initialize(1));
    System.out.println("registerListener(0) -> " + svc.registerListener(0, "show", app));
    step("key 64 down"); dispatchKeyEvent(h, 64, 0);
    step("key 64 up"); dispatchKeyEvent(h, 64, 1);
    // By the mapping ControllerServiceTest checks, axes 0.5 and -0.5 give a touch-down at
    // x=(0.5+1)/2=0.75 and y=(1+0.5)/2=0.75.
    step("touch at axes (0.5, -0.5)"); dispatchAxisEvent(h, 2, 0.5f); dispatchAxisEvent(h, 3, -0.5f); dispatchKeyEvent(h, 1 << 16, 0);
    step("rotation"); dispatchRotationEvent(h, 0, 0, 0.7071f, 0, 0.7071f);
    step("axes (1, 1), rotation"); dispatchAxisEvent(h, 2, 1); dispatchAxisEvent(h, 3, 1); dispatchRotationEvent(h, 0, 0, 0.7071f, 0, 0.7071f);
    step("touch up"); dispatchKeyEvent(h, 1 << 16, 1);
    step("accelerometer"); dispatchPositionEvent(h, 1, 0, 9.81f, 0);
    step("state tick (connected, battery 85)"); dispatchUpdateStateEvent(h);
    System.out.println("unregisterListener -> " + svc.unregisterListener("show"));
    SdkTestSupport.reset();
  }

  private static void step(String what) {
    System.out.println("-- plug-in: " + what);
  }
}
