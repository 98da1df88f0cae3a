// Stand-in for Google's VR controller API (com.google.vr.vrcore.controller.api), which no
// package registry serves; written from this project's callers, with only what they use.
package com.google.vr.vrcore.controller.api;

import android.os.Parcel;

/** A touchpad contact, or the trigger (fingerId -1). */
public class ControllerTouchEvent extends ControllerEvent {
  public static final int ACTION_DOWN = 1;
  public static final int ACTION_MOVE = 2;
  public static final int ACTION_UP = 3;

  public int fingerId;
  public int action;
  public float x;
  public float y;

  public ControllerTouchEvent() {}

  protected ControllerTouchEvent(Parcel in) {
    super(in);
    fingerId = in.readInt();
    action = in.readInt();
    x = in.readFloat();
    y = in.readFloat();
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeInt(fingerId);
    out.writeInt(action);
    out.writeFloat(x);
    out.writeFloat(y);
  }

  public static final Creator<ControllerTouchEvent> CREATOR = new Creator<ControllerTouchEvent>() {
    @Override
    public ControllerTouchEvent createFromParcel(Parcel in) {
      return new ControllerTouchEvent(in);
    }

    @Override
    public ControllerTouchEvent[] newArray(int size) {
      return new ControllerTouchEvent[size];
    }
  };
}
