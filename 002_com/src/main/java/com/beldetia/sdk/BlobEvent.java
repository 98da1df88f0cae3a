/*
 * Holds one tracker event and copies it through a Parcel field by field. The order in which the
 * fields are read in the Parcel constructor matches the order in which writeToParcel writes them.
 */
package com.beldetia.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/** One tracker event: a blob's position (eventId 0) or the IMU's rotation (eventId 1). */
public class BlobEvent implements Parcelable {
	public int eventId;
	public int blobId;
	public boolean isFound;
	public float x, y, z, w;

	public BlobEvent() {
	}

	/**
	 * Must read in the same order that writeToParcel writes: eventId, blobId, isFound, then x, y,
	 * z and w.
	 */
	protected BlobEvent(Parcel in) {
		eventId = in.readInt();
		blobId = in.readInt();
		// The boolean is sent as an int, and any non-zero value reads back as true.
		isFound = in.readInt() != 0;
		x = in.readFloat();
		y = in.readFloat();
		z = in.readFloat();
		w = in.readFloat();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(eventId);
		out.writeInt(blobId);
		// isFound is written as 1 or 0 to match the int read in the constructor.
		out.writeInt(isFound ? 1 : 0);
		out.writeFloat(x);
		out.writeFloat(y);
		out.writeFloat(z);
		out.writeFloat(w);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<BlobEvent> CREATOR = new Creator<BlobEvent>() {
		@Override
		public BlobEvent createFromParcel(Parcel in) {
			return new BlobEvent(in);
		}

		@Override
		public BlobEvent[] newArray(int size) {
			return new BlobEvent[size];
		}
	};
}
