/*
 * Opens a GATT link to the stream's address and discovers its services. The first characteristic
 * that can notify or indicate becomes the read side, and the first that can write, with or without
 * response, becomes the write side. OPEN_SUCCESS is reported only after notifications are switched
 * on through the CCC descriptor. The connection, discovery and descriptor callbacks drop events
 * from any GATT other than the current mGatt. Every failed step ends in the failure branch of
 * onConnectionStateChange, which clears the link and reports OPEN_FAILURE. Each notified value is
 * copied and passed to AbstractStream.onFrame.
 */
package com.beldetia.btconfig.connect.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.beldetia.btconfig.connect.stream.AbstractStream;
import com.beldetia.btconfig.connect.stream.StreamState;

import java.util.Arrays;
import java.util.UUID;

/**
 * IStreamable over a Bluetooth LE GATT connection: notifications of the first notifying
 * characteristic are read, writes go to the first writable characteristic.
 */
public class BleStream extends AbstractStream {
	private static final String TAG = BleStream.class.getSimpleName();
	/** Client Characteristic Configuration descriptor, which switches notifications on. */
	private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Set at each successful connect, to the device name or "" when it has none. It stays null
	 * until the first connect.
	 */
	private String mDeviceName;
	/**
	 * The link that is opening or in use, and null after close or a drop. Callbacks compare their
	 * gatt argument with it, so events from older links are ignored.
	 */
	private BluetoothGatt mGatt;
	/**
	 * Found during service discovery. write returns 0 while it is null, and both open and close
	 * reset it, so a reopen uses the characteristic of the new link.
	 */
	private BluetoothGattCharacteristic mWriteCharacteristic;

	/**
	 * The constructor is protected, so this factory is the public way to make a stream.
	 */
	public static BleStream newInstance(Context context) {
		return new BleStream(context);
	}

	protected BleStream(Context context) {
		super(context);
	}

	/** The name of the connected device; "" for a device without a name. */
	public String getDeviveName() {
		return mDeviceName;
	}

	@Override
	public synchronized void open() {
		BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		// checkBluetoothAddress accepts only the upper-case "00:11:22:33:44:0A" form, so
		// lower-case addresses fail here.
		if (adapter == null || mAddress == null || !BluetoothAdapter.checkBluetoothAddress(mAddress)) {
			notifyState(StreamState.OPEN_FAILURE);
			return;
		}
		// The previous GATT is released here, and its late callbacks are ignored because mGatt
		// will point at the new link.
		if (mGatt != null)
			mGatt.close();
		mWriteCharacteristic = null;
		notifyState(StreamState.OPENING);
		// With autoConnect false, this makes a direct connection attempt, and its result comes in
		// onConnectionStateChange.
		mGatt = adapter.getRemoteDevice(mAddress).connectGatt(mContext, false, mGattCallback);
	}

	/** Closes the link and forgets the address, so a later request waits for any free device. */
	@Override
	public synchronized void close() {
		BluetoothGatt gatt = mGatt;
		mGatt = null;
		mAddress = null;
		mOpen = false;
		mWriteCharacteristic = null;
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
		BleAutoConnectManager2.getInstance().onStreamClosed(this);
		notifyState(StreamState.CLOSE);
	}

	@Override
	@SuppressWarnings("deprecation")
	public synchronized int write(byte[] buffer, int offset, int count) {
		if (!mEnabled || mGatt == null || mWriteCharacteristic == null)
			return 0;
		mWriteCharacteristic.setValue(Arrays.copyOfRange(buffer, offset, offset + count));
		// writeCharacteristic returns false when the operation cannot be started, and the caller
		// then gets 0.
		return mGatt.writeCharacteristic(mWriteCharacteristic) ? count : 0;
	}

	//==========================================================================
	// GATT callbacks.
	//==========================================================================

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (gatt != mGatt)
				return;
			// Only a successful connect goes on to discovery. The device name is captured here, so
			// getDeviveName has a value only after a connect.
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				String name = gatt.getDevice().getName();
				mDeviceName = name == null ? "" : name;
				// If discovery cannot even start, the link is failed now instead of waiting for
				// onServicesDiscovered.
				if (!gatt.discoverServices())
					onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG, "connection lost: status=" + status);
				// This uses the same lock that open, close and write hold, so write sees either
				// the whole old link or no link at all.
				synchronized (BleStream.this) {
					mGatt = null;
					mOpen = false;
				}
				// mGatt is already null, so any later callback from this closed client is ignored.
				gatt.close();
				// Reported both when an open fails and when an open link drops.
				notifyState(StreamState.OPEN_FAILURE);
			}
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (gatt != mGatt)
				return;
			BluetoothGattCharacteristic notifying = null;
			for (BluetoothGattService service : gatt.getServices()) {
				for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
					int p = c.getProperties();
					if (notifying == null && (p & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
							| BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0)
						notifying = c;
					if (mWriteCharacteristic == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
						mWriteCharacteristic = c;
				}
			}
			// The open fails when discovery failed, nothing can notify, or notification delivery
			// cannot be enabled locally.
			if (status != BluetoothGatt.GATT_SUCCESS || notifying == null
					|| !gatt.setCharacteristicNotification(notifying, true)) {
				onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
				return;
			}
			// setCharacteristicNotification only enables delivery on this side, so the remote
			// device must also have its CCC descriptor written.
			BluetoothGattDescriptor ccc = notifying.getDescriptor(CCC_DESCRIPTOR);
			// With no CCC descriptor there is nothing to write, and the stream counts as open
			// right away.
			if (ccc == null) {
				onNotificationsOn();
				return;
			}
			ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			// The open finishes in onDescriptorWrite, and a refused write fails the link now.
			if (!gatt.writeDescriptor(ccc))
				onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Only the CCC write on the current link matters here.
			if (gatt != mGatt || !CCC_DESCRIPTOR.equals(descriptor.getUuid()))
				return;
			// A failed write passes on its own non-success status, which sends it into the failure
			// branch.
			if (status == BluetoothGatt.GATT_SUCCESS)
				onNotificationsOn();
			else
				onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			onNotification(characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			onNotification(value);
		}
	};

	/**
	 * This is the only place mOpen becomes true, so OPEN_SUCCESS means notifications are enabled,
	 * not merely that the device is connected.
	 */
	private void onNotificationsOn() {
		mOpen = true;
		notifyState(StreamState.OPEN_SUCCESS);
	}

	/**
	 * The read buffer gets a copy, so later changes to the passed array cannot alter it. Null
	 * values are dropped.
	 */
	private void onNotification(byte[] value) {
		if (value != null)
			onFrame(value.clone());
	}
}
