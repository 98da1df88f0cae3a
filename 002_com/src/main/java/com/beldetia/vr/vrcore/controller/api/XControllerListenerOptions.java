/*
 * Holds five flags that cross a Parcel as five ints. Each flag is written as 1 or 0, and any
 * nonzero int reads back as true.
 */
package com.beldetia.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

/** The kinds of events a listener wants. */
public class XControllerListenerOptions implements Parcelable {
	public boolean enableGestures;
	public boolean enableGyro;
	public boolean enableAccel;
	public boolean enableOrientation;
	public boolean enableTouch;

	public XControllerListenerOptions() {}

	/**
	 * The reads must follow writeToParcel exactly, in the order gestures, gyro, accel,
	 * orientation, touch; swapping two lines here swaps those flags on the receiving side, and the
	 * bytes on the wire stay the same.
	 */
	protected XControllerListenerOptions(Parcel in) {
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

	public static final Creator<XControllerListenerOptions> CREATOR = new Creator<XControllerListenerOptions>() {
		@Override
		public XControllerListenerOptions createFromParcel(Parcel in) {
			return new XControllerListenerOptions(in);
		}

		@Override
		public XControllerListenerOptions[] newArray(int size) {
			return new XControllerListenerOptions[size];
		}
	};
}
