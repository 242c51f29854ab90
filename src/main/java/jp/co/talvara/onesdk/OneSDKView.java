package jp.co.talvara.onesdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Webview部の実装.<br>
 *	広告表示WebViewの生成、削除、制御とJavaScriptから呼び出してくれるメソッドの実装.<br>
 *	expand, closeでPopupViewを使用しています.<br>
 *	広告表示できればいいので、すべて配置されたViewにするときは通常のViewを使ってもよいと思います.
 */
public class OneSDKView extends WebViewClient {
    /**
     * Supplies the activity, the listeners, the placement id and the placement values
     * (servx..servh) that this view reads.
     */
    private DGService parentService;
    /**
     * Null until the first load in floating mode, and null again after `close`; `load` then builds
     * a fresh one.
     */
    private WebView transView=null;

    /**
     * Exists only in floating mode, between `createWebView` and `close`; `expand` and `shrink`
     * resize it, so they depend on it being non-null.
     */
    private PopupWindow window;
    /**
     * Only the floating constructor sets this, and `load` checks it to decide whether to show the
     * popup.
     */
    private boolean floatView=false;

    /**
     * Popup rectangle in pixels; `shrink` restores it and `expand` keeps x and width.
     */
    private int x=0;
    private int y=0;
    private int width=0;
    private int height=0;
	/**
	 * コンストラクタ フロートのビューにする.
	 * @param servx フロート部のX座標
	 * @param servy フロート部のY座標
	 * @param servw フロート部の横幅
	 * @param servh フロート部の縦幅
	 * @param pt 親サービス
	 */
    OneSDKView(int servx, int servy, int servw, int servh, DGService pt) {
        floatView = true;
        x=servx;
        y=servy;
        width=servw;
        height=servh;
        this.parentService = pt;
    }
	/**
	 * コンストラクタ 広告宿主となるビューを指定.
	 * @param view 広告ＵＩ
	 * @param pt 親サービス 
	 */
    OneSDKView(WebView view, DGService pt) {
        // The caller's view is set up right away and no popup is made, so floatView stays false
        // and `load` never shows a window.
        transView = view;
        this.parentService = pt;
        prepareWebView();
    }
	/**
	 * URLから広告を読み込み
	 * @param u 広告が格納されたページのURL
	 */
    public void loadURL(String u) {
    	load(false, u);
    }
	/**
	 * HTML文字列から広告を読み込み
	 * @param data 広告が格納されたページのHTML文字列
	 */
    public void loadData(String data){
    	load(true, data);
    }

    /**
     * ＵＩ配置
     *	Webviewを生成します.
     * @param isData HTML文字列(true)またはURL(false)
     * @param data HTML文字列またはURL
     */
    @SuppressLint("NewApi")
	private void load(boolean isData, String data)
    {
        Activity parentActivity = parentService.parentActivity;

        // On the first load in floating mode the popup and WebView are built; later loads reuse
        // the view after blanking it to about:blank.
        if (null == transView) {
            createWebView(parentActivity);
        } else {
            clearView();
        }

        if (isData) {
            // With a null base URL the HTML gets about:blank as its origin, so relative links
            // inside it have no site to resolve against.
            transView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
        }
        else {
        	transView.loadUrl(data);
        }

        // The transparent background lets the activity show through the ad; setLayerType exists
        // only from API 11, hence the version check.
        transView.setBackgroundColor(Color.TRANSPARENT);
        if(Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT){
			transView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		}

        if (floatView){
        	// The popup is first shown at the decor view's origin, then update moves and sizes it
        	// to x, y, width, height.
        	window.setContentView(transView);
        	window.showAtLocation(parentActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
            window.update(x, y, width, height);
        }
    }

    /**
     * Webview作成処理.
     * 	PopupWindowに広告ＵＩを配置します. 
     * @param activity 親アクティビティ
     */
    private void createWebView(Activity activity) {
        clearView();

        // 画面サイズを取得
        Display disp = activity.getWindowManager().getDefaultDisplay();
        // Display.getSize is looked up by reflection; on platforms without it,
        // NoSuchMethodException falls back to the older getWidth/getHeight. Any other reflection
        // failure is logged and leaves size at 0,0.
        Point size = new Point();
        try
        {
            // 新しい API
            Class clsPoint = Class.forName("android.graphics.Point");
            Method getSize = Display.class.getMethod("getSize", clsPoint);
            getSize.invoke(disp, size);
        }
        catch(NoSuchMethodException e)
        {
            // 古い API
            size.x = disp.getWidth();
            size.y = disp.getHeight();
        }
        catch (ClassNotFoundException e)
        {
    		loge("getSize: " + e.getMessage());
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
    		loge("getSize: " + e.getMessage());
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
    		loge("getSize: " + e.getMessage());
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
    		loge("getSize: " + e.getMessage());
            e.printStackTrace();
        }

		//	Appli Width, AppliHeight 初期値の場合、画面の端からサービス区画までの幅を計算して入れる
		if (width < 0) {
			// A negative size stretches to the screen edge, e.g. a screen 1080 px wide with x=200
			// gives width 880.
			width = size.x - x;
		}
		if (height < 0) {
			height = size.y - y;
		}

        // The popup is touchable so taps reach the ad, but not focusable, so key input stays with
        // the activity, and it does not take touches outside its bounds.
        window = new PopupWindow(activity );
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setTouchable(true);
        window.setFocusable(false);
        window.setOutsideTouchable( false );

        transView = new WebView(activity);

        prepareWebView();
    }
    
	/**
	 * Webview初期化
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void prepareWebView()
	{
        // Registering this object is what routes page events and URL interception for the view
        // through the methods below.
        transView.setWebViewClient(this);
        transView.getSettings().setJavaScriptEnabled(true);
        transView.setVerticalScrollbarOverlay(true);
        transView.setHorizontalScrollBarEnabled(false);
        transView.setVerticalScrollBarEnabled(false);

        // target="_blank"などのリンクも処理する
        transView.getSettings().setSupportMultipleWindows(true);
        // With multiple windows enabled, target="_blank" links call onCreateWindow. A new WebView
        // is handed back, and its only job is to pass the requested URL to
        // shouldOverrideUrlLoading, so such links are handled like any other.
        transView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // 新しいウィンドウのリンクもshouldOverrideUrlLoadingで処理する
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return OneSDKView.this.shouldOverrideUrlLoading(view, url);
                    }
                });
                // Per the WebView contract, resultMsg carries a WebViewTransport; sending the
                // message gives the new view to the WebView.
                WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                boolean ret = super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
                // On API 19 the method reports a created window whatever super returned.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
                {// KITKAT(Android 4.4.x)では常にウィンドウ作成済みとする
                    ret = true;
                }
                return ret;
            }
        });
	}

    /**
     * Webviewクリア.
     *  ロード済みのページをクリアします..
     *      WebViewクリア
    */
    public void clearView() {
        if (transView != null) {
            // about:blank is left out of listener events in onPageStarted/onPageFinished, but
            // onPageFinished still injects its script into it.
            transView.loadUrl("about:blank");
        }
    }

    /**
     * ページ読み込み開始通知.
     * @param view ビュー
     * @param url URL
     * @param favicon アイコン
     */
    public void onPageStarted (WebView view, String url, Bitmap favicon)
    {
        // 通信許可
        if ( (url.startsWith("http:") || url.startsWith("https:")) &&
        		(url.indexOf("amazonaws.com") == -1) &&
				(url.indexOf("partner-one.example") == -1) &&
				(url.indexOf("partner-two.example") == -1) &&
				(url.indexOf("sdk-vendor.example") == -1) &&
				(url.indexOf("adserver1.example") == -1) &&
				(url.indexOf("adserver2.example") == -1) &&
				!url.equals("about:blank")) {
        	// AWSからの取込を行うときは感知しない、レスポンスを返さない
        	if (parentService.listeners != null) {
        		// Fires only for http/https URLs whose text contains none of the listed hosts,
        		// e.g. an ad page on an unlisted host; listed hosts and about:blank stay silent.
        		parentService.listeners.startLoad(parentService.place);
        	}
        }
    }

    // end、一番最後が読み込まれた時
    /**
     * ページ読み込み完了通知.
     * @param view ビュー
     * @param url URL
     */
    @SuppressLint("NewApi")
	public void onPageFinished(WebView view, String url) {
        // SDK変数のJavaScript埋め込み
    	OneSDK sdkinfo = OneSDK.getInstance(parentService.parentActivity);

    	// Locale.US keeps the %d numbers in ASCII digits whatever the device locale. String values
    	// are placed inside single quotes. The script sets page globals and then calls start()
    	// only if the page defines it; macaddress is always an empty string.
    	String js = String.format(
                Locale.US,
    			"javascript: " +
    			"sdkVersion='%s'; " +
    			"lang='%s'; " +
    			"localeIdentifier='%s'; " +
    			"iosDevice='%s'; " +
    			"osVersion='%s'; " +
    			"platform='%s'; " +
    			"hwmodel='%s'; " +
    			"servx=%d; " +
    			"servy=%d; " +
    			"servw=%d; " +
    			"servh=%d; " +
    			"devwidth=%d; " +
    			"devheight=%d; " +
    			"framew=%d; " +
    			"frameh=%d; " +
    			"hasRetinaDisplay='%s'; " +
    			"idfa='%s'; " +
    			"cpuFrequency=%d; " +
    			"busFrequency=%d; " +
    			"cpuCount=%d; " +
    			"totalMemory=%d; " +
    			"userMemory=%d; " +
    			"totalDiskSpace=%d; " +
    			"freeDiskSpace=%d; " +
    			"macaddress='%s'; " +
				"if(typeof start == 'function'){start();};",
    			sdkinfo.sdkVersion,
    			sdkinfo.lang,
    			sdkinfo.localeIdentifier,
    			sdkinfo.iosDevice,
    			sdkinfo.osVersion,
    			sdkinfo.platform,
    			sdkinfo.hwmodel,
    			parentService.servx,
    			parentService.servy,
    			parentService.servw,
    			parentService.servh,
    			sdkinfo.width,
    			sdkinfo.height,
    			sdkinfo.framew,
    			sdkinfo.frameh,
    			(sdkinfo.hasRetinaDisplay ? "YES" : "NO"),
    			sdkinfo.idfa,
    			sdkinfo.cpuFrequency,
    			sdkinfo.busFrequency,
    			sdkinfo.cpuCount,
    			sdkinfo.totalMemory,
    			sdkinfo.userMemory,
    			sdkinfo.totalDiskSpace,
    			sdkinfo.freeDiskSpace,
    			""// macaddress
    			);
        // evaluateJavascript exists from API 19; older versions run the same script as a
        // javascript: URL.
        if(Build.VERSION_CODES.KITKAT <= android.os.Build.VERSION.SDK_INT) {
            view.evaluateJavascript(js, null);
        }else {
            view.loadUrl(js);
        }
        // 通信許可
        if ( (url.startsWith("http:") || url.startsWith("https:")) &&
        		(url.indexOf("amazonaws.com") == -1) &&
				(url.indexOf("partner-one.example") == -1) &&
				(url.indexOf("partner-two.example") == -1) &&
				(url.indexOf("sdk-vendor.example") == -1) &&
				(url.indexOf("adserver1.example") == -1) &&
				(url.indexOf("adserver2.example") == -1) &&
				!url.equals("about:blank")) {
        	// AWSからの取込を行うときは感知しない、レスポンスを返さない
        	if (parentService.listeners != null) {
        		// Same host filter as onPageStarted, so each reported start is matched by a finish
        		// for the same kind of URL.
        		parentService.listeners.finishLoad(parentService.place);
        	}
        }
    }

    // urlの解析とアプリとのやり取り.
    /**
     * スクリプト解析.
     * @param view WebView
     * @param url URL
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url){

    	logd("shouldOverrideUrlLoading: " + url);

    	if(url.startsWith("onesdk:")){
    		String regex="onesdk://(.+)\\((.+)\\)";
    		Pattern p = Pattern.compile(regex);
    		Matcher m = p.matcher(url);
    		if(m.find()){
    			String method = m.group(1);
    			String params = m.group(2);
    			try {
    				// These replacements unwrap objects sent as quoted strings, e.g.
    				// `{"event":"ok","params":"{"m":1}"}` becomes
    				// `{"event":"ok","params":{"m":1}}`.
    				params = params.replaceAll("/\"", "\"");
					params = params.replaceAll(Pattern.quote("\"{"), "{");
					params = params.replaceAll(Pattern.quote("}\""), "}");
    				JSONObject json = new JSONObject(params);

    				// Names match case-insensitively, and an unknown name does nothing. A JSON or
    				// command failure is only logged, and the URL still counts as handled.
    				if(method.equalsIgnoreCase("gosafari")){
    					gosafari(json);
    	    		}
    				if(method.equalsIgnoreCase("terminate")){
    					terminate(json);
    	    		}
    				if(method.equalsIgnoreCase("callback")){
    					callback(json);
    	    		}
    				if(method.equalsIgnoreCase("savevalue")){
    					savevalue(json);
    	    		}
    				if(method.equalsIgnoreCase("expand")){
    					expand(json);
    	    		}
    				if(method.equalsIgnoreCase("shrink")){
    					shrink(json);
    	    		}
    			} catch (Exception e) {
					loge("url: " + url + " message:" + e.getMessage());
    			}
    			// Returning true keeps the WebView from trying to navigate to the onesdk URL.
    			return true;
    		}
    	}

        // http, https and market links to hosts off the list open in an external activity and
        // count as a click. Listed hosts return false so the WebView loads them itself; this list
        // has one host more than the load-event filter.
        if (url.startsWith("http:") ||
            url.startsWith("https:") ||
            url.startsWith("market:")) {
            /* NOTE: 例外ホストからリソースを取り込むときはWebView内で読み込む */
    		if ( (url.indexOf("amazonaws.com") == -1) &&
    				(url.indexOf("partner-one.example") == -1) &&
    				(url.indexOf("partner-two.example") == -1) &&
    				(url.indexOf("sdk-vendor.example") == -1) &&
    				(url.indexOf("adserver1.example") == -1) &&
    				(url.indexOf("adserver2.example") == -1) &&
    				(url.indexOf("sdkvendor.example") == -1)) {
    			Uri uri = Uri.parse(url);
    			final Intent i = new Intent(Intent.ACTION_VIEW, uri);
    			parentService.parentActivity.startActivity(i);
    			//	OneSDKイベント発火
    			parentService.Click();
    		} else {
    			return false;
    		}
        }
        // Any other scheme, including an onesdk URL the pattern did not match, is consumed and not
        // loaded.
        return true;
    }
    
    /**
     * ＵＩクローズ.
     * Popupを削除します.
     */
    public void close(){
    	// Only the floating mode has a popup, so for a caller-supplied view close does nothing.
    	// The view is blanked, paused through a reflected onPause, and dropped, so the next load
    	// builds a new one.
    	if(window!=null){
	        window.dismiss();
	        window=null;

	        this.clearView();
            try {
                Method m = WebView.class.getMethod("onPause");
                m.invoke(transView);
            } catch (Exception e) {
                logd("WebView refrection: " + e.getMessage());
                e.printStackTrace();
            }
	        transView=null;
    	}
    }
    
    /**
     * ブラウザの起動.
     * @param url アドレス
     */
    private void openBrowser(String url){
    	// A missing url parameter arrives as "" and fails this check, so nothing opens.
    	if (URLUtil.isValidUrl(url)) {
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.setData(Uri.parse(url));
    		parentService.parentActivity.startActivity(intent);
    	}
    }
    
    /**
     * パラメータ取得.
     * 	指定したパラメータ名の値を取得します..
     * @param params json
     * @param name パラメータ名
     * @return パラメータ値
     */
    private String getParam(JSONObject params, String name){
    	// A missing key or a JSONException both give "", which callers treat as no value.
    	if(!params.has(name)){
    		return "";
    	}
		try {
			return params.getString(name);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
    }

    // JS
    /**
     * URL開く.
     *  ブラウザが開きます. 
     * @param params
     */
    private void gosafari(JSONObject params){
    	String url = getParam(params, "url");
    	openBrowser(url);
    }
   
    /**
     * 広告削除.
     *  Webをinvisibleにします.
     * @param params
     */    
    private void terminate(JSONObject params){
    	// The parent service is closed first, then the view is hidden rather than removed.
    	parentService.close();
    	transView.setVisibility(WebView.INVISIBLE);
    }
    
    /**
     * コールバック呼び出し.
     * @param params 実行メソッド名
     */
    private void callback(JSONObject params){
    	// event must name a public method of the activity that takes one JSONObject. The inner
    	// params object is passed, or null if absent; an empty event returns early. A missing
    	// method or a thrown exception is printed and ignored.
    	try {
    		JSONObject json = null;
    		String event = "";
        	if(params.has("event")){
        		event=params.getString("event");
        	}
			if(TextUtils.isEmpty(event)){
				return;
			}
			if(params.has("params")){
				json = params.getJSONObject("params");
			}
			//request params{"message":"xxxx"}, event callbackOK
			//call methoid public void callbackOK(JSONObject param)
			Method m = parentService.parentActivity.getClass().getMethod(event, JSONObject.class);
			m.invoke(parentService.parentActivity, json);

		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 値保存.
     * @param params json
     */
    private void savevalue(JSONObject params){
    }

    /**
     * 領域展開.
     *	PopupWindowの表示位置を変えることで展開や縮小を行っています.
     *	場所によってはPopupWindowがはみ出るかもしれないので注意.
     * @param params json
     */
    private void expand(JSONObject params){
    	// "up" pins the top to 0 with the full decor height. "down" keeps y with the same height,
    	// e.g. y=1500 and a decor height of 1920 give a window from 1500 to 3420. Any other value
    	// is only logged.
    	String direction=getParam(params, "direction");
    	if(direction.equals("up")){
    		logd("direction:up");
    		window.update(x, 0, width, parentService.parentActivity.getWindow().getDecorView().getHeight());
    	}else if(direction.equals("down")){
    		logd("direction:down");
    		window.update(x,y,width, parentService.parentActivity.getWindow().getDecorView().getHeight());
    	}else{
    		loge("direction:"+direction);
    	}
    }

    /**
     * 領域圧縮.
     * @param params json
     */
    private void shrink(JSONObject params){
    	// Restores the rectangle given to the floating constructor.
    	window.update(x,y,width,height);
    }
    
    /**
     * log dump.
     * @param str message
     */
    private void logd(String str){
        // All messages share the "onesdk" tag so one logcat filter shows both levels.
        Log.d("onesdk",str);
    }

    /**
     * log dump.
     * @param str message
     */
    private void loge(String str){
        Log.e("onesdk",str);
    }
}
