package jp.co.talvara.onesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * DGService: 広告の取得と表示、ローテーション、ネットワーク監視、終了.
 */
public class DGServiceTest extends AdServerTestBase {

	@Test
	public void floatingAdShowsServiceHtmlAtPosition() throws Exception {
		Locale.setDefault(new Locale("ar"));  // 数字がアラビア文字の言語でも、URLの数字はASCII
		service.Request(new JSONObject("{\"x\":10,\"y\":20,\"width\":100,\"height\":50}"));
		// pub, app, place and cat are the 1, 2, 3, 4 passed to OpenService in the base class.
		assertEquals("/service?pub=1&app=2&place=3&cat=4&uid=" + OneSDK.getInstance(activity).idfa, next(5));
		PopupWindow popup = popup();
		assertTrue(popup.isShowing());
		assertEquals(reply, shadowOf(webView()).getLastLoadDataWithBaseURL().data);
		assertEquals(10, bounds().x);
		assertEquals(20, bounds().y);
		assertEquals(100, popup.getWidth());
		assertEquals(50, popup.getHeight());
		assertEquals("s1", service.serv);
	}

	@Test
	public void floatingAdLoadsUrlAndNegativeSizeReachesScreenEdge() throws Exception {
		// A URL given as html is loaded as a page with loadUrl, not as data.
		reply = "http://ads.example/banner";
		PopupWindow popup = requestFloating("{\"x\":10,\"y\":20,\"width\":-1,\"height\":-1}");
		assertEquals(reply, shadowOf(webView()).getLastLoadedUrl());
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		// -1 stretches to the screen edge from the origin, e.g. a 1080 wide screen with x 10 gives
		// 1070.
		assertEquals(size.x - 10, popup.getWidth());
		assertEquals(size.y - 20, popup.getHeight());
	}

	@Test
	public void hostedAdLoadsIntoAppWebView() throws Exception {
		WebView view = new WebView(activity);
		service.Request(view);
		assertEquals(reply, shadowOf(view).getLastLoadDataWithBaseURL().data);
		assertNull(popup());
	}

	@Test
	public void replyThatIsNotJsonShowsNothing() throws Exception {
		rawReply = "<html>not json</html>";
		service.Request(new JSONObject("{}"));
		assertTrue(next(5).startsWith("/service?"));
		assertNull(popup());
	}

	@Test
	public void requestWhileNetworkDownWaitsForReconnect() throws Exception {
		ShadowConnectivityManager network = network();
		NetworkInfo connected = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		network.setActiveNetworkInfo(null);
		service.Request(new JSONObject("{}"));
		broadcastConnectivity();
		// While offline the request is held. The 0.3 second wait shows nothing was sent yet.
		assertNull(next(0.3));
		network.setActiveNetworkInfo(connected);
		broadcastConnectivity();
		assertTrue(next(5).startsWith("/service?"));
		assertTrue(popup().isShowing());
	}

	@Test
	public void secondRequestInServiceIsIgnored() throws Exception {
		requestFloating("{}");
		// Once an ad is showing, further requests of either kind send nothing.
		service.Request(new JSONObject("{}"));
		service.Request(new WebView(activity));
		assertNull(next(0.3));
	}

	@Test
	public void rotationRequestsAgain() throws Exception {
		rotation = 1;
		requestFloating("{}");
		// Reset so the reply to the rotated request schedules no further request.
		rotation = 0;
		assertTrue(next(5).startsWith("/service?"));
	}

	@Test
	public void stopTimerStopsRotation() throws Exception {
		rotation = 1;
		requestFloating("{}");
		service.stopTimer();
		// 1.5 seconds is longer than the rotation of 1 set above, so a request would have arrived
		// if the timer still ran.
		assertNull(next(1.5));
	}

	@Test
	public void disconnectCancelsRotationAndReconnectRequests() throws Exception {
		ShadowConnectivityManager network = network();
		NetworkInfo connected = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		rotation = 1;
		requestFloating("{}");
		network.setActiveNetworkInfo(null);
		broadcastConnectivity();
		assertFalse(service.getConnected());
		network.setActiveNetworkInfo(connected);  // 通知なしに戻しても、止めたタイマーは動かない
		assertNull(next(1.5));
		rotation = 0;
		// Only the broadcast restarts requests, and the reconnect sends a fresh /service request.
		broadcastConnectivity();
		assertTrue(service.getConnected());
		assertTrue(next(5).startsWith("/service?"));
	}

	@Test
	public void closeDismissesPopupStopsRotationAndUnregistersReceiver() throws Exception {
		rotation = 1;
		PopupWindow popup = requestFloating("{}");
		service.close();
		assertFalse(popup.isShowing());
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
		assertNull(next(1.5));
	}

	@Test
	public void closeBeforeReplyShowsNothingAndLeavesServiceClosed() throws Exception {
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Queue tasks instead of running them, so the reply can be delivered after close().
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		service.Request(new JSONObject("{}"));
		service.close();
		tasks.get(0).run();  // 返事はclose()の後に届く
		assertTrue(next(5).startsWith("/service?"));
		assertNull(popup());
		service.Request(new JSONObject("{}"));  // 閉じたサービスは、もう一度始められる
		// tasks.get(0) was the first request, so a size of 2 shows the second request was queued.
		assertEquals(2, tasks.size());
	}

	private ShadowConnectivityManager network() {
		return shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	private void broadcastConnectivity() {
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}
}
