// Stand-in for Google's VR controller API (com.google.vr.vrcore.controller.api), which no
// package registry serves; written from this project's callers, with only what they use.
package com.google.vr.vrcore.controller.api;

import android.os.Parcel;

/** A gyroscope reading. */
public class ControllerGyroEvent extends ControllerEvent {
  public float x;
  public float y;
  public float z;

  public ControllerGyroEvent() {}

  protected ControllerGyroEvent(Parcel in) {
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

  public static final Creator<ControllerGyroEvent> CREATOR = new Creator<ControllerGyroEvent>() {
    @Override
    public ControllerGyroEvent createFromParcel(Parcel in) {
      return new ControllerGyroEvent(in);
    }

    @Override
    public ControllerGyroEvent[] newArray(int size) {
      return new ControllerGyroEvent[size];
    }
  };
}
