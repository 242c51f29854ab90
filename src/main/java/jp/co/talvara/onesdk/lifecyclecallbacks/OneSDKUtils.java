package jp.co.talvara.onesdk.lifecyclecallbacks;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

/**
 * ライフサイクル通知の登録を行うユーティリティ.
 */
public class OneSDKUtils {

	/**
	 * Android 4.0(ICS)未満で動いているか.
	 */
	public static final boolean PRE_ICS = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;

	/**
	 * ライフサイクルイベントを受け取るコールバックを登録します.<br>
	 * 4.0未満ではLifecycleDispatcherに、4.0以降はApplicationに登録します.
	 * @param application アプリケーション
	 * @param callback コールバック
	 */
	public static void registerActivityLifecycleCallbacks(Application application, final ActivityLifecycleCallbacksCompat callback) {
		// Application.registerActivityLifecycleCallbacks exists only from API 14. The early return
		// keeps older devices off that method and sends them through LifecycleDispatcher instead.
		if (PRE_ICS) {
			LifecycleDispatcher.getInstance().registerActivityLifecycleCallbacks(callback);
			return;
		}
		// Each call adds a new wrapper, so registering the same callback twice delivers every
		// event to it twice.
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				callback.onActivityCreated(activity, savedInstanceState);
			}

			@Override
			public void onActivityStarted(Activity activity) {
				callback.onActivityStarted(activity);
			}

			@Override
			public void onActivityResumed(Activity activity) {
				callback.onActivityResumed(activity);
			}

			@Override
			public void onActivityPaused(Activity activity) {
				callback.onActivityPaused(activity);
			}

			@Override
			public void onActivityStopped(Activity activity) {
				callback.onActivityStopped(activity);
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				callback.onActivitySaveInstanceState(activity, outState);
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				callback.onActivityDestroyed(activity);
			}
		});
	}
}
