/*
 * Carries an accelerometer reading as three floats after the base fields. The Parcel constructor
 * reads in the order writeToParcel writes: controller id and timestamp through super, then x, y
 * and z. CREATOR rebuilds the event on the receiving side.
 */
package com.beldetia.vr.vrcore.controller.api;

import android.os.Parcel;

/** An accelerometer reading. */
public class XControllerAccelEvent extends XControllerEvent {
	public float x;
	public float y;
	public float z;

	public XControllerAccelEvent() {}

	protected XControllerAccelEvent(Parcel in) {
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

	public static final Creator<XControllerAccelEvent> CREATOR = new Creator<XControllerAccelEvent>() {
		@Override
		public XControllerAccelEvent createFromParcel(Parcel in) {
			return new XControllerAccelEvent(in);
		}

		@Override
		public XControllerAccelEvent[] newArray(int size) {
			return new XControllerAccelEvent[size];
		}
	};
}
