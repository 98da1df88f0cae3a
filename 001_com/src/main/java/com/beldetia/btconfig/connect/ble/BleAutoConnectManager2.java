package com.beldetia.btconfig.connect.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.beldetia.btconfig.connect.stream.StreamState;
import com.beldetia.btconfig.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues BleStreams that wait for their controller, scans for Bluetooth LE devices while any
 * wait, and hands each found device to one waiting stream, which then opens it.
 */
public class BleAutoConnectManager2 {
	private static final String TAG = BleAutoConnectManager2.class.getSimpleName();
	private static BleAutoConnectManager2 sInstance;

	/** A waiting stream and its connect order; the queue is kept sorted by order. */
	private static class Request {
		final BleStream stream;
		final int order;

		Request(BleStream stream, int order) {
			this.stream = stream;
			this.order = order;
		}
	}

	private final List<Request> mQueue = new ArrayList<Request>();
	/** Every stream ever queued, to tell which devices are held by another stream. */
	private final List<BleStream> mStreams = new ArrayList<BleStream>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Context mContext;
	/**
	 * The default of -127 is the lowest RSSI Android reports, so no result is dropped until a
	 * caller raises the floor.
	 */
	private int mMinRssi = -127;
	/**
	 * 0 delivers each result at once through onScanResult; a positive delay makes the platform
	 * batch results into onBatchScanResults.
	 */
	private long mScanReportDelay = 0;
	private long mScanTimeout = 0;
	private BluetoothLeScanner mScanner;
	private BroadcastReceiver mReceiver;

	public static synchronized BleAutoConnectManager2 getInstance() {
		if (sInstance == null)
			sInstance = new BleAutoConnectManager2();
		return sInstance;
	}

	public synchronized void setContext(Context context) {
		mContext = context;
	}

	/** Stops scanning, drops the Bluetooth receiver and forgets the context. */
	public synchronized void setContextNull() {
		stopScan();
		if (mReceiver != null && mContext != null) {
			try {
				mContext.unregisterReceiver(mReceiver);
			} catch (Exception e) {
			}
		}
		mReceiver = null;
		mContext = null;
	}

	public void setMinRssi(int rssi) {
		mMinRssi = rssi;
	}

	public void setScanReportDelay(long ms) {
		mScanReportDelay = ms;
	}

	/** @param ms how long one scan may wait for a device; 0 = no limit. */
	public void setScanTimeout(long ms) {
		mScanTimeout = ms;
	}

	/** Scans again for the waiting streams once Bluetooth is switched on. */
	public synchronized void initReceiver() {
		if (mReceiver != null || mContext == null)
			return;
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
					synchronized (BleAutoConnectManager2.this) {
						// A scanner from before Bluetooth went off belongs to the old adapter
						// session; startScan returns at once while mScanner is set, so it has to
						// be cleared first.
						mScanner = null;
						startScan();
					}
				}
			}
		};
		mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	/** The number after the last '-' of a device name ("XCobra-1" is 1), or -1 when there is none. */
	public int parseConnectOrder(String name) {
		int dash = name == null ? -1 : name.lastIndexOf('-');
		if (dash < 0)
			return -1;
		try {
			return Integer.parseInt(name.substring(dash + 1));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public void addRequest(BleStream stream, int order) {
		// notifyState runs between the two locked blocks, so the listener is never called while
		// this manager's lock is held.
		synchronized (this) {
			// A stream stays in mStreams after it leaves the queue, so its address counts as held
			// until the stream is closed.
			if (!mStreams.contains(stream))
				mStreams.add(stream);
			// A stream that is already waiting keeps its first order, and a repeated request is
			// ignored.
			for (Request r : mQueue)
				if (r.stream == stream)
					return;
			int i = 0;
			// "<=" puts the new request after those of equal order, so equal orders keep arrival
			// order: queue 0,1 plus a new 0 gives 0,0,1.
			while (i < mQueue.size() && mQueue.get(i).order <= order)
				i++;
			mQueue.add(i, new Request(stream, order));
		}
		stream.notifyState(StreamState.SCANNING);
		synchronized (this) {
			startScan();
		}
	}

	public synchronized void removeRequest(BleStream stream, int order) {
		// Walking backwards lets remove(i) go without skipping the element after it.
		for (int i = mQueue.size(); i-- > 0; )
			if (mQueue.get(i).stream == stream && mQueue.get(i).order == order)
				mQueue.remove(i);
		if (mQueue.isEmpty())
			stopScan();
	}

	/** BleStream.close(): a closed stream stops waiting and no longer holds its device. */
	synchronized void onStreamClosed(BleStream stream) {
		mStreams.remove(stream);
		unqueue(stream);
	}

	/** Takes every request of the stream out of the queue; scanning stops once it is empty. */
	private void unqueue(BleStream stream) {
		for (int i = mQueue.size(); i-- > 0; )
			if (mQueue.get(i).stream == stream)
				mQueue.remove(i);
		if (mQueue.isEmpty())
			stopScan();
	}

	private void startScan() {
		// Returning here starts nothing; the next addRequest or the Bluetooth-on broadcast tries
		// again.
		if (mScanner != null || mQueue.isEmpty() || mContext == null)
			return;
		BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		if (adapter == null || !adapter.isEnabled())
			return;
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		if (scanner == null)
			return;
		// mScanner being non-null is what marks a scan as running, for both startScan and
		// stopScan.
		mScanner = scanner;
		if (mScanTimeout > 0)
			mHandler.postDelayed(mOnTimeout, mScanTimeout);
		Log.d(TAG, "startScan for " + mQueue.size() + " stream(s)");
		scanner.startScan(null, new ScanSettings.Builder().setReportDelay(mScanReportDelay).build(), mScanCallback);
	}

	private void stopScan() {
		mHandler.removeCallbacks(mOnTimeout);
		if (mScanner == null)
			return;
		try {
			// Any exception from the stack is only logged, so mScanner is still cleared below.
			mScanner.stopScan(mScanCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mScanner = null;
	}

	/**
	 * Fails every waiting stream and clears the queue; the listeners are called after the lock is
	 * released.
	 */
	private final Runnable mOnTimeout = new Runnable() {
		@Override
		public void run() {
			List<Request> waiting;
			synchronized (BleAutoConnectManager2.this) {
				stopScan();
				waiting = new ArrayList<Request>(mQueue);
				mQueue.clear();
			}
			for (Request r : waiting)
				r.stream.notifyState(StreamState.OPEN_FAILURE);
		}
	};

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			onDeviceFound(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult result : results)
				onDeviceFound(result);
		}
	};

	private void onDeviceFound(ScanResult result) {
		// Weak results are dropped before the lock is taken.
		if (result.getRssi() < mMinRssi)
			return;
		String address = result.getDevice().getAddress();
		BleStream taker = null;
		synchronized (this) {
			// First pass: a stream waiting for this exact address gets it. This must come first,
			// because that stream's own address makes isHeld true.
			for (Request r : mQueue)
				if (address.equalsIgnoreCase(r.stream.getAddress())) {
					taker = r.stream;
					break;
				}
			// Second pass: a device no stream holds goes to the first address-less stream in
			// connect order.
			if (taker == null && !isHeld(address)) {
				for (Request r : mQueue)
					if (StringUtil.isNullOrEmpty(r.stream.getAddress())) {
						taker = r.stream;
						break;
					}
			}
			if (taker == null)
				return;
			// The stream is unqueued under the lock before open, so a repeated result for the same
			// device finds no taker.
			unqueue(taker);
		}
		// From here on isHeld sees the address as taken by this stream.
		taker.setAddress(address);
		taker.open();
	}

	private boolean isHeld(String address) {
		// Addresses are compared ignoring case, so "0a" and "0A" are one device.
		for (BleStream s : mStreams)
			if (address.equalsIgnoreCase(s.getAddress()))
				return true;
		return false;
	}
}
