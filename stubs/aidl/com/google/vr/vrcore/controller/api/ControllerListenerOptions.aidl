// Stand-in for Google's VR controller API (com.google.vr.vrcore.controller.api), which no
// package registry serves; written from this project's callers, with only what they use.
package com.google.vr.vrcore.controller.api;

parcelable ControllerListenerOptions;
