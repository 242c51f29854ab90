package jp.co.talvara.onesdk.example;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * サンプルをRobolectric上で動かすランナー(既定のテストには含めない).<br>
 * 起動: mvn -q test -Dtest=ExampleRunner -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT<br>
 * ホストの役だけをする: Activityを起動し、広告が表示されるのを待ち、
 * WebViewClientにページの開始と終了を伝え(RobolectricのWebViewは描画しない)、結果を出力する.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRunner {

	@Test
	public void run() throws InterruptedException {
		// 端末にあるANDROID_IDを与える
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		PopupWindow popup = null;
		// Polls up to 200 times, 50 ms apart (about 10 seconds), running queued main-looper tasks
		// each round so the posted load and showAtLocation can happen.
		for (int i = 0; i < 200 && (popup == null || !popup.isShowing()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			popup = shadowOf(controller.get().getApplication()).getLatestPopupWindow();
		}
		if (popup == null || !popup.isShowing()) {
			fail("no ad was shown: is the stand-in ad server running on http.proxyHost/http.proxyPort?");
		}
		WebView view = (WebView) popup.getContentView();
		ShadowWebView web = shadowOf(view);
		System.out.println("popup loaded: " + (web.getLastLoadDataWithBaseURL() != null
				? web.getLastLoadDataWithBaseURL().data : web.getLastLoadedUrl()));

		// 広告を取得したサーバーのページとして、読み込みの開始と終了を伝える
		WebViewClient client = web.getWebViewClient();
		// This URL is http and contains none of the hosts OneSDKView skips, so startLoad and
		// finishLoad reach the listener.
		client.onPageStarted(view, "http://proxy.ad-garage.jp/", null);
		client.onPageFinished(view, "http://proxy.ad-garage.jp/");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
			System.out.println("listener: " + item.msg);
		}
		System.out.println("script handed to the page: " + web.getLastEvaluatedJavascript());
		// Running the Activity through onDestroy makes DGService.close unregister the receiver and
		// dismiss the popup.
		controller.pause().stop().destroy();
	}
}
