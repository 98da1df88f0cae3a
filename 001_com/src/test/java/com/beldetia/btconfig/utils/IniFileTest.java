/*
 * Checks IniFile parsing, lookup and saving. Keys before any header belong to section "". Lines
 * starting with ';' and lines without '=' are skipped. Keys after an empty or unclosed header go
 * to "". A key repeated in a reopened section keeps its later value. save creates missing folders
 * and writes every section back.
 */
package com.beldetia.btconfig.utils;

import static org.junit.Assert.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IniFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    IniFile load(String text) throws Exception {
        File f = tmp.newFile();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(text.getBytes("UTF-8"));
        }
        IniFile ini = new IniFile();
        assertTrue(ini.load(f.getPath()));
        return ini;
    }

    @Test
    public void linesFallIntoTheirSections() throws Exception {
        IniFile ini = load("top=1\n;[A]\n[A]\nk=v\n; k=x\nnoequals\n\n[]\nloose=2\n[B\nk=3\n[A]\nk=4\n");
        assertEquals("1", ini.getItem("", "top"));
        assertEquals("4", ini.getItem("A", "k"));
        assertEquals("2", ini.getItem("", "loose"));
        // k=3 follows the unclosed "[B", so it lands in the "" section, and B stays empty.
        assertEquals("3", ini.getItem("", "k"));
        assertFalse(ini.containsItem("A", "; k"));
        assertFalse(ini.containsItem("A", "noequals"));
        assertEquals("def", ini.getItem("B", "k", "def"));
    }

    @Test
    public void aValueKeepsItsEqualsSignsAndTurnsBackslashNIntoANewline() {
        IniFile ini = new IniFile();
        // Only the first '=' separates key from value, and the two characters \n turn into a
        // newline.
        ini.fromStringLines(Arrays.asList("[S]", "k=a=b\\nc"));
        assertEquals("a=b\nc", ini.getItem("S", "k"));
    }

    @Test
    public void saveAndLoadKeepEverySectionAndTheKeysBeforeThem() throws Exception {
        IniFile ini = load("top=1\n[Beldetia Service]\nDevices=XCobra-0\n[XCobra-0]\nAddress=00:11\n");
        ini.setItem("XCobra-0", "DeviceName", "Ctl");
        // Given only a section name, deleteItem drops the whole section, so its Devices item reads
        // back as empty.
        ini.deleteItem("Beldetia Service");
        String path = tmp.getRoot() + "/new/dir/common.ini";
        assertTrue(ini.save(path));
        IniFile back = new IniFile();
        assertTrue(back.load(path));
        assertEquals("1|00:11|Ctl|", back.getItem("", "top") + "|" + back.getItem("XCobra-0", "Address") + "|"
                + back.getItem("XCobra-0", "DeviceName") + "|" + back.getItem("Beldetia Service", "Devices"));
        // top stays in the "" section after the round trip and does not leak into the first named
        // section.
        assertFalse(back.containsItem("XCobra-0", "top"));
    }

    @Test
    public void aMissingFileLoadsNothing() {
        assertFalse(new IniFile().load(tmp.getRoot() + "/none.ini"));
    }
}
