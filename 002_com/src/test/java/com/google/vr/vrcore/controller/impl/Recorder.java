/*
 * Implements the controller listener a VR app would register, turning each callback into one text
 * line so tests compare whole sequences as strings. State is printed in hex, and other events list
 * their fields after the kind. The button-V1, event-packet and recenter callbacks record nothing.
 * getOptions hands the service whatever options the test set, which is null by default.
 */
package com.google.vr.vrcore.controller.impl;

import com.google.vr.vrcore.controller.api.*;

import java.util.ArrayList;
import java.util.List;

/** A VR app's listener: notes each call as a line ("button 0,1,true"), printed too when echo is on. */
public class Recorder extends IControllerListener.Stub {
  public ControllerListenerOptions options;
  public boolean echo;
  private final List<String> lines = new ArrayList<>();

  /** The lines heard since the last take that start with prefix, one per line; clears them all. */
  public String take(String prefix) {
    StringBuilder b = new StringBuilder();
    // A newline goes only between matches, so no match yields the empty string.
    for (String l : lines) if (l.startsWith(prefix)) b.append(b.length() > 0 ? "\n" : "").append(l);
    // Clears every line, matching or not, so a filtered take also discards the lines it skipped.
    lines.clear();
    return b.toString();
  }

  private void note(String kind, Object... v) {
    StringBuilder b = new StringBuilder(kind);
    // Writes the kind, a space, then the values comma-separated: note("button", 0, 1, true) gives
    // button 0,1,true.
    for (int i = 0; i < v.length; i++) b.append(i == 0 ? " " : ",").append(v[i]);
    if (echo) System.out.println(b);
    lines.add(b.toString());
  }

  @Override public int getApiVersion() { return 1; }
  @Override public ControllerListenerOptions getOptions() { return options; }
  @Override public void onControllerStateChanged(int id, int state) { note("state", id, Integer.toHexString(state)); }
  @Override public void deprecatedOnControllerTouchEvent(ControllerTouchEvent e) { note("touch", e.controllerId, e.fingerId, e.action, e.x, e.y); }
  @Override public void deprecatedOnControllerButtonEvent(ControllerButtonEvent e) { note("button", e.controllerId, e.button, e.down); }
  @Override public boolean deprecatedOnControllerButtonEventV1(ControllerButtonEvent e) { return false; }
  @Override public void deprecatedOnControllerOrientationEvent(ControllerOrientationEvent e) { note("orientation", e.controllerId, e.qx, e.qy, e.qz, e.qw); }
  @Override public void deprecatedOnControllerAccelEvent(ControllerAccelEvent e) { note("accel", e.controllerId, e.x, e.y, e.z); }
  @Override public void deprecatedOnControllerGyroEvent(ControllerGyroEvent e) { note("gyro", e.controllerId, e.x, e.y, e.z); }
  @Override public void onControllerEventPacket(ControllerEventPacket p) {}
  @Override public void onControllerRecentered(ControllerOrientationEvent e) {}
}
