/*
 * Exercises XDeviceApi's init paths against common.ini and the installed service app. Init in the
 * service app's own package reads the ini into four device slots, and a game without the service
 * app gets an update dialog. Other tests cover Unity and blob-service launch modes, screen
 * broadcasts, the wake lock, dispatcher registration and the log helper. Each test starts and ends
 * with SdkTestSupport.reset, so no static state, ini file or plug-in log carries over; slots()
 * reads the live device manager.
 */
package com.beldetia.sdk;

import static com.beldetia.sdk.XDeviceConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.util.Log;
import com.beldetia.btconfig.connect.ble.BleStream;
import com.beldetia.btconfig.utils.IniFile;
import com.beldetia.hardware.DeviceConnection;
import com.beldetia.input.IInputEventDispatcher;
import com.beldetia.io.usb.UsbStream;
import com.beldetia.os.LogCatHelper;
import com.unity3d.player.UnityPlayer;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class XDeviceApiTest {
	final Application app = RuntimeEnvironment.getApplication();

	/** An app of another package (a game): it has no meta-data of its own. */
	public static class GameActivity extends Activity {
		@Override
		public String getPackageName() {
			return "com.example.game";
		}
	}

	static Activity game() {
		return Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	@Before
	@After
	public void reset() throws Exception {
		SdkTestSupport.reset();
	}

	/** Writes common.ini the way 001_com's IniFileManage does (IniFile.save), from sec,key,value triples. */
	static void writeIni(String... items) {
		IniFile ini = new IniFile();
		// Items are consumed three at a time, so a count not divisible by three throws on the last
		// partial group.
		for (int i = 0; i < items.length; i += 3)
			ini.setItem(items[i], items[i + 1], items[i + 2]);
		// The same path SdkTestSupport.reset deletes, so a test that needs a config writes it
		// after the reset.
		ini.save(new File(Environment.getExternalStorageDirectory(), "Beldetia/Runtime/common.ini").getPath());
	}

	static DeviceConnection[] slots() {
		// sDeviceManager is null after reset, so this works only once init has run.
		return XDeviceApi.sDeviceManager.getDevices();
	}

	@Test
	public void initInServiceAppReadsIniAndSurvivesExit() {
		writeIni("XCobra-0", "StreamType", "Ble", "XCobra-0", "AutoConnect", "1", "XCobra-0", "Address", "AA:BB:CC:DD:EE:01",
				"DK3", "Tracker Height", "1", "DK3", "Tracker Depth", "2", "DK3", "Tracker Pitch", "3");
		assertEquals(0, XDeviceApi.init(app));
		assertEquals(3, XDeviceApi.getInt(-1, kField_CtxDeviceVersion, 0));
		assertEquals(0x2001, XDeviceApi.getInt(-1, kField_CtxPlatformVersion, 0));
		DeviceConnection[] d = slots();
		// Slot 0 takes the ini's BLE address, and slots 1 and 2 stay unconfigured because the ini
		// names only XCobra-0.
		assertEquals("AA:BB:CC:DD:EE:01", d[0].stream.getAddress());
		assertNull(d[1].stream);
		assertNull(d[2].stream);
		assertTrue(d[3].stream instanceof UsbStream); // merged in: the ini has no XHawk-0
		// Each slot's plug-in handle must equal a lookup by its name, keeping name and handle
		// paired.
		for (DeviceConnection c : d)
			assertEquals(XDeviceApi.getInputDeviceHandle(c.name), c.pluginHandle);
		assertEquals(1, XDeviceApi.getInt(d[0].pluginHandle, kField_ConnectionState, 0)); // queued: SCANNING
		// The DK3 tracker height, depth and pitch were written as 1, 2 and 3, so float field f of
		// slot 3 is expected to read f.
		for (int f = 1; f <= 3; f++)
			assertEquals(f, XDeviceApi.getFloat(d[3].pluginHandle, f, 0), 0);
		BleStream ble = (BleStream) d[0].stream;
		// The ini is rewritten and init is called again without exit: the existing BLE stream is
		// kept and slot 1 stays empty, so a running init does not reread the file.
		writeIni("XCobra-1", "StreamType", "Ble", "XCobra-1", "AutoConnect", "1");
		assertEquals(0, XDeviceApi.init(app));
		assertSame(ble, slots()[0].stream);
		assertNull(slots()[1].stream);
		// Exit clears the stream inside the same DeviceConnection objects still held in d.
		assertEquals(0, XDeviceApi.exit());
		assertNull(d[0].stream);
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))); // tracker no longer awaited
		// The (?s) flag lets .* span newlines, so the greedy match strips everything up to the
		// last newline and only the plug-in's last logged line is compared.
		assertEquals("exit", PluginProbe.takeLog(-1).replaceAll("(?s).*\n", ""));
		// After exit, init reads the rewritten ini, so slot 1 now gets a BLE stream queued to
		// connect.
		assertEquals(0, XDeviceApi.init(app));
		assertTrue(slots()[1].stream instanceof BleStream);
		assertEquals(1, XDeviceApi.getInt(slots()[1].pluginHandle, kField_ConnectionState, 0));
	}

	@Test
	public void updateRequiredWithoutServiceApp() {
		// Runs the whole flow once per dialog button; each round ends in exit, so the next round's
		// init sees no service app again and returns -2.
		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			Activity a = game();
			shadowOf(app.getPackageManager()).removePackage("com.beldetia.xdevice_service");
			assertEquals(-2, XDeviceApi.init(a));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Update Required", shadowOf(dialog).getTitle());
			// Only the positive button starts a view intent, but both buttons finish the activity.
			dialog.getButton(button).performClick();
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(button == AlertDialog.BUTTON_POSITIVE, next != null);
			if (next != null)
				assertEquals(Intent.ACTION_VIEW + " https://sdk-docs.example/", next.getAction() + " " + next.getDataString());
			assertTrue(a.isFinishing());
			PackageInfo service = new PackageInfo();
			service.packageName = "com.beldetia.xdevice_service";
			// Installing a package under the service's name is enough for the next init on a fresh
			// game activity to succeed.
			shadowOf(app.getPackageManager()).installPackage(service);
			assertEquals(0, XDeviceApi.init(game())); // the next init runs once the app is there
			assertNotNull(XDeviceApi.sDeviceManager);
			XDeviceApi.exit();
		}
	}

	@Test
	public void initInUnity() {
		assertEquals(-1, XDeviceApi.initInUnity(2));
		// Cleared before the retry, as SdkTestSupport.reset does, so the second call starts from
		// the same uncached state as the first.
		XDeviceApi.sUnityActivityCached = false;
		Activity a = game();
		UnityPlayer.currentActivity = a;
		assertEquals(0, XDeviceApi.initInUnity(2));
		assertEquals(LaunchMode.UNITY_ENGINE, XDeviceApi.sLaunchMode);
		// In Unity mode input events are reported as not processable here, and the log goes to
		// xdevice.log under the activity's external files directory.
		assertFalse(XDeviceApi.getBool(-1, kField_CtxCanProcessInputEvent, true));
		assertTrue(new File(a.getExternalFilesDir(null), "xdevice.log").length() > 0);
	}

	@Test
	public void screenOffOnAndWakeLock() {
		// Granted so that init can take the wake lock checked below.
		shadowOf(app).grantPermissions("android.permission.WAKE_LOCK");
		XDeviceApi.init(app);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		DeviceConnection c = slots()[0];
		for (String action : new String[] { Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON }) {
			// Drains the slot's log so that each round sees only the message its own broadcast
			// caused.
			PluginProbe.takeLog(c.pluginHandle);
			app.sendBroadcast(new Intent(action));
			ShadowLooper.idleMainLooper();
			// Screen off disables slot 0's stream and screen on enables it, and both send the same
			// plug-in message 1,-1,0.
			assertEquals(action.equals(Intent.ACTION_SCREEN_ON), c.stream.isEnabled());
			assertEquals("message 1,-1,0", PluginProbe.takeLog(c.pluginHandle));
		}
		XDeviceApi.exit();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void dispatchersGetOnlyTheirHandleUntilRemoved() {
		List<String> got = new ArrayList<>();
		// The proxy answers equals by identity, so removal can match it. It records every other
		// call as the method name plus its arguments, and the ternary only returns null after
		// adding.
		IInputEventDispatcher d = (IInputEventDispatcher) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IInputEventDispatcher.class }, (p, m, a) -> m.getName().equals("equals") ? (Object) (p == a[0]) : got.add(m.getName() + Arrays.toString(a)) ? null : null);
		Runnable r = () -> got.add("update");
		XDeviceApi.addInputEventDispatcher(5, d);
		XDeviceApi.addOnUpdateStateListener(5, r);
		// Handle 6 is dispatched first and must record nothing; only the handle-5 calls appear in
		// want.
		for (int h : new int[] { 6, 5 }) {
			XDeviceApi.dispatchAxisEvent(h, 1, .5f);
			XDeviceApi.dispatchKeyEvent(h, 2, 0);
			XDeviceApi.dispatchPositionEvent(h, 0, 1, 2, 3);
			XDeviceApi.dispatchRotationEvent(h, 0, 1, 2, 3, 4);
			XDeviceApi.dispatchUpdateStateEvent(h);
		}
		List<String> want = List.of("dispatchAxisEvent[5, 1, 0.5]", "dispatchKeyEvent[5, 2, 0]", "dispatchPositionEvent[5, 0, 1.0, 2.0, 3.0]",
				"dispatchRotationEvent[5, 0, 1.0, 2.0, 3.0, 4.0]", "update");
		assertEquals(want, got);
		XDeviceApi.removeInputEventDispatcher(5, d);
		XDeviceApi.removeOnUpdateStateListener(5, r);
		// After both removals, handle-5 events reach no one and got stays as it was.
		XDeviceApi.dispatchKeyEvent(5, 2, 0);
		XDeviceApi.dispatchUpdateStateEvent(5);
		assertEquals(want, got);
	}

	@Test
	public void logHelperWritesAtOrAboveLevel() throws Exception {
		File dir = new File(app.getCacheDir(), "logs");
		// Log.INFO is the threshold: LOGD falls below it, while LOGI and LOGE are at or above it.
		XDeviceApi.startLogHelper(app, Log.INFO, dir.getPath());
		LogCatHelper.LOGD("T", "debug");
		LogCatHelper.LOGI("T", "info");
		LogCatHelper.LOGE("T", "error");
		String text = new String(Files.readAllBytes(new File(dir, "xdevice.log").toPath()));
		assertTrue(text, text.contains(" I/T: info\n") && text.contains(" E/T: error\n") && !text.contains("debug"));
	}

	@Test
	public void androidDefaultWithServiceAppBindsServicesAndConfiguresNoSlot() {
		// Here the game's init configures no slot itself and instead binds the two services whose
		// actions are collected below.
		assertEquals(0, XDeviceApi.init(game()));
		assertEquals(LaunchMode.ANDROID_DEFAULT, XDeviceApi.sLaunchMode);
		assertTrue(XDeviceApi.getBool(-1, kField_CtxCanProcessInputEvent, false));
		for (DeviceConnection c : slots())
			assertNull(c.stream);
		Set<String> bound = new HashSet<>();
		// Pops one started or bound intent per pass until none is left, so the set holds every
		// action requested.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			bound.add(i.getAction());
		assertEquals(Set.of("com.google.vr.vrcore.controller.BIND", "com.beldetia.blob_service.BIND"), bound);
	}

	@Test
	public void blobServiceConfiguresOnlyTheHostSlotFromDk4() {
		assertEquals(0, XDeviceApi.init(app, DeviceVersion.DEVELOPMENT_KIT_4, LaunchMode.BLOB_SERVICE));
		assertTrue(slots()[3].stream instanceof UsbStream); // no common.ini: the USB defaults
		XDeviceApi.exit();
		// Only the DK4 section counts: its height 2.5 is read and the DK3 height 9 is ignored.
		// Pitch, absent from DK4, reads 15.
		writeIni("DK4", "Tracker Height", "2.5", "DK3", "Tracker Height", "9");
		assertEquals(0, XDeviceApi.init(app, DeviceVersion.DEVELOPMENT_KIT_4, LaunchMode.BLOB_SERVICE));
		DeviceConnection[] d = slots();
		// In blob-service mode the two XCobra slots get an _Unused suffix and no stream.
		assertEquals("XCobra-0_Unused XCobra-1_Unused", d[0].name + " " + d[1].name);
		assertNull(d[0].stream);
		assertNull(d[1].stream);
		assertTrue(d[3].stream instanceof UsbStream);
		assertEquals(2.5f, XDeviceApi.getFloat(d[3].pluginHandle, kField_TrackerHeight, 0), 0);
		assertEquals(15f, XDeviceApi.getFloat(d[3].pluginHandle, kField_TrackerPitch, 0), 0);
	}
}
