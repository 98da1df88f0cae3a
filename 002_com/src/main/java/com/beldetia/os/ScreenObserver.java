/*
 * Registers one receiver for screen-on, screen-off and user-present broadcasts and passes each one
 * to the current listener. startObserver can be called again to swap the listener without
 * registering a second receiver. shutdownObserver unregisters the receiver, and a later
 * startObserver registers a new one.
 */
package com.beldetia.os;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Tells a listener when the screen goes on or off and when the user unlocks it. */
public class ScreenObserver {
	public interface ScreenStateListener {
		void onScreenOn();

		void onScreenOff();

		void onUserPresent();
	}

	protected final Context mContext;
	protected ScreenStateListener mListener;
	protected BroadcastReceiver mReceiver;

	public ScreenObserver(Context context) {
		mContext = context;
	}

	public void startObserver(ScreenStateListener listener) {
		// The listener is replaced even when the receiver already exists, so a second call only
		// swaps listeners.
		mListener = listener;
		if (mReceiver != null)
			return;
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The listener is read once into a local, so one broadcast is handled by a single
				// listener even if another is set at the same time.
				ScreenStateListener l = mListener;
				String action = intent.getAction();
				if (l == null || action == null)
					return;
				if (action.equals(Intent.ACTION_SCREEN_ON))
					l.onScreenOn();
				else if (action.equals(Intent.ACTION_SCREEN_OFF))
					l.onScreenOff();
				else if (action.equals(Intent.ACTION_USER_PRESENT))
					l.onUserPresent();
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		mContext.registerReceiver(mReceiver, filter);
	}

	public void shutdownObserver() {
		// A second call, or a call before startObserver, does nothing, because unregistering twice
		// would throw.
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
}
