package jp.co.talvara.onesdk.lifecyclecallbacks;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activityのライフサイクルイベントを受け取るインターフェース.<br>
 * Android 4.0未満でも使えるApplication.ActivityLifecycleCallbacks相当.
 */
public interface ActivityLifecycleCallbacksCompat {
	/**
	 * Same methods and signatures as Application.ActivityLifecycleCallbacks, so OneSDKUtils can
	 * forward each call one to one.
	 */
	public void onActivityCreated(Activity activity, Bundle savedInstanceState);
	public void onActivityStarted(Activity activity);
	public void onActivityResumed(Activity activity);
	public void onActivityPaused(Activity activity);
	public void onActivityStopped(Activity activity);
	public void onActivitySaveInstanceState(Activity activity, Bundle outState);
	public void onActivityDestroyed(Activity activity);
}
