/*
 * Receives raw axis, key, position and rotation input for one plugin handle from XDeviceApi and
 * turns it into controller events that are broadcast to remote listeners. The constructor looks up
 * the handle and registers this object as the input dispatcher and onUpdateState as the state
 * callback. It also builds reusable event objects, so each dispatch changes and resends the same
 * instance. Axis values are only stored, and they reach listeners on the next rotation event,
 * which sends the trigger and touch-move events before the orientation. Listeners are kept both in
 * a caller-id map and in a RemoteCallbackList, and each broadcast goes through a static helper
 * that stamps the event and then loops over the list.
 */
package com.beldetia.vr.vrcore.controller.impl;

import android.graphics.PointF;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.google.vr.vrcore.controller.impl.ControllerConnection;
import com.beldetia.hardware.DeviceConnection;
import com.beldetia.input.IInputEventDispatcher;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.sdk.XDeviceConstants;
import com.beldetia.vr.vrcore.controller.api.IXControllerListener;
import com.beldetia.vr.vrcore.controller.api.XControllerAccelEvent;
import com.beldetia.vr.vrcore.controller.api.XControllerButtonEvent;
import com.beldetia.vr.vrcore.controller.api.XControllerEvent;
import com.beldetia.vr.vrcore.controller.api.XControllerEventPacket;
import com.beldetia.vr.vrcore.controller.api.XControllerGyroEvent;
import com.beldetia.vr.vrcore.controller.api.XControllerListenerOptions;
import com.beldetia.vr.vrcore.controller.api.XControllerOrientationEvent;
import com.beldetia.vr.vrcore.controller.api.XControllerStates;
import com.beldetia.vr.vrcore.controller.api.XControllerTouchEvent;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Dispatches input events from {@link XDeviceApi} to registered controller listeners.
 *
 */
public class XControllerConnection implements IInputEventDispatcher {
	/**
	 * NODE_ACCEL and NODE_GYRO share the value 1, but accel is only matched in
	 * dispatchPositionEvent and gyro only in dispatchRotationEvent.
	 */
	public static final int NODE_ROTATION = 0;
	public static final int NODE_ACCEL = 1;
	public static final int NODE_GYRO = 1;
	/**
	 * Key code 65536, which dispatchKeyEvent treats as touch down or up for finger 0 rather than
	 * as a button.
	 */
	public static final int BUTTON_TOUCH_0 = 1<<16;
	/**
	 * Number of onUpdateState runs between forced resends of the connection state.
	 */
	protected final static int sUpdateConnectStateTickMax = 10;
	protected static final String TAG = ControllerConnection.class.getSimpleName();
	/**
	 * Key codes for buttons 1 to 6 in order, so 64 becomes button 1, 16 becomes button 2 and 0
	 * becomes button 4.
	 */
	protected static int[] sDefaultButtonMapping = new int[]{
		64,
		16,
		32,
		0,
		256,
		512,
	};
	/**
	 * Each of the low eight bits is its own key code and maps to buttons 1 to 8.
	 */
	protected static int[] sPassbyButtonMapping = new int[]{
		1, // bit0
		2, // bit1
		4, // bit2
		8, // bit3
		16, // bit4
		32, // bit5
		64, // bit6
		128, // bit7
	};
	/**
	 * Indexed by controllerId: ids 0 and 1 use the default table and id 2 uses the bit-per-button
	 * table.
	 */
	protected static int[][] sButtonMappings = new int[][]{
		sDefaultButtonMapping,
		sDefaultButtonMapping,
		sPassbyButtonMapping,
	};

	public int controllerId;
	protected String mName;
	/**
	 * Handle from getInputDeviceHandle; when it is negative no callbacks are registered, and every
	 * incoming dispatch is checked against it.
	 */
	protected int mPluginHandle;
	/**
	 * Last connection state sent to listeners, or -1 when a resend is forced.
	 */
	protected int mControllerState;
	protected int mUpdateConnectStateTick;
	/**
	 * Lets a caller be unregistered by its id, and lets a repeated registration replace the
	 * earlier listener.
	 */
	protected HashMap<String, IXControllerListener> mControllerListenerMap = new HashMap<String, IXControllerListener>();
	protected RemoteCallbackList<IXControllerListener> mControllerListeners = new RemoteCallbackList<IXControllerListener>();
	/**
	 * Maps a key code to a reusable button event; under the default table several key codes share
	 * one event object.
	 */
	protected HashMap<Integer, XControllerButtonEvent> mButtonEvents = new HashMap<Integer, XControllerButtonEvent>(6);
	protected XControllerOrientationEvent mOrientationEvent = new XControllerOrientationEvent();
	protected XControllerAccelEvent mAccelEvent = new XControllerAccelEvent();
	protected XControllerGyroEvent mGyroEvent = new XControllerGyroEvent();
	protected XControllerEventPacket mEventPacket = new XControllerEventPacket();
	protected XControllerTouchEvent mTriggerEvent;
	/**
	 * One touch event each for finger ids 0 and 1, updated in place.
	 */
	protected XControllerTouchEvent [] mTouchEvents;
	/**
	 * Last position sent for each finger, used to detect movement.
	 */
	protected PointF[ ] mTouchPosPrevs;
	protected boolean mIsPaused;
	
	public Runnable onUpdateState = new Runnable() {
		@Override
		public void run() {
			if(!mIsPaused){
				// updateConnectState
				if(mUpdateConnectStateTick--<=0){
					mUpdateConnectStateTick = sUpdateConnectStateTickMax;
					mControllerState = -1; // forces the current state to be dispatched again
				}
				int controllerState = XDeviceApi.getInt(mPluginHandle, XDeviceConstants.kField_ConnectionState, 0);
				// A state equal to the last one sent is not resent until the next forced resend.
				if(controllerState != mControllerState){
					mControllerState  = controllerState; 
					dispatchControllerStateChanged(XControllerConnection.this, mControllerListeners, controllerState);
				}
				// updateBattery
				int battery = 0x180f0000|(XDeviceApi.getInt(mPluginHandle, XDeviceConstants.kField_BatteryLevel, 0)&0xffff);
				dispatchControllerStateChanged(XControllerConnection.this, mControllerListeners, battery);
			}
		}
	};
	
	/**
	 * Broadcasts must pair begin and finish and cannot overlap on one RemoteCallbackList, so each
	 * helper locks the list; a RemoteException from one listener is ignored so the rest still get
	 * the call.
	 */
	public static void dispatchControllerStateChanged(XControllerConnection sender, RemoteCallbackList<IXControllerListener> listeners, int stateCode){
		synchronized (listeners) {
			int N = listeners.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					IXControllerListener l = listeners.getBroadcastItem(i);
					l.onControllerStateChanged(sender.controllerId, stateCode);
				} catch (RemoteException e) {
				}
			}
			listeners.finishBroadcast();
		}
	}
	
	/**
	 * Stamps the event, then sends it only to listeners that have no options or have touch
	 * enabled; the button helper below has no such filter.
	 */
	public static void dispatchControllerTouchEvent(XControllerConnection sender, RemoteCallbackList<IXControllerListener> listeners, XControllerTouchEvent e){
		sender.updateEvent(e);
		synchronized (listeners) {
			int N = listeners.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					IXControllerListener l = listeners.getBroadcastItem(i);
					XControllerListenerOptions opt = l.getOptions();
					if(opt==null||opt.enableTouch)
					l.deprecatedOnControllerTouchEvent(e);
				} catch (RemoteException ex) {
				}
			}
			listeners.finishBroadcast();
		}
	}
	
	public static void dispatchControllerButtonEvent(XControllerConnection sender, RemoteCallbackList<IXControllerListener> listeners, XControllerButtonEvent e){
		sender.updateEvent(e);
		synchronized (listeners) {
			int N = listeners.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					IXControllerListener l = listeners.getBroadcastItem(i);
					l.deprecatedOnControllerButtonEvent(e);
				} catch (RemoteException ex) {
				}
			}
			listeners.finishBroadcast();
		}
	}
	
	public static void dispatchControllerOrientationEvent(XControllerConnection sender, RemoteCallbackList<IXControllerListener> listeners, XControllerOrientationEvent e){
		sender.updateEvent(e);
		synchronized (listeners) {
			int N = listeners.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					IXControllerListener l = listeners.getBroadcastItem(i);
					XControllerListenerOptions opt = l.getOptions();
					if(opt==null||opt.enableOrientation)
						l.deprecatedOnControllerOrientationEvent(e);
				} catch (RemoteException ex) {
				}
			}
			listeners.finishBroadcast();
		}
	}
	
	public static void dispatchControllerAccelEvent(XControllerConnection sender, RemoteCallbackList<IXControllerListener> listeners, XControllerAccelEvent e){
		sender.updateEvent(e);
		synchronized (listeners) {
			int N = listeners.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					IXControllerListener l = listeners.getBroadcastItem(i);
					XControllerListenerOptions opt = l.getOptions();
					if(opt==null||opt.enableAccel)
						l.deprecatedOnControllerAccelEvent(e);
				} catch (RemoteException ex) {
				}
			}
			listeners.finishBroadcast();
		}
	}
	
	public static void dispatchControllerGyroEvent(XControllerConnection sender, RemoteCallbackList<IXControllerListener> listeners, XControllerGyroEvent e){
		sender.updateEvent(e);
		synchronized (listeners) {
			int N = listeners.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					IXControllerListener l = listeners.getBroadcastItem(i);
					XControllerListenerOptions opt = l.getOptions();
					if(opt==null||opt.enableGyro)
						l.deprecatedOnControllerGyroEvent(e);
				} catch (RemoteException ex) {
				}
			}
			listeners.finishBroadcast();
		}
	}
	
	/**
	 * Packets take the empty updateEvent overload, so they get no controller id or timestamp here.
	 */
	public static void dispatchControllerEventPacket(XControllerConnection sender, RemoteCallbackList<IXControllerListener> listeners, XControllerEventPacket e){
		sender.updateEvent(e);
		synchronized (listeners) {
			int N = listeners.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					IXControllerListener l = listeners.getBroadcastItem(i);
					XControllerListenerOptions opt = l.getOptions();
					if(opt==null||opt.enableGyro)
						l.onControllerEventPacket(e);
				} catch (RemoteException ex) {
				}
			}
			listeners.finishBroadcast();
		}
	}

	public XControllerConnection(int controllerId, String name) {
		super();
		this.controllerId = controllerId;
		this.mName = name;
		this.mPluginHandle = XDeviceApi.getInputDeviceHandle(mName);
		if(mPluginHandle>=0){
			Log.d(TAG, "Add this[name="+mName+"] to XDeviceApi.sInputEventDispatchers[pluginHandle="+mPluginHandle+"].");
			XDeviceApi.addOnUpdateStateListener(mPluginHandle, onUpdateState);
			XDeviceApi.addInputEventDispatcher(mPluginHandle, this);
		}
		// Two fingers are prepared, though key and axis input only ever feed finger 0.
		int fingerIdMax = 2;
		this.mTouchEvents = new XControllerTouchEvent[fingerIdMax];
		this.mTouchPosPrevs = new PointF[fingerIdMax];
		for (int i = 0; i < fingerIdMax; i++) {
			this.mTouchEvents[i] = new XControllerTouchEvent();
			this.mTouchEvents[i].fingerId = i;
			this.mTouchPosPrevs[i] = new PointF();
		}
		int[] buttonMapping = sButtonMappings[controllerId];
		if(buttonMapping==null) buttonMapping = sDefaultButtonMapping;
		// every mapped key code becomes a button: 1..6 by default, 1..8 in the passby table
		for (int i = 0, N=buttonMapping.length, button=1; i < N; i++, button++) {
			XControllerButtonEvent e = new XControllerButtonEvent();
			e.button = button;
			mButtonEvents.put(buttonMapping[i], e);
		}
		// In the default table, keys 1, 2, 4 and 8 also map to the event for key 64, so they all
		// report button 1; key 16 still reports button 2, since the loop stops at 1<<3, which is
		// 8.
		if(buttonMapping == sDefaultButtonMapping){
			XControllerButtonEvent e = mButtonEvents.get(buttonMapping[0]);
			for (int i = 0; i < 4; i++) {
				mButtonEvents.put(1 << i, e);
			}
		}
		// A fixed action-2 event with finger id -1 that holds the axis 0 and 1 values and is
		// resent on every rotation event.
		mTriggerEvent = new XControllerTouchEvent();
		mTriggerEvent.fingerId = -1;
		mTriggerEvent.action = 2;
		mIsPaused = false;
		// also refresh state when the device connection changes
		DeviceConnection cnn = XDeviceApi.sDeviceManager.getDevice(mPluginHandle);
		if(cnn!=null) cnn.setOnDeviceStateChangedListener(onUpdateState);
	}
	
	/**
	 * Events are accepted only from this connection's handle and only while the connection is not
	 * paused.
	 */
	public boolean checkPluginHandle(int pluginHandle){
		return pluginHandle == mPluginHandle && !mIsPaused;
	}
	
	public void updateEvent(XControllerEventPacket e) {
	}
	
	/**
	 * Stamps the owning controller id and the uptime clock in nanoseconds; for example, 1500 ms
	 * becomes 1,500,000,000 ns.
	 */
	public void updateEvent(XControllerEvent e) {
		e.controllerId = controllerId;
		e.timestampNanos = TimeUnit.MILLISECONDS.toNanos(SystemClock.uptimeMillis());
	}

	/**
	 * A repeated caller id first unregisters the old listener and then recurses once, which then
	 * takes this branch. The current state is sent right away, but to every registered listener,
	 * not only the new one.
	 */
	public boolean registerListener(String callerId, IXControllerListener l) {
		if(!mControllerListenerMap.containsKey(callerId)){
			mControllerListeners.register(l);
			mControllerListenerMap.put(callerId, l);
			try {
				Log.d(TAG, "registerListener("+callerId+","+controllerId+") when ControllerState="+XControllerStates.toString(mControllerState));
				dispatchControllerStateChanged(this, mControllerListeners, mControllerState);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		else {
			unregisterListener(callerId);
			return registerListener(callerId, l);
		}
	}

	public boolean unregisterListener(String callerId) {
		if(mControllerListenerMap.containsKey(callerId)){
			mControllerListeners.unregister(mControllerListenerMap.get(callerId));
			mControllerListenerMap.remove(callerId);
			return true;
		}
		else return false;
	}
	
	/**
	 * Sends the trigger event, then checks finger positions; N is the length minus one, so only
	 * finger 0 is examined. A finger just pressed (action 1) is switched to action 2 on its first
	 * position change without being sent, later changes are sent, and a released finger (action 3)
	 * only records its position.
	 */
	public void tryDispatchTouchMoveEvents() {
		dispatchControllerTouchEvent(this, mControllerListeners, mTriggerEvent);
		for (int i = 0, N = mTouchEvents.length - 1; i < N; i++) {
			XControllerTouchEvent touchEvent = mTouchEvents[i];
			PointF touchPosPrev = mTouchPosPrevs[i];
			if(!touchPosPrev.equals(touchEvent.x, touchEvent.y)){
				if(touchEvent.action==1){
					touchEvent.action = 2;
				}
				else if(touchEvent.action == 2){
					dispatchControllerTouchEvent(this, mControllerListeners, touchEvent);
				}
				touchPosPrev.set(touchEvent.x, touchEvent.y);
			}
		}
	}
	
	
	@Override
	public void dispatchAxisEvent(int pluginHandle, int axis, float value) {
		if(checkPluginHandle(pluginHandle)){
			int fingerId = 0;
			// axes 2 and above are mapped from [-1,1] to [0,1]
			if(axis >= 2){
				// For example, -1 becomes 0, 0 becomes 0.5 and 1 becomes 1; the clamp handles
				// inputs outside [-1,1].
				value = (1f+value)*0.5f;
				if(value<0) value = 0;
				else if(value>1) value =1f;
			}
			// Values are only stored here, and listeners get them when the next rotation event
			// runs tryDispatchTouchMoveEvents. Axis 0 writes both trigger x and y, and axis 1 then
			// sets y alone.
			switch (axis) {
			case 0:
				mTriggerEvent.x = value;
				// falls through
			case 1:
				mTriggerEvent.y = value;
				break;
			case 2:
				mTouchEvents[fingerId].x = value;
				break;
			case 3:
				mTouchEvents[fingerId].y = value;
				break;
			}
		}
	}
	
	@Override
	public void dispatchKeyEvent(int pluginHandle, int keyCode, int keyAction) {
		if(checkPluginHandle(pluginHandle)){
			boolean canDispatchEvent = false;
			boolean isTouchEvent = false;
			// check if pressed any buttons.
			XControllerButtonEvent buttonEvent = null;
			if(mButtonEvents.containsKey(keyCode)){
				buttonEvent = mButtonEvents.get(keyCode);
				// Any action other than ACTION_DOWN, including ACTION_UP, marks the button as
				// released.
				buttonEvent.down = (keyAction==KeyEvent.ACTION_DOWN);
				canDispatchEvent = true;
			}
			// check if touching on controller.
			int tid = -1;
			// The touch key sets the finger action, with down as 1 and up as 3; other actions keep
			// the old action but still dispatch.
			if(keyCode == BUTTON_TOUCH_0) tid = 0;
			if(tid>=0&&tid < 2){
				if (keyAction == KeyEvent.ACTION_DOWN)
					mTouchEvents[tid].action = 1;
				else if (keyAction == KeyEvent.ACTION_UP)
					mTouchEvents[tid].action = 3;
				canDispatchEvent = true;
				isTouchEvent = true;
			}
			// dispatch events.
			if (canDispatchEvent) {
				// A key that is both a mapped button and the touch key is sent only as a touch
				// event.
				if (isTouchEvent)
				dispatchControllerTouchEvent(this, mControllerListeners, mTouchEvents[tid]);
				else dispatchControllerButtonEvent(this, mControllerListeners, buttonEvent);
			}
		}
	}
	
	@Override
	public void dispatchPositionEvent(int pluginHandle, int node, float x, float y, float z) {
		if(checkPluginHandle(pluginHandle)){
			switch (node) {
			// Only node 1 is handled here, and other position nodes are dropped.
			case NODE_ACCEL:
				mAccelEvent.x = x;
				mAccelEvent.y = y;
				mAccelEvent.z = z;
				dispatchControllerAccelEvent(this, mControllerListeners, mAccelEvent);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void dispatchRotationEvent(int pluginHandle, int node, float x, float y, float z, float w) {
		if(checkPluginHandle(pluginHandle)){
			switch (node) {
			case NODE_ROTATION:
				// Touch moves and the trigger are sent before the orientation, using the axis
				// values stored since the last rotation event.
				tryDispatchTouchMoveEvents();
				mOrientationEvent.qx = x;
				mOrientationEvent.qy = y;
				mOrientationEvent.qz = z;
				mOrientationEvent.qw = w;
				dispatchControllerOrientationEvent(this, mControllerListeners, mOrientationEvent);
				break;
			case NODE_GYRO:
				mGyroEvent.x = x;
				mGyroEvent.y = y;
				mGyroEvent.z = z;
				dispatchControllerGyroEvent(this, mControllerListeners, mGyroEvent);
				break;
			}
		}
	}

}
