/*
 * Keeps a single dispatcher that receives activity lifecycle events and passes each one to every
 * registered callback in the order they were registered. The list is guarded by its own lock. Each
 * event copies the list under that lock and then calls the callbacks outside it, so a callback may
 * register or unregister during a dispatch without disturbing the loop in progress.
 */
package jp.co.talvara.onesdk.lifecyclecallbacks;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * ライフサイクルイベントを通知するクラス.
 */
public class LifecycleDispatcher implements ActivityLifecycleCallbacksCompat {

	private static LifecycleDispatcher instance = null;
	
	/**
	 * The first call creates the instance and later calls return the same one; there is no lock
	 * around the check.
	 */
	public static LifecycleDispatcher getInstance() {
		if (instance != null) {
			return instance;
		}

		instance = new LifecycleDispatcher();
		return instance;
	}

	private LifecycleDispatcher() {
		
	}

	/**
	 * Duplicates are allowed, so a callback added twice is called twice; remove drops only the
	 * first matching entry.
	 */
	private ArrayList<ActivityLifecycleCallbacksCompat> mActivityLifecycleCallbacks = new ArrayList<ActivityLifecycleCallbacksCompat>();

	public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callback) {
		synchronized(mActivityLifecycleCallbacks) {
			mActivityLifecycleCallbacks.add(callback);
		}
	}

	public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callback) {
		synchronized(mActivityLifecycleCallbacks) {
			mActivityLifecycleCallbacks.remove(callback);
		}
	}

	/**
	 * Returns null for an empty list so the dispatch methods skip the loop, otherwise an array
	 * copy that later list changes do not affect.
	 */
	private Object[] collectActivityLifecycleCallbacks() {
		Object[] callbacks = null;
		synchronized(mActivityLifecycleCallbacks) {
			if (mActivityLifecycleCallbacks.size() > 0) {
				callbacks = mActivityLifecycleCallbacks.toArray();
			}
		}
		return callbacks;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		Object[] callbacks = collectActivityLifecycleCallbacks();
		if (callbacks != null) {
			// The copy is iterated, so a callback removed during this loop still receives the
			// current event.
			for (Object callback:callbacks) {
				((ActivityLifecycleCallbacksCompat)callback).onActivityCreated(activity, savedInstanceState);
			}
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		Object[] callbacks = collectActivityLifecycleCallbacks();
		if (callbacks != null) {
			for (Object callback:callbacks) {
				((ActivityLifecycleCallbacksCompat)callback).onActivityStarted(activity);
			}
		}
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		Object[] callbacks = collectActivityLifecycleCallbacks();
		if (callbacks != null) {
			for (Object callback:callbacks) {
				((ActivityLifecycleCallbacksCompat)callback).onActivityResumed(activity);
			}
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		Object[] callbacks = collectActivityLifecycleCallbacks();
		if (callbacks != null) {
			for (Object callback:callbacks) {
				((ActivityLifecycleCallbacksCompat)callback).onActivityPaused(activity);
			}
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		Object[] callbacks = collectActivityLifecycleCallbacks();
		if (callbacks != null) {
			for (Object callback:callbacks) {
				((ActivityLifecycleCallbacksCompat)callback).onActivityStopped(activity);
			}
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		Object[] callbacks = collectActivityLifecycleCallbacks();
		if (callbacks != null) {
			for (Object callback:callbacks) {
				((ActivityLifecycleCallbacksCompat)callback).onActivitySaveInstanceState(activity, outState);
			}
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		Object[] callbacks = collectActivityLifecycleCallbacks();
		if (callbacks != null) {
			for (Object callback:callbacks) {
				((ActivityLifecycleCallbacksCompat)callback).onActivityDestroyed(activity);
			}
		}
	}

}
