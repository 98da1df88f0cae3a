package com.beldetia.sdk;

/** How the SDK runs: in a plain app, under the game engine, or as one of the service apps. */
public enum LaunchMode {
	ANDROID_DEFAULT,
	UNITY_ENGINE,
	DAYDREAM_SERVICE,
	BLOB_SERVICE;

	/** The mode with that ordinal. */
	public static LaunchMode valueOf(int value) {
		// A value outside 0..3 throws ArrayIndexOutOfBoundsException; reordering the constants
		// changes what each stored number means.
		return values()[value];
	}
}
