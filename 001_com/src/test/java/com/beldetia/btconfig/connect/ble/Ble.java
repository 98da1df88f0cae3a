/*
 * Sets up Robolectric's shadow Bluetooth for the BLE tests: a default adapter that is enabled and
 * has its permissions granted, remote devices named from their address, fake scan results, lookup
 * of the newest GATT, and a served GATT that lets BleStream finish opening synchronously. Each
 * test calls fresh first, because the singletons would otherwise carry state from one test into
 * the next in the same JVM.
 */
package com.beldetia.btconfig.connect.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.*;
import android.bluetooth.le.ScanResult;

import com.beldetia.btconfig.utils.IniFileManage;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

/** Test controllers on Robolectric's Bluetooth: an enabled adapter, named devices, served GATTs. */
public class Ble {
    /** Drops the singletons a test run keeps (IniFileManage, BleAutoConnectManager2), as a new process would. */
    public static void fresh() throws Exception {
        // The private static fields are set to null by reflection.
        // BleAutoConnectManager2.getInstance builds a new instance when sInstance is null.
        for (Field f : new Field[] {IniFileManage.class.getDeclaredField("instance"),
                BleAutoConnectManager2.class.getDeclaredField("sInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    public static BluetoothAdapter adapter() {
        // Grants the run-time scan and connect permissions, then switches the default adapter on.
        // Every helper calls this, so each call leaves the adapter enabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        shadowOf(a).setEnabled(true);
        return a;
    }

    public static BluetoothDevice device(String address) {
        BluetoothDevice d = adapter().getRemoteDevice(address);
        // The name is "Ctl " plus the last two characters of the 17-character address, so
        // 00:11:22:33:44:0A is named "Ctl 0A".
        shadowOf(d).setName("Ctl " + address.substring(15));
        return d;
    }

    @SuppressWarnings("deprecation")
    public static ScanResult result(BluetoothDevice d, int rssi) {
        // Builds a result with no scan record and a zero timestamp. The manager reads only the
        // device address and the RSSI from it.
        return new ScanResult(d, null, rssi, 0);
    }

    /** The device's latest GATT, or null when nothing connected to it. */
    public static BluetoothGatt gatt(BluetoothDevice d) {
        // Each connectGatt adds one GATT to the device's list, so the last entry is the link made
        // by the latest open.
        List<BluetoothGatt> l = shadowOf(d).getBluetoothGatts();
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** Serves a notifying characteristic (with CCC 0x2902) and a writable one, then connects: {notify, write}. */
    public static BluetoothGattCharacteristic[] serve(BluetoothGatt g) {
        BluetoothGattService s = new BluetoothGattService(uuid(1), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(uuid(2),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The 0x2902 descriptor equals BleStream's CCC UUID, so the stream writes it and reaches
        // OPEN_SUCCESS in onDescriptorWrite.
        n.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic w = new BluetoothGattCharacteristic(uuid(3),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        s.addCharacteristic(n);
        s.addCharacteristic(w);
        // The service and the allowed notification are set before notifyConnection. That call then
        // runs the whole open (connect, discovery, CCC write) before serve returns.
        shadowOf(g).addDiscoverableService(s);
        shadowOf(g).allowCharacteristicNotification(n);
        shadowOf(g).notifyConnection(g.getDevice().getAddress());
        return new BluetoothGattCharacteristic[] {n, w};
    }

    static UUID uuid(int n) {
        // Puts n into the standard Bluetooth base UUID as four lower-case hex digits; for example,
        // 0x2902 gives 00002902-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", n));
    }
}
