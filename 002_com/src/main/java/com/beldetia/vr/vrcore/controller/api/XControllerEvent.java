/*
 * Writes the controller id and then the nanosecond timestamp. Subclasses call super first, both in
 * the Parcel constructor and in writeToParcel, so that their own fields follow in the same order.
 */
package com.beldetia.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

/** Base of the controller events: which controller sent it, and when. */
public abstract class XControllerEvent implements Parcelable {
	public int controllerId;
	public long timestampNanos;

	protected XControllerEvent() {}

	protected XControllerEvent(Parcel in) {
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
