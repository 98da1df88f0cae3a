package com.beldetia.btconfig.connect.stream;

import android.content.Context;

/**
 * What the BLE and USB streams share: the address, the enabled and open flags, the read buffer
 * that each received frame replaces, and the two listeners.
 */
public abstract class AbstractStream implements IStreamable {
	protected final Context mContext;
	protected String mAddress;
	protected volatile boolean mEnabled = true;
	protected volatile boolean mOpen;
	/**
	 * Empty until the first frame, so read returns 0 before then.
	 */
	private byte[] mReadBuffer = new byte[0];
	private IStreamStateChangedListener mStateListener;
	private IStreamReadListener mReadListener;

	protected AbstractStream(Context context) {
		mContext = context;
	}

	@Override
	public String getAddress() {
		return mAddress;
	}

	@Override
	public void setAddress(String address) {
		mAddress = address;
	}

	@Override
	public boolean isOpen() {
		return mOpen;
	}

	@Override
	public boolean isEnabled() {
		return mEnabled;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public void setEnabled(boolean e) {
		mEnabled = e;
	}

	@Override
	public synchronized int read(byte[] buffer, int offset, int count) {
		if (!mEnabled)
			return 0;
		// Read does not consume: each call copies from the start of the latest frame. Frame
		// {1,2,3}, read(b, 1, 2) puts 1,2 into b[1..2] and returns 2.
		int n = Math.min(count, mReadBuffer.length);
		System.arraycopy(mReadBuffer, 0, buffer, offset, n);
		return n;
	}

	@Override
	public void setOnStreamStateChangedListener(IStreamStateChangedListener l) {
		mStateListener = l;
	}

	@Override
	public void setOnStreamReadListener(IStreamReadListener l) {
		mReadListener = l;
	}

	@Override
	public synchronized void getReadBuffer(BufferPointer output_info) {
		// The array itself is handed out, not a copy.
		output_info.buffer = mReadBuffer;
		output_info.offset = 0;
		output_info.count = mReadBuffer.length;
	}

	/** Reports a state to the listener; the BLE auto-connect manager reports SCANNING through it. */
	public void notifyState(int state) {
		// Reading the listener into a local keeps a concurrent setter from nulling it between the
		// check and the call.
		IStreamStateChangedListener l = mStateListener;
		if (l != null)
			l.onStreamStateChanged(this, state);
	}

	/** A frame arrived: it becomes the read buffer and the read listener is called, unless disabled. */
	protected void onFrame(byte[] frame) {
		// While disabled, the frame is dropped and the previous buffer stays.
		if (!mEnabled)
			return;
		// Only the swap is locked; the listener runs outside the lock.
		synchronized (this) {
			mReadBuffer = frame;
		}
		IStreamReadListener l = mReadListener;
		if (l != null)
			l.onStreamRead(this);
	}
}
