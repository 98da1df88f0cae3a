// Stand-in for Google's VR controller API (com.google.vr.vrcore.controller.api), which no
// package registry serves; written from this project's callers, with only what they use.
package com.google.vr.vrcore.controller.api;

/** Names of the controller connection states. */
public class ControllerStates {
  public static String toString(int state) {
    switch (state) {
      case 0:
        return "DISCONNECTED";
      case 1:
        return "SCANNING";
      case 2:
        return "CONNECTING";
      case 3:
        return "CONNECTED";
      default:
        return "[UNKNOWN CONTROLLER STATE: " + state + "]";
    }
  }
}
