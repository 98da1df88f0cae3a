/*
 * Carries one touch contact after the base fields: fingerId and action as ints, then x and y as
 * floats. The Parcel constructor reads in the order writeToParcel writes, through super first, and
 * CREATOR rebuilds the event.
 */
package com.beldetia.vr.vrcore.controller.api;

import android.os.Parcel;

/** A touchpad contact, or the trigger (fingerId -1). */
public class XControllerTouchEvent extends XControllerEvent {
	public int fingerId;
	public int action;
	public float x;
	public float y;

	public XControllerTouchEvent() {}

	protected XControllerTouchEvent(Parcel in) {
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

	public static final Creator<XControllerTouchEvent> CREATOR = new Creator<XControllerTouchEvent>() {
		@Override
		public XControllerTouchEvent createFromParcel(Parcel in) {
			return new XControllerTouchEvent(in);
		}

		@Override
		public XControllerTouchEvent[] newArray(int size) {
			return new XControllerTouchEvent[size];
		}
	};
}
