// Stand-in for Google's VR controller API (com.google.vr.vrcore.controller.api), which no
// package registry serves; written from this project's callers, with only what they use.
package com.google.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

/** Events sent in one callback; this project sends it empty. */
public class ControllerEventPacket implements Parcelable {
  public ControllerEventPacket() {}

  protected ControllerEventPacket(Parcel in) {}

  /**
   * Writes nothing, unlike the real packet, which parcels events.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {}

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<ControllerEventPacket> CREATOR = new Creator<ControllerEventPacket>() {
    @Override
    public ControllerEventPacket createFromParcel(Parcel in) {
      return new ControllerEventPacket(in);
    }

    @Override
    public ControllerEventPacket[] newArray(int size) {
      return new ControllerEventPacket[size];
    }
  };
}
