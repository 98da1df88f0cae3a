package com.beldetia.vr.vrcore.controller.api;

import com.beldetia.vr.vrcore.controller.api.XControllerAccelEvent;
import com.beldetia.vr.vrcore.controller.api.XControllerButtonEvent;
import com.beldetia.vr.vrcore.controller.api.XControllerEventPacket;
import com.beldetia.vr.vrcore.controller.api.XControllerGyroEvent;
import com.beldetia.vr.vrcore.controller.api.XControllerListenerOptions;
import com.beldetia.vr.vrcore.controller.api.XControllerOrientationEvent;
import com.beldetia.vr.vrcore.controller.api.XControllerTouchEvent;

/** What a controller service tells a registered listener. */
interface IXControllerListener {
    int getApiVersion();
    XControllerListenerOptions getOptions();
    void onControllerStateChanged(int controllerId, int state);
    void deprecatedOnControllerTouchEvent(in XControllerTouchEvent event);
    void deprecatedOnControllerButtonEvent(in XControllerButtonEvent event);
    boolean deprecatedOnControllerButtonEventV1(in XControllerButtonEvent event);
    void deprecatedOnControllerOrientationEvent(in XControllerOrientationEvent event);
    void deprecatedOnControllerAccelEvent(in XControllerAccelEvent event);
    void deprecatedOnControllerGyroEvent(in XControllerGyroEvent event);
    void onControllerEventPacket(in XControllerEventPacket packet);
    void onControllerRecentered(in XControllerOrientationEvent event);
}
