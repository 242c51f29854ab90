package jp.co.talvara.onesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

/**
 * OneSDKView: リンクの処理、ロードイベント、ページへのスクリプト、onesdk://ブリッジ、新しいウィンドウ.
 */
public class OneSDKViewTest extends AdServerTestBase {
	private final List<String> events = new ArrayList<String>();

	@Before
	public void showAd() throws Exception {
		// The ad is loaded before the listeners are set, so its first load records no events.
		requestFloating("{\"x\":10,\"y\":20,\"width\":100,\"height\":50}");
		service.setOneSDKListeners(new OneSDKListeners() {
			public void startLoad(int place) {
				events.add("start" + place);
			}

			public void finishLoad(int place) {
				events.add("finish" + place);
			}
		});
	}

	/**
	 * true means the SDK handled the URL itself. false lets the WebView load it.
	 */
	private boolean tap(String url) {
		return client().shouldOverrideUrlLoading(webView(), url);
	}

	/** 開かれたACTION_VIEWのURL. 開かれなければnull. */
	private String opened() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (intent == null) return null;
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void tappedLinkOpensBrowserReportsClickAndRequestsAgain() throws Exception {
		// A tap opens the browser, reports /click with serv from the last reply, then requests a
		// new ad.
		assertTrue(tap("http://www.example.com/"));
		assertEquals("http://www.example.com/", opened());
		assertEquals("/click?pub=1&app=2&place=3&cat=4&serv=s1&uid=" + OneSDK.getInstance(activity).idfa, next(5));
		assertTrue(next(5).startsWith("/service?"));
	}

	@Test
	public void marketLinkOpensAndReportsClick() throws Exception {
		assertTrue(tap("market://details?id=jp.example"));
		assertEquals("market://details?id=jp.example", opened());
		assertTrue(next(5).startsWith("/click?"));
	}

	@Test
	public void listedHostLoadsInsideWebView() throws Exception {
		// These hosts load inside the ad: nothing is opened and nothing is reported.
		assertFalse(tap("http://adserver1.example/next"));
		assertFalse(tap("https://partner-one.example/next"));
		assertNull(opened());
		assertNull(next(0.3));
	}

	@Test
	public void loadEventsOnlyForOutsidePages() {
		WebViewClient client = client();
		client.onPageStarted(webView(), "http://adserver2.example/", null);
		client.onPageFinished(webView(), "http://adserver2.example/");
		client.onPageStarted(webView(), "http://www.example.com/", null);
		client.onPageFinished(webView(), "http://www.example.com/");
		// Only the page outside the ad hosts fires events, tagged with place 3 from OpenService.
		assertEquals("[start3, finish3]", events.toString());
	}

	@Test
	public void pageScriptCarriesServiceAreaAndCallsStart() {
		Locale.setDefault(new Locale("ar"));  // 数字がアラビア文字の言語でも、スクリプトの数字はASCII
		client().onPageFinished(webView(), "about:blank");
		String js = shadowOf(webView()).getLastEvaluatedJavascript();
		assertTrue(js, js.contains("sdkVersion='1.1'; "));
		assertTrue(js, js.contains("servx=10; servy=20; servw=100; servh=50; "));
		// The script ends by calling the page's start() only if the page defines it.
		assertTrue(js, js.endsWith("if(typeof start == 'function'){start();};"));
	}

	@Test
	public void gosafariOpensPageInBothForms() {
		assertTrue(tap("onesdk://gosafari({\"url\":\"http://www.example.com/page\"})"));
		assertEquals("http://www.example.com/page", opened());
		// The quoted form writes /" for " inside a JSON string, and must give the same URL as the
		// plain form.
		assertTrue(tap("onesdk://gosafari(\"{/\"url/\":/\"http://www.example.com/page/\"}\")"));
		assertEquals("http://www.example.com/page", opened());
	}

	@Test
	public void terminateClosesServiceAndHidesAd() throws Exception {
		tap("onesdk://terminate({})");
		assertFalse(popup().isShowing());
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
		WebView view = new WebView(activity);
		// A hosted WebView has no popup to dismiss, so terminate hides the view instead.
		service = OneSDK.getInstance(activity).OpenService(1, 2, 3, 4, activity);
		service.Request(view);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "onesdk://terminate({})");
		assertEquals(View.INVISIBLE, view.getVisibility());
	}

	@Test
	public void callbackCallsActivityMethodOnlyWithEvent() throws Exception {
		tap("onesdk://callback({\"params\":{\"message\":\"none\"}})");
		// Without an event name, no activity method is called.
		assertNull(activity.received);
		// /" becomes " while a lone / stays, so the message arrives as a/b.
		tap("onesdk://callback(\"{/\"event/\":/\"method/\",/\"params/\":{/\"message/\":/\"a/b/\"}}\")");
		assertEquals("a/b", activity.received.getString("message"));
	}

	@Test
	public void expandMovesPopupAndShrinkRestoresIt() {
		int full = activity.getWindow().getDecorView().getHeight();
		// An unknown direction leaves the position and size unchanged.
		tap("onesdk://expand({\"direction\":\"sideways\"})");
		assertEquals(20, bounds().y);
		assertEquals(50, bounds().height);
		tap("onesdk://expand({\"direction\":\"up\"})");
		// up moves the top to 0 and grows to the full decor view height. down keeps y at 20 and
		// grows the same way.
		assertEquals(0, bounds().y);
		assertEquals(full, bounds().height);
		tap("onesdk://shrink({})");
		assertEquals(20, bounds().y);
		assertEquals(50, bounds().height);
		// Expanding from the shrunk state also accepts the quoted payload form.
		tap("onesdk://expand(\"{/\"direction/\":/\"down/\"}\")");
		assertEquals(20, bounds().y);
		assertEquals(full, bounds().height);
	}

	@Test
	public void unmatchedOnesdkUrlIsConsumed() throws Exception {
		assertTrue(tap("onesdk://expand"));
		assertNull(opened());
		assertNull(next(0.3));
	}

	@Test
	public void linkInNewWindowGoesThroughSameHandling() throws Exception {
		WebView.WebViewTransport transport = webView().new WebViewTransport();
		Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
		// onCreateWindow puts a new WebView in the transport, and that WebView uses the same URL
		// handling as the ad.
		shadowOf(webView()).getWebChromeClient().onCreateWindow(webView(), false, true, message);
		WebView window = transport.getWebView();
		shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window,
				"onesdk://callback({\"event\":\"method\",\"params\":{\"message\":\"popup\"}})");
		assertEquals("popup", activity.received.getString("message"));
	}
}
