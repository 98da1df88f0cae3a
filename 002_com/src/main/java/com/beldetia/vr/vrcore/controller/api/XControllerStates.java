/*
 * Defines the four connection state codes, 0 to 3 in order, and turns any state code into a
 * readable name for logging.
 */
package com.beldetia.vr.vrcore.controller.api;

/**
 * Controller connection states.
 *
 */
public class XControllerStates {
	public static final int DISCONNECTED = 0x00;
	public static final int SCANNING = 0x01;
	public static final int CONNECTING = 0x02;
	public static final int CONNECTED = 0x03;
	
	public static final String toString(int s){
		String r;
		switch (s) {
		case DISCONNECTED:
			r = "DISCONNECTED";
			break;
		case SCANNING:
			r = "SCANNING";
			break;
		case CONNECTING:
			r = "CONNECTING";
			break;
		case CONNECTED:
			r = "CONNECTED";
			break;
		default:
			// Any other code, such as the -1 used to force a resend, keeps its number in the
			// returned text.
			r = "39[UNKNOWN CONTROLLER STATE: " + s + "]";
			break;
		}
		return r;
	}
}
