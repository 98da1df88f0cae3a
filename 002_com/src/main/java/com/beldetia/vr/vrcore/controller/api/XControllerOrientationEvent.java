/*
 * Carries an orientation quaternion after the base fields, with qw written and read last, so the
 * identity crosses the Parcel as 0, 0, 0, 1. The Parcel constructor reads in the order
 * writeToParcel writes, through super first.
 */
package com.beldetia.vr.vrcore.controller.api;

import android.os.Parcel;

/** The controller's orientation as a quaternion. */
public class XControllerOrientationEvent extends XControllerEvent {
	public float qx;
	public float qy;
	public float qz;
	public float qw;

	public XControllerOrientationEvent() {}

	protected XControllerOrientationEvent(Parcel in) {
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

	public static final Creator<XControllerOrientationEvent> CREATOR = new Creator<XControllerOrientationEvent>() {
		@Override
		public XControllerOrientationEvent createFromParcel(Parcel in) {
			return new XControllerOrientationEvent(in);
		}

		@Override
		public XControllerOrientationEvent[] newArray(int size) {
			return new XControllerOrientationEvent[size];
		}
	};
}
