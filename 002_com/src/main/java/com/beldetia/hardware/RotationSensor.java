package com.beldetia.hardware;

/** The head-mounted display's rotation sensor. */
public class RotationSensor {
	/** Receives each rotation sample: time, quaternion (w, x, y, z) and gyroscope (x, y, z). */
	public interface RotationSensorListener {
		/**
		 * The quaternion comes w first, then x, y, z.
		 */
		void onRotationSensor(long time, float qw, float qx, float qy, float qz, float gx, float gy, float gz);
	}
}
