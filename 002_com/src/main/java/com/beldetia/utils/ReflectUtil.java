package com.beldetia.utils;

import java.lang.reflect.Field;

/** Reflection helpers. */
public class ReflectUtil {
	/** The value of a static field of the named class. */
	public static Object getField(String className, String fieldName) throws Exception {
		Field field = Class.forName(className).getDeclaredField(fieldName);
		// Lets private fields be read. A non-static field makes get(null) throw
		// NullPointerException.
		field.setAccessible(true);
		return field.get(null);
	}
}
