package com.beldetia.vr.vrcore.controller.api;

/**
 * Constants for controller service or server .
 *
 */
public class XControllerServiceConsts {
	/**
	 * Package and bind action a client uses to reach the controller service; both must match the
	 * service's manifest declaration.
	 */
	public final static String SERVICE_PACKAGE_NAME = "com.beldetia.vr.vrcore";
	public final static String BIND_INTENT_ACTION = "com.beldetia.vr.vrcore.controller.BIND";
	/**
	 * Default controller id for single-controller service.
	 */
	public final static int DEFAULT_CONTROLLER_ID = 0;
	
}
