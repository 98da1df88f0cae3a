/*
 * Serves one input device to bound clients through a Binder stub. onCreate builds StubBS, which
 * initialises XDeviceApi, looks up the device handle and, if one is found, hooks its update
 * runnable and itself as that handle's event dispatcher. Position events go out with eventId 0 and
 * rotation events with eventId 1, in one BlobEvent that is reused for every broadcast. Each state
 * update sends every registered listener the connection state and then the end of the frame, and
 * every broadcast is serialised on the listener list.
 */
package com.beldetia.sdk.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.beldetia.input.IInputEventDispatcher;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.BlobEvent;
import com.beldetia.sdk.IBlobListener;
import com.beldetia.sdk.IBlobService;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.sdk.XDeviceConstants;

import java.util.HashMap;

/**
 * Serves the blob tracker (XHawk-0) to clients: its position events as blob events, its rotation
 * events as IMU events, and at each update its state and the end of the frame.
 */
public class BlobService extends Service {
	protected static final String TAG = BlobService.class.getSimpleName();
	public static final String ACTION_BIND = "com.beldetia.blob_service.BIND";

	public class StubBS extends IBlobService.Stub implements IInputEventDispatcher {
		protected final int mPluginHandle;
		/**
		 * Maps each client key to its listener so that the key alone can unregister or replace it;
		 * delivery itself goes through mListeners, which holds the same objects.
		 */
		protected final HashMap<String, IBlobListener> mListenerMap = new HashMap<>();
		protected final RemoteCallbackList<IBlobListener> mListeners = new RemoteCallbackList<>();
		protected final BlobEvent mEvent = new BlobEvent();

		/** Sends the tracker's state, then closes the frame, at each update of its handle. */
		public final Runnable onUpdateState = new Runnable() {
			@Override
			public void run() {
				int state = XDeviceApi.getInt(mPluginHandle, XDeviceConstants.kField_ConnectionState, 0);
				// beginBroadcast and finishBroadcast must pair and must not overlap on one
				// RemoteCallbackList, so this lock is shared with dispatchBlobEvent.
				synchronized (mListeners) {
					for (int i = 0, imax = mListeners.beginBroadcast(); i < imax; ++i) {
						// A listener whose call throws is skipped, so the rest still get the state
						// and the end of the frame.
						try {
							IBlobListener l = mListeners.getBroadcastItem(i);
							l.onDeviceStateChanged(state);
							l.onEndOfFrame();
						} catch (RemoteException ex) {
						}
					}
					mListeners.finishBroadcast();
				}
			}
		};

		public StubBS() {
			// The constructor runs from onCreate, after the service's base context is attached,
			// which getApplicationContext needs.
			XDeviceApi.init(getApplicationContext());
			mPluginHandle = XDeviceApi.getInputDeviceHandle("XHawk-0");
			// With a negative handle no hooks are added, so this stub never broadcasts events or
			// frame updates.
			if (mPluginHandle >= 0) {
				XDeviceApi.addOnUpdateStateListener(mPluginHandle, onUpdateState);
				XDeviceApi.addInputEventDispatcher(mPluginHandle, this);
			}
		}

		@Override
		public int initialize(int apiVersion) throws RemoteException {
			return 0;
		}

		@Override
		public int getInputDeviceHandle(String name) throws RemoteException {
			return XDeviceApi.getInputDeviceHandle(name);
		}

		@Override
		public boolean registerListener(String key, IBlobListener listener) throws RemoteException {
			LogCatHelper.LOGI(TAG, "registerListener(" + key + "," + listener + ")");
			// Dropping the key first makes a second registration under one key replace the old
			// listener instead of adding a second one.
			unregisterListener(key);
			mListeners.register(listener);
			mListenerMap.put(key, listener);
			// Sends the current state at once, so a new listener doesn't wait for the next update.
			listener.onDeviceStateChanged(XDeviceApi.getInt(mPluginHandle, XDeviceConstants.kField_ConnectionState, 0));
			return true;
		}

		@Override
		public boolean unregisterListener(String key) throws RemoteException {
			IBlobListener listener = mListenerMap.remove(key);
			if (listener == null)
				return false;
			mListeners.unregister(listener);
			return true;
		}

		@Override
		public int sendMessage(int handle, int msg, int wParam, int lParam) throws RemoteException {
			return XDeviceApi.sendMessage(handle, msg, wParam, lParam);
		}

		protected void dispatchBlobEvent(BlobEvent e) {
			synchronized (mListeners) {
				for (int i = 0, imax = mListeners.beginBroadcast(); i < imax; ++i) {
					try {
						mListeners.getBroadcastItem(i).onBlobEvent(e);
					} catch (RemoteException ex) {
					}
				}
				mListeners.finishBroadcast();
			}
		}

		@Override
		public void dispatchAxisEvent(int handle, int axis, float value) {
		}

		@Override
		public void dispatchKeyEvent(int handle, int key, int keyEvent) {
		}

		@Override
		public void dispatchPositionEvent(int handle, int node, float x, float y, float z) {
			if (handle != mPluginHandle)
				return;
			// Every position event is sent with isFound true and the node as blobId.
			mEvent.eventId = 0;
			mEvent.blobId = node;
			mEvent.isFound = true;
			mEvent.x = x;
			mEvent.y = y;
			mEvent.z = z;
			dispatchBlobEvent(mEvent);
		}

		@Override
		public void dispatchRotationEvent(int handle, int node, float x, float y, float z, float w) {
			if (handle != mPluginHandle)
				return;
			// Only eventId and the four components are written; blobId and isFound keep whatever
			// the last position event left in the shared event.
			mEvent.eventId = 1;
			mEvent.x = x;
			mEvent.y = y;
			mEvent.z = z;
			mEvent.w = w;
			dispatchBlobEvent(mEvent);
		}
	}

	protected StubBS mBinderBS;

	@Override
	public void onCreate() {
		super.onCreate();
		mBinderBS = new StubBS();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only the declared action gets the binder; any other intent, including one with a null
		// action, gets null.
		if (ACTION_BIND.equals(intent.getAction())) {
			LogCatHelper.LOGI(TAG, "Use Blob Service");
			return mBinderBS;
		}
		return null;
	}
}
