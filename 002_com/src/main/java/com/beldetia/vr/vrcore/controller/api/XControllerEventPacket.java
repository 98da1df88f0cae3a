/*
 * Crosses a Parcel as nothing: the Parcel constructor reads no bytes and writeToParcel writes
 * none. Any field added here must be written and read on both sides together, or the data after it
 * in the Parcel misaligns.
 */
package com.beldetia.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

/** Events sent in one callback; this project sends it empty. */
public class XControllerEventPacket implements Parcelable {
	public XControllerEventPacket() {}

	protected XControllerEventPacket(Parcel in) {}

	@Override
	public void writeToParcel(Parcel out, int flags) {}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<XControllerEventPacket> CREATOR = new Creator<XControllerEventPacket>() {
		@Override
		public XControllerEventPacket createFromParcel(Parcel in) {
			return new XControllerEventPacket(in);
		}

		@Override
		public XControllerEventPacket[] newArray(int size) {
			return new XControllerEventPacket[size];
		}
	};
}
