/*
 * These tests drive MainActivity through Robolectric the way a user would, with a shadowed
 * Bluetooth LE adapter and scanner. They read the first row of the device list and press its one
 * button to bind or clear a controller. After each step they check the row text and the XCobra-0
 * section of common.ini. Ble.fresh() runs before each test. A test that restarts the activity
 * calls it again between the two runs, so each run starts from that state.
 */
package com.beldetia.xtools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldetia.btconfig.connect.ble.Ble;
import com.beldetia.btconfig.connect.ble.BleAutoConnectManager2;
import com.beldetia.btconfig.utils.IniFile;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileWriter;

/** Binding and clearing a controller, run through MainActivity as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A is the controller that bind() pairs and B the one that bindAnother() pairs. PAIRED and
     * NONE are the expected first rows, written as "state|name|address|button".
     */
    static final String A = "00:11:22:33:44:01", B = "00:11:22:33:44:03", PAIRED = "Paired|Ctl 01|" + A + "|Clear", NONE = "No devices paired|||Bind";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same path that start() reads and bind() writes, so tests can seed the file or inspect
     * it.
     */
    final String ini = Environment.getExternalStorageDirectory() + "/Beldetia/Runtime/common.ini";

    @Before
    public void fresh() throws Exception {
        Ble.fresh();
    }

    void installed() {
        // Marks the app as already run once. firstRunAfterInstallStartsFromAnEmptyConfig shows
        // that without this flag, start() empties the config it finds.
        app.getSharedPreferences("DevIsCheck", 0).edit().putBoolean("isFirstRun", false).commit();
    }

    void writeIni(String text) throws Exception {
        new File(ini).getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(ini)) {
            w.write(text);
        }
    }

    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the list and its adapter finish the work they posted during setup before the test
        // reads any view.
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** The first row as "state|name|address|button". */
    static String row(ActivityController<MainActivity> c) {
        // Idles first so that any row update posted by a click or a Bluetooth callback shows up
        // before the row is read.
        ShadowLooper.idleMainLooper();
        View v = ((ListView) c.get().findViewById(R.id.listView0)).getChildAt(0);
        return text(v, R.id.textView_DevState) + "|" + text(v, R.id.textView_DevName) + "|"
                + text(v, R.id.textView_DevAddr) + "|" + text(v, R.id.button_Connect0);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void click(ActivityController<MainActivity> c) {
        ((ListView) c.get().findViewById(R.id.listView0)).getChildAt(0).findViewById(R.id.button_Connect0).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Binds controller A (RSSI -50) while a weaker one sits below the SDK's floor of -60. */
    BluetoothGatt bind(ActivityController<MainActivity> c) {
        // A floor of -60 lets the -50 result through but not the -80 one.
        BleAutoConnectManager2.getInstance().setMinRssi(-60);
        BluetoothDevice weak = Ble.device("00:11:22:33:44:02"), d = Ble.device(A);
        // Both scan results are queued before the click, so the scan that the click starts sees
        // them.
        shadowOf(Ble.adapter().getBluetoothLeScanner()).addScanResult(Ble.result(weak, -80));
        shadowOf(Ble.adapter().getBluetoothLeScanner()).addScanResult(Ble.result(d, -50));
        click(c);
        assertEquals("Binding...|||Bind", row(c));
        // No GATT was opened to the weak controller, which shows it was filtered out by RSSI and
        // not just passed over by order.
        assertNull(Ble.gatt(weak));
        // Answers the GATT of A so pairing can finish; the row changes from "Binding..." to PAIRED
        // only after the main looper runs again.
        Ble.serve(Ble.gatt(d));
        ShadowLooper.idleMainLooper();
        return Ble.gatt(d);
    }

    /** Binds controller d (RSSI -40) with the floor raised to -45, so the controllers of bind() are out of reach. */
    void bindAnother(ActivityController<MainActivity> c, BluetoothDevice d) {
        // With the floor at -45, the -50 and -80 results queued by bind() are both too weak, so
        // only d at -40 can be paired.
        BleAutoConnectManager2.getInstance().setMinRssi(-45);
        shadowOf(Ble.adapter().getBluetoothLeScanner()).addScanResult(Ble.result(d, -40));
        click(c);
        Ble.serve(Ble.gatt(d));
    }

    IniFile file() {
        IniFile f = new IniFile();
        // load must succeed, so every check on the file also proves that common.ini exists.
        assertTrue(f.load(ini));
        return f;
    }

    @Test
    public void startShowsTheRowOfCommonIni() throws Exception {
        installed();
        writeIni("[XCobra-0]\nDeviceName=Ctl 01\nAddress=" + A + "\n");
        ActivityController<MainActivity> c = start();
        assertEquals("Homido-Flip device ( Beldetia SDK ).", ((TextView) c.get().findViewById(R.id.textView0)).getText().toString());
        assertEquals(1, ((ListView) c.get().findViewById(R.id.listView0)).getAdapter().getCount());
        assertEquals(PAIRED, row(c));
    }

    @Test
    public void startWithoutCommonIniShowsNoDevice() {
        assertEquals(NONE, row(start()));
    }

    @Test
    public void bindPairsTheControllerAndSavesIt() throws Exception {
        installed();
        ActivityController<MainActivity> c = start();
        bind(c);
        assertEquals(PAIRED, row(c));
        IniFile f = file();
        // One string compares the saved name, the address, the stream type, and the Devices list
        // under the "Beldetia Service" section.
        assertEquals("Ctl 01|" + A + "|Ble|XCobra-0", f.getItem("XCobra-0", "DeviceName") + "|" + f.getItem("XCobra-0", "Address")
                + "|" + f.getItem("XCobra-0", "StreamType") + "|" + f.getItem("Beldetia Service", "Devices"));

        // a controller without a name pairs too, under an empty name
        c.pause().stop().destroy();
        Ble.fresh();
        // Writes an empty config, so the second start shows no paired device before bindAnother
        // runs.
        writeIni("");
        c = start();
        bindAnother(c, Ble.adapter().getRemoteDevice(B));
        assertEquals("Paired||" + B + "|Clear", row(c));
        // B is the remote device without a name, so it is saved under an empty DeviceName.
        assertEquals("|" + B, file().getItem("XCobra-0", "DeviceName") + "|" + file().getItem("XCobra-0", "Address"));
    }

    @Test
    public void clearUnpairsTheRowAndTheFile() {
        installed();
        ActivityController<MainActivity> c = start();
        BluetoothGatt g = bind(c);
        click(c);
        assertTrue(shadowOf(g).isClosed());
        assertEquals(NONE, row(c));
        // Clearing empties both keys but leaves them readable, giving "|" rather than a failed
        // lookup.
        assertEquals("|", file().getItem("XCobra-0", "DeviceName") + "|" + file().getItem("XCobra-0", "Address"));

        // Bind again takes a different controller, not only the cleared one
        bindAnother(c, Ble.device(B));
        assertEquals("Paired|Ctl 03|" + B + "|Clear", row(c));
    }

    @Test
    public void restartReadsThePairingBack() throws Exception {
        installed();
        ActivityController<MainActivity> c = start();
        bind(c);
        c.pause().stop().destroy();
        Ble.fresh();
        // Ble is reset, so the PAIRED row can only come from what bind() saved to common.ini.
        assertEquals(PAIRED, row(start()));
    }

    @Test
    public void firstRunAfterInstallStartsFromAnEmptyConfig() throws Exception {
        writeIni("[XCobra-0]\nDeviceName=Ctl 01\nAddress=" + A + "\n");
        assertEquals(NONE, row(start()));
        // installed() is not called here, so the seeded address is wiped both on screen and in the
        // file.
        assertEquals("", file().getItem("XCobra-0", "Address"));
    }

    static Intent startedBy(boolean serviceInstalled, Application app) throws Exception {
        if (serviceInstalled) {
            PackageInfo p = new PackageInfo();
            p.packageName = "com.beldetia.xdevice_service";
            shadowOf(app.getPackageManager()).installPackage(p);
        }
        start();
        // Waits up to two seconds for each thread whose class name ends in BTConfigApi$TaskThread,
        // so any start of another activity has been recorded before it is read.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().endsWith("BTConfigApi$TaskThread"))
                t.join(2000);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startOpensTheDeviceServiceOnlyWhenInstalled() throws Exception {
        assertNull(startedBy(false, app));
        // With the service package installed, start() opens that package's MainActivity; without
        // it, no activity is started.
        assertEquals(new ComponentName("com.beldetia.xdevice_service", "com.beldetia.xdevice_service.MainActivity"),
                startedBy(true, app).getComponent());
    }

    @Test
    public void otherDialogReasonsKeepTheAppAndDestroyClosesAll() {
        installed();
        ActivityController<MainActivity> c = start();
        BluetoothGatt g = bind(c);
        // A close-system-dialogs broadcast with the reason "assist" must leave the activity
        // running.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "assist"));
        ShadowLooper.idleMainLooper();
        assertFalse(c.get().isFinishing());
        c.pause().stop().destroy();
        assertTrue(shadowOf(g).isClosed());
        // After destroy, no receiver for ACTION_CLOSE_SYSTEM_DIALOGS is left registered.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            assertFalse(w.getIntentFilter().hasAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
