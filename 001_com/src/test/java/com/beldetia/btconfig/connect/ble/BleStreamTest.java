/*
 * Opens a BleStream against a served shadow GATT before each test and logs its states and reads as
 * one space-separated string. Here 2 and 3 are the OPENING and OPEN_SUCCESS that open reports, -1
 * is OPEN_FAILURE and -2 is CLOSE. The tests cover a notification becoming the read buffer,
 * writes, the enabled flag, a drop and reopen, a link without services, and close.
 */
package com.beldetia.btconfig.connect.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.beldetia.btconfig.connect.stream.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BleStreamTest implements IStreamListener {
    static final String A = "00:11:22:33:44:0A";
    /**
     * Both listener methods append to one log, so the order of states and reads can be checked
     * together.
     */
    final StringBuilder events = new StringBuilder();
    BleStream s;
    BluetoothGattCharacteristic[] c;

    public void onStreamStateChanged(IStreamable x, int state) {
        events.append(state).append(' ');
    }

    public void onStreamRead(IStreamable x) {
        events.append("read ");
    }

    @Before
    public void open() throws Exception {
        Ble.fresh();
        Ble.device(A);
        s = BleStream.newInstance(RuntimeEnvironment.getApplication());
        s.setOnStreamStateChangedListener(this);
        s.setOnStreamReadListener(this);
        s.setAddress(A);
        s.open();
        // serve connects, discovers and writes the CCC synchronously, so the stream is already
        // open when it returns.
        c = Ble.serve(gatt());
        assertEquals("2 3 ", events.toString());
        assertTrue(s.isOpen());
        assertEquals("Ctl 0A", s.getDeviveName());
    }

    BluetoothGatt gatt() {
        return Ble.gatt(Ble.device(A));
    }

    void notify(byte... value) {
        // Calls the overload that takes the value on the notifying characteristic, the same way
        // the stack would deliver a notification.
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), c[0], value);
    }

    @Test
    public void aNotificationBecomesTheReadBuffer() {
        notify((byte) 1, (byte) 2, (byte) 3);
        assertEquals("2 3 read ", events.toString());
        byte[] b = new byte[4];
        // read copies min(2, 3) = 2 bytes from the start of the frame into b at offset 1, which
        // gives {0, 1, 2, 0}.
        assertEquals(2, s.read(b, 1, 2));
        assertArrayEquals(new byte[] {0, 1, 2, 0}, b);
        BufferPointer p = new BufferPointer();
        s.getReadBuffer(p);
        assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOfRange(p.buffer, p.offset, p.offset + p.count));
    }

    @Test
    public void writesGoToTheWritableCharacteristic() {
        // Offset 1 and count 2 of {9, 8, 7} send {8, 7}, which land both in the GATT's written
        // bytes and in the characteristic's value.
        assertEquals(2, s.write(new byte[] {9, 8, 7}, 1, 2));
        assertArrayEquals(new byte[] {8, 7}, shadowOf(gatt()).getLatestWrittenBytes());
        assertArrayEquals(new byte[] {8, 7}, c[1].getValue());
    }

    @Test
    public void aDisabledStreamNeitherReadsNorWrites() {
        notify((byte) 1);
        s.setEnabled(false);
        // While the stream is disabled, onFrame drops the value 2 and logs no read, so after
        // re-enabling, read still returns the earlier 1.
        notify((byte) 2);
        assertEquals(0, s.read(new byte[1], 0, 1));
        assertEquals(0, s.write(new byte[] {5}, 0, 1));
        assertEquals("2 3 read ", events.toString());
        s.setEnabled(true);
        byte[] b = new byte[1];
        assertEquals(1, s.read(b, 0, 1));
        assertEquals(1, b[0]);
    }

    @Test
    public void aDropFailsTheStreamAndAReopenWritesToTheNewLink() {
        // The drop reaches the failure branch, which clears mGatt, so write returns 0 until the
        // stream is reopened.
        shadowOf(gatt()).notifyDisconnection(A);
        assertEquals("2 3 -1 ", events.toString());
        assertFalse(s.isOpen());
        assertEquals(0, s.write(new byte[] {5}, 0, 1));
        s.open();
        // The reopen makes a new GATT, and the write characteristic found on it replaces the old
        // one.
        BluetoothGattCharacteristic w = Ble.serve(gatt())[1];
        assertEquals(1, s.write(new byte[] {6}, 0, 1));
        assertArrayEquals(new byte[] {6}, w.getValue());
    }

    @Test
    public void aLinkWithoutServicesFails() {
        BleStream t = BleStream.newInstance(RuntimeEnvironment.getApplication());
        t.setOnStreamStateChangedListener(this);
        t.setAddress("00:11:22:33:44:0B");
        t.open();
        shadowOf(Ble.gatt(Ble.device(t.getAddress()))).notifyConnection(t.getAddress());
        // Device B is connected without any service, so discovery finds nothing that notifies, and
        // its own 2 is followed by -1.
        assertEquals("2 3 2 -1 ", events.toString());
    }

    @Test
    public void closeDisconnectsAndReportsClose() {
        BluetoothGatt g = gatt();
        s.close();
        assertTrue(shadowOf(g).isClosed());
        assertFalse(s.isOpen());
        // Only -2 follows the open. The disconnect of the closing GATT is ignored because mGatt
        // was cleared first.
        assertEquals("2 3 -2 ", events.toString());
    }
}
