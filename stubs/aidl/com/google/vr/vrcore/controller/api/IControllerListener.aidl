// Stand-in for Google's VR controller API (com.google.vr.vrcore.controller.api), which no
// package registry serves; written from this project's callers, with only what they use.
package com.google.vr.vrcore.controller.api;

import com.google.vr.vrcore.controller.api.ControllerAccelEvent;
import com.google.vr.vrcore.controller.api.ControllerButtonEvent;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.google.vr.vrcore.controller.api.ControllerGyroEvent;
import com.google.vr.vrcore.controller.api.ControllerListenerOptions;
import com.google.vr.vrcore.controller.api.ControllerOrientationEvent;
import com.google.vr.vrcore.controller.api.ControllerTouchEvent;

/** What a controller service tells a registered listener. */
interface IControllerListener {
    int getApiVersion();
    ControllerListenerOptions getOptions();
    void onControllerStateChanged(int controllerId, int state);
    void deprecatedOnControllerTouchEvent(in ControllerTouchEvent event);
    void deprecatedOnControllerButtonEvent(in ControllerButtonEvent event);
    boolean deprecatedOnControllerButtonEventV1(in ControllerButtonEvent event);
    void deprecatedOnControllerOrientationEvent(in ControllerOrientationEvent event);
    void deprecatedOnControllerAccelEvent(in ControllerAccelEvent event);
    void deprecatedOnControllerGyroEvent(in ControllerGyroEvent event);
    void onControllerEventPacket(in ControllerEventPacket packet);
    void onControllerRecentered(in ControllerOrientationEvent event);
}
