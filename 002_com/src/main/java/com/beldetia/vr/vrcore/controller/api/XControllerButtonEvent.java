/*
 * Carries one button change after the base fields. down crosses the Parcel as an int, 1 for true
 * and 0 for false, and any nonzero int reads back as true.
 */
package com.beldetia.vr.vrcore.controller.api;

import android.os.Parcel;

/** A button (numbered from 1) going down or up. */
public class XControllerButtonEvent extends XControllerEvent {
	public int button;
	public boolean down;

	public XControllerButtonEvent() {}

	protected XControllerButtonEvent(Parcel in) {
		super(in);
		button = in.readInt();
		// The read order must match writeToParcel: button first, then the down flag.
		down = in.readInt() != 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(button);
		out.writeInt(down ? 1 : 0);
	}

	public static final Creator<XControllerButtonEvent> CREATOR = new Creator<XControllerButtonEvent>() {
		@Override
		public XControllerButtonEvent createFromParcel(Parcel in) {
			return new XControllerButtonEvent(in);
		}

		@Override
		public XControllerButtonEvent[] newArray(int size) {
			return new XControllerButtonEvent[size];
		}
	};
}
