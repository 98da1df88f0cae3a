// Stand-in for Google's VR controller API (com.google.vr.vrcore.controller.api), which no
// package registry serves; written from this project's callers, with only what they use.
package com.google.vr.vrcore.controller.api;

import android.os.Parcel;

/** An accelerometer reading. */
public class ControllerAccelEvent extends ControllerEvent {
  public float x;
  public float y;
  public float z;

  public ControllerAccelEvent() {}

  protected ControllerAccelEvent(Parcel in) {
    super(in);
    x = in.readFloat();
    y = in.readFloat();
    z = in.readFloat();
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeFloat(x);
    out.writeFloat(y);
    out.writeFloat(z);
  }

  public static final Creator<ControllerAccelEvent> CREATOR = new Creator<ControllerAccelEvent>() {
    @Override
    public ControllerAccelEvent createFromParcel(Parcel in) {
      return new ControllerAccelEvent(in);
    }

    @Override
    public ControllerAccelEvent[] newArray(int size) {
      return new ControllerAccelEvent[size];
    }
  };
}
