// Stand-in for Google's VR controller API (com.google.vr.vrcore.controller.api), which no
// package registry serves; written from this project's callers, with only what they use.
package com.google.vr.vrcore.controller.api;

import android.os.Parcel;

/** The controller's orientation as a quaternion. */
public class ControllerOrientationEvent extends ControllerEvent {
  public float qx;
  public float qy;
  public float qz;
  public float qw;

  public ControllerOrientationEvent() {}

  protected ControllerOrientationEvent(Parcel in) {
    super(in);
    qx = in.readFloat();
    qy = in.readFloat();
    qz = in.readFloat();
    qw = in.readFloat();
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeFloat(qx);
    out.writeFloat(qy);
    out.writeFloat(qz);
    out.writeFloat(qw);
  }

  public static final Creator<ControllerOrientationEvent> CREATOR = new Creator<ControllerOrientationEvent>() {
    @Override
    public ControllerOrientationEvent createFromParcel(Parcel in) {
      return new ControllerOrientationEvent(in);
    }

    @Override
    public ControllerOrientationEvent[] newArray(int size) {
      return new ControllerOrientationEvent[size];
    }
  };
}
