package com.beldetia.vr.vrcore.controller.api;

import com.beldetia.vr.vrcore.controller.api.IXControllerListener;

/** The controller service a VR app binds: recenter, and listeners per controller id. */
interface IXControllerService {
    int initialize(int apiVersion);
    void recenter(int controllerId);
    boolean registerListener(int controllerId, String key, IXControllerListener listener);
    boolean unregisterListener(String key);
}
