/*
 * Carries a gyroscope reading as three floats after the base fields. The Parcel constructor reads
 * in the order writeToParcel writes: controller id and timestamp through super, then x, y and z.
 * CREATOR rebuilds the event on the receiving side.
 */
package com.beldetia.vr.vrcore.controller.api;

import android.os.Parcel;

/** A gyroscope reading. */
public class XControllerGyroEvent extends XControllerEvent {
	public float x;
	public float y;
	public float z;

	public XControllerGyroEvent() {}

	protected XControllerGyroEvent(Parcel in) {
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

	public static final Creator<XControllerGyroEvent> CREATOR = new Creator<XControllerGyroEvent>() {
		@Override
		public XControllerGyroEvent createFromParcel(Parcel in) {
			return new XControllerGyroEvent(in);
		}

		@Override
		public XControllerGyroEvent[] newArray(int size) {
			return new XControllerGyroEvent[size];
		}
	};
}
