package jp.co.talvara.onesdk.example;

import android.os.Bundle;
import android.util.Log;

import jp.co.talvara.onesdk.Constants;
import jp.co.talvara.onesdk.DGService;
import jp.co.talvara.onesdk.OneSDK;
import jp.co.talvara.onesdk.OneSDKActivity;
import jp.co.talvara.onesdk.OneSDKListeners;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDKを使うアプリのActivity(サンプル).<br>
 * 画面上部に浮動広告を表示し、終了時にサービスを閉じる.
 */
public class ExampleActivity extends OneSDKActivity implements OneSDKListeners {
	static final String TAG = "OneSDKExample";
	private DGService service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The service is tied to this Activity: Request registers a connectivity receiver on it,
		// so the same object is closed in onDestroy.
		service = OneSDK.getInstance(this).OpenService(1001, 2001, 3001, Constants.ServiceCategories.SSP, this);
		service.setOneSDKListeners(this);
		try {
			// Keys left out keep their defaults, and a missing width or height stretches the view
			// from (x, y) to the display edge.
			service.Request(new JSONObject("{\"x\":0,\"y\":40,\"width\":320,\"height\":50}"));
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	protected void onDestroy() {
		service.close();
		super.onDestroy();
	}

	public void startLoad(int place) {
		Log.i(TAG, "startLoad(" + place + ")");
	}

	public void finishLoad(int place) {
		Log.i(TAG, "finishLoad(" + place + ")");
	}

	/**
	 * 広告のonesdk://callback({"event":"method","params":{...}})から呼ばれる.
	 * @param params 広告から渡された値
	 */
	public void method(JSONObject params) {
		// An ad reaches this by reflection, so the event name must match a public method taking
		// one JSONObject; params is null when the ad sends none.
		Log.i(TAG, "callback: " + params);
	}
}
