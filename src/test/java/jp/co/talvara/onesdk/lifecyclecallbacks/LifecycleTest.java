package jp.co.talvara.onesdk.lifecyclecallbacks;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.talvara.onesdk.OneSDKActivity;
import jp.co.talvara.onesdk.OneSDKApplication;
import jp.co.talvara.onesdk.OneSDKFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * OneSDKApplicationのライフサイクル通知とLifecycleDispatcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LifecycleTest.App.class)
public class LifecycleTest {
	public static class App extends OneSDKApplication {
	}

	public static class Plain extends OneSDKActivity {
	}

	public static class Fragmented extends OneSDKFragmentActivity {
	}

	/**
	 * Must match the logged text exactly, including Satrted, in call order under the tag onesdk.
	 */
	private static final List<String> LOGGED = Arrays.asList("OneSDK-onActivityCreated", "OneSDK-onActivitySatrted",
			"OneSDK-onActivityResumed", "OneSDK-onActivityPaused", "OneSDK-onActivityStopped",
			"OneSDK-onActivitySaveInstanceState", "OneSDK-onActivityDestroyed");

	private void assertLifecycleLogged(Class<? extends Activity> type) {
		// setup() gives created, started and resumed. The chain then adds paused, stopped, save
		// state and destroyed, in that order.
		Robolectric.buildActivity(type).setup().pause().stop().saveInstanceState(new Bundle()).destroy();
		List<String> logs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("onesdk")) {
			logs.add(item.msg);
		}
		assertEquals(LOGGED, logs);
	}

	@Test
	public void activityLifecycleReachesApplicationCallbacks() {
		assertLifecycleLogged(Plain.class);
	}

	@Test
	public void fragmentActivityLifecycleReachesApplicationCallbacks() {
		assertLifecycleLogged(Fragmented.class);
	}

	@Test
	public void dispatcherRegistersDispatchesAndUnregisters() {
		final List<String> calls = new ArrayList<String>();
		InvocationHandler recorder = (proxy, method, args) -> {
			// equals is answered by identity so unregister can find this proxy. Every other call
			// is recorded.
			if (method.getName().equals("equals")) return proxy == args[0];
			calls.add(method.getName());
			return null;
		};
		ActivityLifecycleCallbacksCompat callback = (ActivityLifecycleCallbacksCompat) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {ActivityLifecycleCallbacksCompat.class}, recorder);
		LifecycleDispatcher dispatcher = LifecycleDispatcher.getInstance();
		Activity activity = Robolectric.buildActivity(Plain.class).get();
		// Sent before registration, so it must not be recorded.
		dispatcher.onActivityCreated(activity, null);
		dispatcher.registerActivityLifecycleCallbacks(callback);
		dispatcher.onActivityCreated(activity, null);
		dispatcher.onActivityStarted(activity);
		dispatcher.onActivityResumed(activity);
		dispatcher.onActivityPaused(activity);
		dispatcher.onActivityStopped(activity);
		dispatcher.onActivitySaveInstanceState(activity, new Bundle());
		dispatcher.onActivityDestroyed(activity);
		dispatcher.unregisterActivityLifecycleCallbacks(callback);
		// Sent after unregistration, so it must not be recorded either.
		dispatcher.onActivityDestroyed(activity);
		assertEquals(Arrays.asList("onActivityCreated", "onActivityStarted", "onActivityResumed", "onActivityPaused",
				"onActivityStopped", "onActivitySaveInstanceState", "onActivityDestroyed"), calls);
	}
}
