package jp.co.talvara.onesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

/**
 * OneSDK: 端末情報と広告ID、MACアドレス一覧.
 */
@RunWith(RobolectricTestRunner.class)
public class OneSDKTest {

	@Test
	public void deviceInfoAndAdvertisingId() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = 2048;
		memory.availMem = 1024;
		shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
		// Arguments are the path, block count 100, free blocks 40 and available blocks 30.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 40, 30);
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Holds back the advertising ID lookup, so the first checks see the ID built from
		// ANDROID_ID.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		// Clears the singleton so getInstance builds a new OneSDK from the device state set above.
		Field instance = OneSDK.class.getDeclaredField("ourInstance");
		instance.setAccessible(true);
		instance.set(null, null);

		OneSDK sdk = OneSDK.getInstance(app);
		assertEquals("900150983cd24fb0d6963f7d28e17f72", sdk.idfa);  // MD5("abc")
		assertEquals("1.1", sdk.sdkVersion);
		assertEquals(Locale.getDefault().toString(), sdk.localeIdentifier);
		assertEquals(Build.MODEL, sdk.iosDevice);
		assertEquals("35", sdk.osVersion);
		assertEquals(Build.BRAND, sdk.platform);
		assertEquals(Build.HARDWARE, sdk.hwmodel);
		assertEquals(2048, sdk.totalMemory);
		assertEquals(1024, sdk.userMemory);
		assertEquals(ShadowStatFs.BLOCK_SIZE, sdk.totalDiskSpace);
		assertEquals(40, sdk.freeDiskSpace);
		assertEquals(MacAddress.getMacAddressString(), sdk.macaddress);

		for (Runnable task : tasks) {
			task.run();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// After the queued lookup runs, the advertising ID replaces the ANDROID_ID hash.
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), sdk.idfa);
		assertFalse(sdk.isLAT);
	}

	@Test
	public void macListNamesEachInterfaceWithItsHexAddress() {
		Map<String, String> macs = MacAddress.getMacAddress();
		String list = MacAddress.getMacAddressString();
		assertFalse(macs.isEmpty());
		// Each entry is name, then mac as lowercase hex pairs, then a closing |, with no other
		// separator. Zero pairs is allowed.
		assertTrue(list, list.matches("(name:[^,|]+,mac:([0-9a-f]{2})*\\|)+"));
		for (Map.Entry<String, String> e : macs.entrySet()) {
			assertTrue(list, list.contains("name:" + e.getKey() + ",mac:" + e.getValue() + "|"));
		}
	}
}
