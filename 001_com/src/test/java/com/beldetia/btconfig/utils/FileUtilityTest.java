/*
 * Checks FileUtility inside a temporary folder. createFile makes missing parent folders and
 * returns null for an existing file, while asking to overwrite returns that file with its content
 * kept. createFileFromAsset copies an asset byte for byte, leaves an existing target alone unless
 * overwriting, and fails for a missing asset.
 */
package com.beldetia.btconfig.utils;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileUtilityTest {
    /** An asset every app sees: the framework's own (the app ships no assets). */
    static final String ASSET = "webkit/android-weberror.png";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void createFileMakesTheFoldersAndKeepsAnExistingFileUnlessOverwriting() throws Exception {
        String path = tmp.getRoot() + "/a/b/c.ini";
        File f = FileUtility.createFile(path, false);
        assertTrue(f.isFile());
        Files.write(f.toPath(), new byte[] {1});
        assertNull(FileUtility.createFile(path, false));
        // With overwrite set, the existing file comes back still holding its one byte.
        assertEquals(1, FileUtility.createFile(path, true).length());
    }

    @Test
    public void createFileFromAssetCopiesTheWholeAssetOnlyWhenAllowed() throws Exception {
        String path = tmp.getRoot() + "/x/copy";
        assertTrue(FileUtility.createFileFromAsset(app, ASSET, path, false));
        byte[] asset;
        try (InputStream in = app.getAssets().open(ASSET)) {
            asset = in.readAllBytes();
        }
        assertArrayEquals(asset, Files.readAllBytes(new File(path).toPath()));
        Files.write(new File(path).toPath(), new byte[] {1, 2});
        // Without overwrite, the changed two-byte target is left as it is and false is returned.
        assertFalse(FileUtility.createFileFromAsset(app, ASSET, path, false));
        assertEquals(2, new File(path).length());
        assertTrue(FileUtility.createFileFromAsset(app, ASSET, path, true));
        assertEquals(asset.length, new File(path).length());
    }

    @Test
    public void aMissingAssetFails() {
        // Failure is reported even with overwrite set.
        assertFalse(FileUtility.createFileFromAsset(app, "no/such.asset", tmp.getRoot() + "/y", true));
    }
}
