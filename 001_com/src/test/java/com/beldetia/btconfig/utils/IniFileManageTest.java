/*
 * Checks how IniFileManage keeps the comma-separated Devices item of the "Beldetia Service"
 * section in common.ini under external storage. After each update the file is loaded back from
 * disk. Ble.fresh resets the IniFileManage singleton, so every test gets a new instance.
 */
package com.beldetia.btconfig.utils;

import static org.junit.Assert.*;

import android.os.Environment;

import com.beldetia.btconfig.connect.ble.Ble;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class IniFileManageTest {
    IniFileManage m;

    @Before
    public void fresh() throws Exception {
        Ble.fresh();
        m = IniFileManage.getInstance();
    }

    /** common.ini as saved. */
    static IniFile file() {
        IniFile f = new IniFile();
        assertTrue(f.load(Environment.getExternalStorageDirectory() + "/Beldetia/Runtime/common.ini"));
        return f;
    }

    String devicesAfter(String name, boolean add) {
        m.updateIniFile(name, add);
        // The null default makes a missing item read as null.
        return file().getItem("Beldetia Service", "Devices", null);
    }

    @Test
    public void addingAppendsANameOnce() {
        assertEquals("XCobra-0", devicesAfter("XCobra-0", true));
        assertEquals("XCobra-0,XCobra-1", devicesAfter("XCobra-1", true));
        assertEquals("XCobra-0,XCobra-1", devicesAfter("XCobra-0", true));
        // Cobra-1 appears inside XCobra-1 but is still appended, so the duplicate check compares
        // whole names.
        assertEquals("XCobra-0,XCobra-1,Cobra-1", devicesAfter("Cobra-1", true)); // inside a longer name
    }

    @Test
    public void removingTakesTheNameFromAnyPlace() {
        for (String d : "XCobra-0 XCobra-1 XHawk-0 XHawk-1".split(" "))
            m.updateIniFile(d, true);
        // The order of the remaining entries is kept. Removing a name that is no longer present,
        // such as XCobra-1 on the fourth step, changes nothing, and removing the last name leaves
        // an empty string.
        assertEquals("XCobra-0,XHawk-0,XHawk-1", devicesAfter("XCobra-1", false));
        assertEquals("XHawk-0,XHawk-1", devicesAfter("XCobra-0", false));
        assertEquals("XHawk-0", devicesAfter("XHawk-1", false));
        assertEquals("XHawk-0", devicesAfter("XCobra-1", false));
        assertEquals("", devicesAfter("XHawk-0", false));
        for (String d : "XHawk-0 XCobra-1 XCobra-10".split(" "))
            m.updateIniFile(d, true);
        // Removing XCobra-1 leaves XCobra-10 whole.
        assertEquals("XHawk-0,XCobra-10", devicesAfter("XCobra-1", false)); // a longer name stays whole
        m.updateIniFile("XCobra-1", true);
        assertEquals("XCobra-10,XCobra-1", devicesAfter("XHawk-0", false));
        // XCobra-10 is first and starts with XCobra-1, yet only the exact entry is removed.
        assertEquals("XCobra-10", devicesAfter("XCobra-1", false)); // first entry starts with the name
    }

    @Test
    public void saveUsbAddsTheUsbTrackerOnce() {
        m.updateIniFile("XCobra-0", true);
        m.updateIniFile("XHawk-01", true);
        m.saveUsbInFile(null);
        // Calling it twice adds XHawk-0 once, and the existing XHawk-01 does not count as XHawk-0.
        m.saveUsbInFile(null);
        IniFile f = file();
        assertEquals("XCobra-0,XHawk-01,XHawk-0", f.getItem("Beldetia Service", "Devices"));
        // The XHawk-0 section gets the USB stream type, auto-connect 1, the VID/PID/DID address
        // and a 512-byte read buffer.
        assertEquals("Usb|1|VID=0x1F3B,PID=0x0,DID=0|512", f.getItem("XHawk-0", "StreamType") + "|"
                + f.getItem("XHawk-0", "AutoConnect") + "|" + f.getItem("XHawk-0", "Address") + "|"
                + f.getItem("XHawk-0", "ReadBufferSize"));
    }
}
