/*
 * Base Activity that forwards its create, start, resume, pause, stop and destroy callbacks to the
 * LifecycleDispatcher singleton, but only when OneSDKUtils.PRE_ICS is true. Each override calls
 * super first and then dispatches. onSaveInstanceState is not overridden, so that event is not
 * forwarded from here.
 */
package jp.co.talvara.onesdk;

import android.app.Activity;
import android.os.Bundle;

import jp.co.talvara.onesdk.lifecyclecallbacks.LifecycleDispatcher;
import jp.co.talvara.onesdk.lifecyclecallbacks.OneSDKUtils;

/**
 * SDKを使う上で必要なActivity
 *
 */
public class OneSDKActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (OneSDKUtils.PRE_ICS) {
			// savedInstanceState is passed unchanged, so a fresh start dispatches null.
			LifecycleDispatcher.getInstance().onActivityCreated(this, savedInstanceState);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (OneSDKUtils.PRE_ICS) {
			LifecycleDispatcher.getInstance().onActivityDestroyed(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (OneSDKUtils.PRE_ICS) {
			LifecycleDispatcher.getInstance().onActivityPaused(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (OneSDKUtils.PRE_ICS) {
			LifecycleDispatcher.getInstance().onActivityResumed(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (OneSDKUtils.PRE_ICS) {
			LifecycleDispatcher.getInstance().onActivityStarted(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (OneSDKUtils.PRE_ICS) {
			LifecycleDispatcher.getInstance().onActivityStopped(this);
		}
	}
}
