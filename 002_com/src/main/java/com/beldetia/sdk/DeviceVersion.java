package com.beldetia.sdk;

import android.content.Context;
import android.os.Bundle;

import com.beldetia.utils.SystemUtil;

/** The development kit the SDK drives; its value is written to the context's device-version field. */
public enum DeviceVersion {
	UNKNOWN(0),
	DEVELOPMENT_KIT_3(3),
	DEVELOPMENT_KIT_4(4);

	private final int mValue;

	DeviceVersion(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	/** The version with that value, UNKNOWN for any other. */
	public static DeviceVersion valueOf(int value) {
		// Only 0, 3 and 4 match, so 1 or 5, for example, gives UNKNOWN.
		for (DeviceVersion v : values())
			if (v.mValue == value)
				return v;
		return UNKNOWN;
	}

	/** The version named by the app's device_version meta-data, else DEVELOPMENT_KIT_3. */
	public static DeviceVersion current(Context context) {
		Bundle metaData = SystemUtil.getApplicationMetaData(context);
		String name = metaData == null ? null : metaData.getString(XDeviceConstants.META_DATA_DEVICE_VERSION);
		// This is Enum's by-name valueOf: the meta-data must hold a constant name such as
		// "DEVELOPMENT_KIT_4", else it throws IllegalArgumentException.
		return name == null ? DEVELOPMENT_KIT_3 : valueOf(name);
	}
}
