// Stand-in for Google's VR controller API (com.google.vr.vrcore.controller.api), which no
// package registry serves; written from this project's callers, with only what they use.
package com.google.vr.vrcore.controller.api;

import android.os.Parcel;

/** A button (numbered from 1) going down or up. */
public class ControllerButtonEvent extends ControllerEvent {
  public int button;
  public boolean down;

  public ControllerButtonEvent() {}

  protected ControllerButtonEvent(Parcel in) {
    super(in);
    button = in.readInt();
    down = in.readInt() != 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeInt(button);
    out.writeInt(down ? 1 : 0);
  }

  public static final Creator<ControllerButtonEvent> CREATOR = new Creator<ControllerButtonEvent>() {
    @Override
    public ControllerButtonEvent createFromParcel(Parcel in) {
      return new ControllerButtonEvent(in);
    }

    @Override
    public ControllerButtonEvent[] newArray(int size) {
      return new ControllerButtonEvent[size];
    }
  };
}
