package com.beldetia.btconfig.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether another app is installed on this device.
 */
public class ServicceIsExist {
	public static boolean isAvilible(Context context, String packageName) {
		try {
			// Flags 0 ask for no extra package data; only a missing package gives false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
