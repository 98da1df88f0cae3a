// Stand-in for Google's VR controller API (com.google.vr.vrcore.controller.api), which no
// package registry serves; written from this project's callers, with only what they use.
package com.google.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

/** The kinds of events a listener wants. */
public class ControllerListenerOptions implements Parcelable {
  public boolean enableGestures;
  public boolean enableGyro;
  public boolean enableAccel;
  public boolean enableOrientation;
  public boolean enableTouch;

  public ControllerListenerOptions() {}

  protected ControllerListenerOptions(Parcel in) {
    enableGestures = in.readInt() != 0;
    enableGyro = in.readInt() != 0;
    enableAccel = in.readInt() != 0;
    enableOrientation = in.readInt() != 0;
    enableTouch = in.readInt() != 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(enableGestures ? 1 : 0);
    out.writeInt(enableGyro ? 1 : 0);
    out.writeInt(enableAccel ? 1 : 0);
    out.writeInt(enableOrientation ? 1 : 0);
    out.writeInt(enableTouch ? 1 : 0);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<ControllerListenerOptions> CREATOR = new Creator<ControllerListenerOptions>() {
    @Override
    public ControllerListenerOptions createFromParcel(Parcel in) {
      return new ControllerListenerOptions(in);
    }

    @Override
    public ControllerListenerOptions[] newArray(int size) {
      return new ControllerListenerOptions[size];
    }
  };
}
