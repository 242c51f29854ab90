package jp.co.talvara.onesdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * 広告サーバーを使うテストの土台.<br>
 * 127.0.0.1の広告サーバーを起動し、http.proxyHost/http.proxyPortでDGServiceのURLをそこへ向ける.<br>
 * AsyncTaskは呼んだスレッドでそのまま実行する.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdServerTestBase {

	/** 広告を載せるActivity. bridgeのcallbackを受ける. */
	public static class HostActivity extends OneSDKActivity {
		public JSONObject received;

		public void method(JSONObject params) {
			received = params;
		}
	}

	protected final BlockingQueue<URI> requests = new LinkedBlockingQueue<URI>();
	protected volatile String reply = "<html><body>ad</body></html>";  // /serviceのhtml
	protected volatile int rotation = 0;  // /serviceのrotation
	protected volatile String rawReply;  // nullでなければ/serviceにそのまま返す
	private HttpServer server;
	protected HostActivity activity;
	protected DGService service;

	@Before
	public void startServer() throws IOException {
		// Runs AsyncTask bodies inline on the calling thread, so the server sees the request
		// without waiting on a background thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the OS pick a free port. The actual port is read back below for
		// http.proxyPort.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Every path is recorded, not only /service, so tests can check /click requests and
			// their order.
			requests.add(exchange.getRequestURI());
			String body = "";
			if (exchange.getRequestURI().getPath().equals("/service")) {
				body = rawReply != null ? rawReply : "{\"serv\":\"s1\",\"html\":" + JSONObject.quote(reply)
						+ ",\"rotation\":\"" + rotation + "\"}";
			}
			byte[] bytes = body.getBytes("UTF-8");
			// -1 tells HttpServer there is no body. A length of 0 would instead mean a chunked
			// response.
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// Set before the service opens, so its HTTP requests to any host are sent to this local
		// server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		service = OneSDK.getInstance(activity).OpenService(1, 2, 3, 4, activity);
	}

	@After
	public void stopServer() {
		service.close();
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** 次のリクエスト("/path?query")。seconds秒来なければnull. */
	protected String next(double seconds) throws InterruptedException {
		// Fractional seconds become whole milliseconds, e.g. 0.3 gives 300.
		URI uri = requests.poll((long) (seconds * 1000), TimeUnit.MILLISECONDS);
		return uri == null ? null : uri.getPath() + "?" + uri.getQuery();
	}

	/** 浮動広告を要求して、表示されたポップアップを返す. */
	protected PopupWindow requestFloating(String payload) throws Exception {
		service.Request(new JSONObject(payload));
		// Drops the /service request this ad made, so next() returns only what comes after it.
		requests.clear();
		return popup();
	}

	protected PopupWindow popup() {
		return shadowOf(activity.getApplication()).getLatestPopupWindow();
	}

	protected WebView webView() {
		return (WebView) popup().getContentView();
	}

	protected WebViewClient client() {
		return shadowOf(webView()).getWebViewClient();
	}

	/** ポップアップのウィンドウ位置とサイズ. */
	protected WindowManager.LayoutParams bounds() {
		return (WindowManager.LayoutParams) popup().getContentView().getRootView().getLayoutParams();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
