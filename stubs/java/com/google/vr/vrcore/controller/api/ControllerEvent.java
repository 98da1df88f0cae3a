// Stand-in for Google's VR controller API (com.google.vr.vrcore.controller.api), which no
// package registry serves; written from this project's callers, with only what they use.
package com.google.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

/** Base of the controller events: which controller sent it, and when. */
public abstract class ControllerEvent implements Parcelable {
  public int controllerId;
  public long timestampNanos;

  protected ControllerEvent() {}

  protected ControllerEvent(Parcel in) {
    controllerId = in.readInt();
    timestampNanos = in.readLong();
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(controllerId);
    out.writeLong(timestampNanos);
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
