/*
 * Application base class that, in onCreate, registers one callback object through
 * OneSDKUtils.registerActivityLifecycleCallbacks. That object only logs each activity lifecycle
 * event under the "onesdk" tag and keeps no state.
 */
package jp.co.talvara.onesdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import jp.co.talvara.onesdk.lifecyclecallbacks.ActivityLifecycleCallbacksCompat;
import jp.co.talvara.onesdk.lifecyclecallbacks.OneSDKUtils;

/**SDKを使う上で必要なApplicationクラス<br>
 * SDKを使う場合はOneSDKApplicationを継承してください<br>
 * 
 *AndroidManifest.xmlのApplicationタグの設定はこのようになります<br>
 *&lt;application android:name=".[extends OneSDKApplicationのクラス]"<br>
 *&gt; <br>
 *  
 */
public class OneSDKApplication extends Application {

    private static final String TAG = "onesdk";

    /**
     * Implements all seven compat events, including onActivitySaveInstanceState; the activity and
     * bundle arguments are ignored.
     */
    private static final class OneSDKActivityLifecycleCallbacks implements ActivityLifecycleCallbacksCompat {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.d(TAG, "OneSDK-onActivityCreated");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.d(TAG, "OneSDK-onActivitySatrted");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.d(TAG, "OneSDK-onActivityResumed");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.d(TAG, "OneSDK-onActivityPaused");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.d(TAG, "OneSDK-onActivityStopped");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.d(TAG, "OneSDK-onActivitySaveInstanceState");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.d(TAG, "OneSDK-onActivityDestroyed");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered after super.onCreate, once per process; a subclass that overrides onCreate
        // must call super for the callbacks to be registered.
        OneSDKUtils.registerActivityLifecycleCallbacks(this, new OneSDKActivityLifecycleCallbacks());
    }
}
