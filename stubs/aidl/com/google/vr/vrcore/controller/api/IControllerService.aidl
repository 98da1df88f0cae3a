// Stand-in for Google's VR controller API (com.google.vr.vrcore.controller.api), which no
// package registry serves; written from this project's callers, with only what they use.
package com.google.vr.vrcore.controller.api;

import com.google.vr.vrcore.controller.api.IControllerListener;

/** The controller service a VR app binds: recenter, and listeners per controller id. */
interface IControllerService {
    int initialize(int apiVersion);
    void recenter(int controllerId);
    boolean registerListener(int controllerId, String key, IControllerListener listener);
    boolean unregisterListener(String key);
}
