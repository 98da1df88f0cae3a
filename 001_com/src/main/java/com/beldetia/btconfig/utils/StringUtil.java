package com.beldetia.btconfig.utils;

/**
 * String helpers shared by the bt_bind app and the device SDK.
 */
public class StringUtil {
	public static boolean isNullOrEmpty(String s) {
		// A string of spaces is not empty here.
		return s == null || s.length() == 0;
	}
}
