/*
 * Drives BleAutoConnectManager2 through Robolectric's shadow LE scanner. Each test starts with a
 * fresh singleton that has the application context and an enabled adapter. It queues BleStreams
 * through stream() and feeds fake scan results straight into the registered scan callbacks. The
 * tests cover the connect-order parser, address matching, skipping devices held by other streams,
 * release on close, queue order, and the main-looper scan timeout.
 */
package com.beldetia.btconfig.connect.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanCallback;
import android.os.Looper;

import com.beldetia.btconfig.connect.stream.IStreamStateChangedListener;
import com.beldetia.btconfig.connect.stream.IStreamable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BleAutoConnectManager2Test {
    /**
     * Both addresses are in the upper-case form that BleStream.open accepts, and they differ only
     * in the last byte.
     */
    static final String A = "00:11:22:33:44:0A", B = "00:11:22:33:44:0B";
    BleAutoConnectManager2 m;

    @Before
    public void fresh() throws Exception {
        Ble.fresh();
        m = BleAutoConnectManager2.getInstance();
        // The context must be set before any request, because startScan does nothing without one.
        m.setContext(RuntimeEnvironment.getApplication());
        Ble.adapter();
    }

    /**
     * addRequest starts the scan, so the scanner has a callback registered once this returns.
     */
    BleStream stream(String address, int order) {
        BleStream s = BleStream.newInstance(RuntimeEnvironment.getApplication());
        s.setAddress(address);
        m.addRequest(s, order);
        return s;
    }

    void found(String... addresses) {
        // The callbacks are copied to an array first, because a found device can stop the scan and
        // unregister its callback while the loop is still running.
        for (String a : addresses)
            for (ScanCallback cb : shadowOf(Ble.adapter().getBluetoothLeScanner()).getScanCallbacks().toArray(new ScanCallback[0]))
                cb.onScanResult(1, Ble.result(Ble.device(a), -50));
    }

    boolean scanning() {
        return !shadowOf(Ble.adapter().getBluetoothLeScanner()).getActiveScans().isEmpty();
    }

    @Test
    public void connectOrderIsTheNumberAfterTheLastDash() {
        assertEquals(0, m.parseConnectOrder("XCobra-0"));
        // The last dash is used, so "X-Hawk-12" gives 12. "XCobra-" has an empty tail that fails
        // to parse, and "7" has no dash at all.
        assertEquals(12, m.parseConnectOrder("X-Hawk-12"));
        assertEquals(-1, m.parseConnectOrder("XCobra"));
        assertEquals(-1, m.parseConnectOrder("XCobra-"));
        assertEquals(-1, m.parseConnectOrder("7"));
        assertEquals(-1, m.parseConnectOrder(null));
    }

    @Test
    public void anAddressedStreamTakesOnlyItsDevice() {
        stream(B, 0);
        // B's stream has its own address, so it ignores A, and the fallback for streams without an
        // address does not apply.
        found(A);
        assertNull(Ble.gatt(Ble.device(A)));
        found(B);
        assertNotNull(Ble.gatt(Ble.device(B)));
        // B's stream left the queue when it took B, so the queue is empty and scanning stopped.
        assertFalse(scanning());
    }

    @Test
    public void anAddressLessStreamSkipsADeviceHeldByAnother() {
        stream(A, 0);
        found(A);
        BleStream s = stream(null, 1);
        // A is still held by the first stream through the manager's stream list, so the stream
        // without an address skips it and takes B.
        found(A, B);
        assertEquals(B, s.getAddress());
    }

    @Test
    public void aClosedStreamLeavesTheQueueAndHoldsNoDevice() {
        BleStream held = stream(A, 0);
        found(A);
        BleStream waiting = stream(null, 0);
        // Closing removes both streams from the queue and from the held list, which frees A.
        held.close();
        waiting.close();
        BleStream s = stream(null, 1);
        found(A);
        assertEquals(A, s.getAddress());
        assertNull(waiting.getAddress());
    }

    @Test
    public void devicesGoToTheQueueInConnectOrder() {
        // Insertion goes after every entry whose order is less than or equal to the new one, so
        // the queue becomes s0, s0b, s1, and equal orders keep their arrival order.
        BleStream s1 = stream(null, 1), s0 = stream(null, 0), s0b = stream(null, 0);
        found(A, B);
        // A goes to s0 and B to s0b. s1 keeps null, so the concatenation ends in "null", and
        // scanning goes on because s1 still waits.
        assertEquals(A + B + null, s0.getAddress() + s0b.getAddress() + s1.getAddress());
        assertTrue(scanning());
    }

    @Test
    public void theScanTimeoutFailsTheWaitingStreams() {
        // A positive timeout posts mOnTimeout on the main looper when the scan starts.
        m.setScanTimeout(1000);
        final StringBuilder states = new StringBuilder();
        BleStream s = BleStream.newInstance(RuntimeEnvironment.getApplication());
        s.setOnStreamStateChangedListener(new IStreamStateChangedListener() {
            public void onStreamStateChanged(IStreamable x, int state) {
                states.append(state).append(' ');
            }
        });
        m.addRequest(s, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        // At 999 ms only SCANNING (1) has been reported. One more millisecond runs the timeout,
        // which reports OPEN_FAILURE (-1) and stops the scan.
        assertEquals("1 ", states.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("1 -1 ", states.toString());
        assertFalse(scanning());
    }
}
