/*
 * A USB stream that waits for its device and then reads from it. open() registers a receiver for
 * attach, detach and permission broadcasts, then calls tryOpen on the main thread. tryOpen and
 * each later attach or permission broadcast look up the device named by the address, ask for
 * permission when needed, and open it. Opening claims the first interface with an IN endpoint and
 * starts a reader thread that passes each received chunk to onFrame. close() and a detach of the
 * open device both tear the connection down. The object's monitor guards the waiting flag and the
 * connection fields.
 */
package com.beldetia.io.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.beldetia.btconfig.connect.stream.AbstractStream;
import com.beldetia.btconfig.connect.stream.StreamState;
import com.beldetia.os.LogCatHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * IStreamable over Android's USB host API. The address is "VID=0x1F3B,PID=0x0,DID=0": the vendor,
 * the product (0 = any) and the index among the matching devices. open() waits until such a
 * device is attached and permitted, then reads its IN endpoint on a thread.
 */
public class UsbStream extends AbstractStream {
	private static final String TAG = UsbStream.class.getSimpleName();
	private static final String ACTION_USB_PERMISSION = "com.beldetia.io.usb.USB_PERMISSION";

	private final UsbManager mManager;
	/**
	 * Read once by each Reader when it starts, so a new size affects only devices opened
	 * afterwards.
	 */
	private int mReadBufferSize = 64;
	/**
	 * True from open() until close(); it means the receiver is registered and that tryOpen may
	 * open a device.
	 */
	private boolean mWaiting;
	private UsbDevice mDevice;
	private UsbDeviceConnection mConnection;
	private UsbInterface mInterface;
	private UsbEndpoint mOut;
	private UsbRequest mRequest;

	public static UsbStream newInstance(Context context) {
		return new UsbStream(context);
	}

	protected UsbStream(Context context) {
		super(context);
		mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	public void setReadBufferSize(int size) {
		mReadBufferSize = size;
	}

	@Override
	public synchronized void open() {
		// A second open() while already waiting would register the same receiver twice, so it does
		// nothing.
		if (mWaiting)
			return;
		mWaiting = true;
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(ACTION_USB_PERMISSION);
		// From Android 13 on, registerReceiver needs an explicit export flag.
		if (Build.VERSION.SDK_INT >= 33)
			mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
		else
			mContext.registerReceiver(mReceiver, filter);
		notifyState(StreamState.OPENING);
		// Opening is asynchronous, as IStreamable asks: the device is opened on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				tryOpen();
			}
		});
	}

	@Override
	public void close() {
		// The state is changed under the lock, but notifyState runs after the lock is released so
		// listeners are not called while it is held.
		synchronized (this) {
			if (mWaiting) {
				mWaiting = false;
				mContext.unregisterReceiver(mReceiver);
			}
			closeDevice();
		}
		notifyState(StreamState.CLOSE);
	}

	@Override
	public int write(byte[] buffer, int offset, int count) {
		UsbDeviceConnection connection = mConnection;
		// Returns 0 when the stream is disabled, not open, or the claimed interface has no OUT
		// endpoint. The connection is read into a local because close() can set the field to null
		// from another thread.
		if (!mEnabled || !mOpen || connection == null || mOut == null)
			return 0;
		// Waits up to 1000 ms and returns the bulkTransfer result, which is the number of bytes
		// sent or a negative value on failure.
		return connection.bulkTransfer(mOut, buffer, offset, count, 1000);
	}

	/** The device that the address names, or null when none is attached. */
	private UsbDevice findDevice() {
		// If the address has no VID part, vid stays -1 and no device matches. PID 0 matches any
		// product, and DID picks the n-th match.
		int vid = -1, pid = 0, did = 0;
		try {
			for (String part : mAddress.split(",")) {
				String[] kv = part.trim().split("=", 2);
				// A part with no '=' or a value that Integer.decode rejects (it takes decimal or
				// 0x hex) throws, and the catch turns that into null.
				int value = Integer.decode(kv[1].trim());
				if (kv[0].trim().equalsIgnoreCase("VID"))
					vid = value;
				else if (kv[0].trim().equalsIgnoreCase("PID"))
					pid = value;
				else if (kv[0].trim().equalsIgnoreCase("DID"))
					did = value;
			}
		} catch (Exception e) {
			LogCatHelper.LOGE(TAG, "bad address: " + mAddress);
			return null;
		}
		List<UsbDevice> matches = new ArrayList<UsbDevice>();
		for (UsbDevice d : mManager.getDeviceList().values())
			if (d.getVendorId() == vid && (pid == 0 || d.getProductId() == pid))
				matches.add(d);
		// Sorting the matches by device name keeps the DID index pointing at the same device from
		// one lookup to the next.
		Collections.sort(matches, new Comparator<UsbDevice>() {
			@Override
			public int compare(UsbDevice a, UsbDevice b) {
				return a.getDeviceName().compareTo(b.getDeviceName());
			}
		});
		// A DID that is out of range gives null, so tryOpen waits for a later attach.
		return did >= 0 && did < matches.size() ? matches.get(did) : null;
	}

	private void tryOpen() {
		boolean opened;
		synchronized (this) {
			// Does nothing once the stream is closed or already open; this stops a repeated attach
			// broadcast from opening a second connection.
			if (!mWaiting || mOpen || mAddress == null)
				return;
			UsbDevice device = findDevice();
			if (device == null)
				return;
			if (!mManager.hasPermission(device)) {
				// setPackage limits the permission result to this app's receiver.
				Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
				mManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent,
						Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
				// No state is reported yet; the permission broadcast calls tryOpen again through
				// mReceiver.
				return;
			}
			opened = openDevice(device);
		}
		// OPEN_FAILURE is reported only when a permitted device could not be opened or claimed. A
		// missing device or pending permission returns earlier and reports nothing.
		notifyState(opened ? StreamState.OPEN_SUCCESS : StreamState.OPEN_FAILURE);
	}

	private boolean openDevice(UsbDevice device) {
		UsbDeviceConnection connection = mManager.openDevice(device);
		if (connection == null)
			return false;
		// Within each interface, the first IN endpoint and the first endpoint of any other
		// direction are taken. The out endpoint may stay null, and then write() sends nothing.
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface intf = device.getInterface(i);
			UsbEndpoint in = null, out = null;
			for (int j = 0; j < intf.getEndpointCount(); j++) {
				UsbEndpoint e = intf.getEndpoint(j);
				if (e.getDirection() == UsbConstants.USB_DIR_IN) {
					if (in == null)
						in = e;
				} else if (out == null)
					out = e;
			}
			if (in != null && connection.claimInterface(intf, true)) {
				mDevice = device;
				mConnection = connection;
				mInterface = intf;
				mOut = out;
				mRequest = new UsbRequest();
				mRequest.initialize(connection, in);
				// mOpen must be true before the reader starts, because the reader's loop exits at
				// once if it reads false.
				mOpen = true;
				new Thread(new Reader(mRequest, connection), "UsbStream reader").start();
				return true;
			}
		}
		// No interface had an IN endpoint that could be claimed, so the connection is closed here
		// rather than kept.
		connection.close();
		return false;
	}

	/**
	 * Clearing mOpen first ends the reader's loop. Closing the request and the connection then
	 * releases a reader blocked in requestWait.
	 */
	private synchronized void closeDevice() {
		mOpen = false;
		if (mConnection != null) {
			mRequest.close();
			mConnection.releaseInterface(mInterface);
			mConnection.close();
		}
		mConnection = null;
		mDevice = null;
		mRequest = null;
	}

	/** Reads the IN endpoint in chunks of the read-buffer size while the device is open. */
	private class Reader implements Runnable {
		private final UsbRequest mReq;
		private final UsbDeviceConnection mCnn;

		Reader(UsbRequest request, UsbDeviceConnection connection) {
			mReq = request;
			mCnn = connection;
		}

		@Override
		public void run() {
			ByteBuffer chunk = ByteBuffer.allocate(mReadBufferSize);
			try {
				// The reader also stops when a newer connection has replaced the one it was
				// started with.
				while (mOpen && mConnection == mCnn) {
					chunk.clear();
					// requestWait blocks until a queued request completes. A failed queue, or a
					// completion for another request, ends the reader.
					if (!mReq.queue(chunk) || mCnn.requestWait() != mReq)
						break;
					// Zero-length completions are skipped. Each chunk is copied because the buffer
					// is reused on the next pass.
					if (chunk.position() > 0)
						onFrame(Arrays.copyOf(chunk.array(), chunk.position()));
				}
			} catch (Exception e) {
				LogCatHelper.LOGD(TAG, "reader stopped: " + e);
			}
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				boolean lost;
				synchronized (UsbStream.this) {
					// Only the detach of the device that is currently open closes the stream; any
					// other device is ignored.
					lost = mDevice != null && mDevice.equals(device);
					if (lost)
						closeDevice();
				}
				if (lost)
					notifyState(StreamState.OPEN_FAILURE);
			} else {
				// An attach or a permission result may be for the awaited device, so tryOpen
				// searches again.
				tryOpen();
			}
		}
	};
}
