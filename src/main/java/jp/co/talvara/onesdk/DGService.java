/*
 * Runs one ad slot from start to close. Request builds the drawing view, either from a position
 * and size or from a supplied WebView, then registers a connectivity receiver and calls doRequest.
 * doRequest works on a background task: it sends the slot ids and the shared OneSDK idfa as a GET
 * query and reads serv, html and rotation from the JSON reply. It then loads the content into the
 * view on the UI thread and, when rotation is positive, schedules itself again after that many
 * seconds. The receiver reruns doRequest on reconnect and cancels the timer on disconnect, and
 * Click reports a click and then fetches again. close unregisters the receiver, closes the view
 * and stops the timer, clearing the flags that block a second Request.
 */
package jp.co.talvara.onesdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**GARAGEサービスクラス<br>
 * クライアント側からの使い方：<br>
 * 1.OpenService()でサービスオブジェクトを作成する<br>
 * 2.Request()でサービスを起動<br>
 * 3.close()でサービスを終了<br>
 *
 */
public class DGService {
    public int pub; //  パブリッシャーID
    public int app; //  アプリID
    public int place;   //  枠ID
    public int cat; //  カテゴリーID

    public String serv;    //  サービス種別
    /**
     * servw and servh start at -1 and keep that value unless the JSONObject given to Request has
     * width or height; all four values go unchanged to OneSDKView.
     */
    public int servx, servy, servw, servh; //  実表示位置

    public Activity parentActivity;    //  親Activityオブジェクト
    /**
     * Non-null from Request until close; doRequest, the response handler and the UI-thread
     * runnable each check it, so a reply arriving after close draws nothing.
     */
    private OneSDKView transView;  //  広告枠描画オブジェクト
    /**
     * Holds the html field of the last reply that had one; a reply without that field leaves it as
     * it was, so the previous content is loaded again.
     */
    private String urlOrHtml;      //  取得した広告枠URLまたはHTML
    private Timer timer;        //  ローテーションタイマー
    /**
     * Seconds between fetches, taken from the reply; zero or less means no further fetch is
     * scheduled.
     */
    private int rotation;   //  ローテーション間隔（秒）
    /**
     * Set once a reply has been parsed and handed to the UI thread; Request refuses to start while
     * it is true, and Click does nothing while it is false.
     */
    private boolean InService;  //  広告取得完了フラグ
    private BroadcastReceiver connectivityReceiver; //  接続監視レシーバー
    /**
     * Last known connectivity, so onConnectionChanged reacts only to a real change.
     */
    private boolean connected = false;  //  ネットワーク接続有無
    protected OneSDKListeners listeners;	//	リスナー(startLoad/finishLoad)

    /** コンストラクタ。<br>
     * フィールド値を初期化して<br>
     * クライアント側でここのフィールド値を使って<br>
     *
     * @param pub　パブリッシャーID
     * @param app アプリID
     * @param place 枠ID
     * @param cat カテゴリーID
     * @param activity 親Activityのオブジェクト
     */
    DGService(int pub, int app, int place, int cat, Activity activity) {
        this.pub = pub;
        this.app = app;
        this.place = place;
        this.cat = cat;
        this.parentActivity = activity;
        servy = 0; servx = 0; servh = -1; servw = -1;
        InService = false;
        urlOrHtml = "";
        rotation = 0;
        // Seeded with the current state, so a broadcast that reports the same state right after
        // registration is ignored.
        connected = getNetworkState();
    }

    /** アプリにレシーバー登録<br>
     * レシーバーは、ネットワークの接続変化を受け取るためのComponent<br>
     *
     * 接続監視のため、AndroidManifest.xmlファイルに以下の2行を追記してください<br>
     * <pre>
     *   &lt;uses-permission android:name="android.permission.INTERNET" /&gt;
     *   &lt;uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" /&gt;
     * </pre>
     */
    private void registerBroadcastReceiver() {
        // The receiver ignores the intent's extras and asks ConnectivityManager again each time.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onConnectionChanged(getNetworkState());
            }
        };
        // Registered on the parent Activity, so close must unregister it through that same
        // Activity; a non-null connectivityReceiver also blocks a second Request.
        parentActivity.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** 接続状態変化イベント<br>
     * @param conn true:接続 false:切断
     */
    private void onConnectionChanged(boolean conn) {
        // Repeated broadcasts with an unchanged state are dropped, so one reconnect leads to at
        // most one fetch.
        if (connected == conn) return;
        connected = conn;
        if (connected) {
            logd("connected!");
            if (transView != null) {
                logd("doRequest() is called from onConnectionChanged()");
                // Fetching only when a view exists keeps a broadcast that arrives before Request
                // or after close from starting a request.
                doRequest(); // 広告取得を行う
            }
        } else {
            logd("disconnected!");
            if (timer != null) {
                // Stops rotation while offline; the field stays set, and the next doRequest
                // cancels it again and clears it.
                timer.cancel();
            }
        }
    }

    /** 接続状態
     * @return 接続状態
     */
    protected boolean getConnected() {
        return this.connected;
    }

    /** 広告取得開始<br>
     *  JSONObjectの中の位置、サイズのパラメータを取り出してdoRequest()メソッドでサーバーにリクエストを出す<br>
     *  レシーバー登録<br>
     * @param payload JSONObject
     */
    public void Request(JSONObject payload){
        // Either flag means the slot is already running, so a repeated call is ignored until close
        // clears them.
        if (InService || connectivityReceiver != null) return;
        // 位置、サイズのデータを取り出す
        try {
            // Only keys present in the payload override the defaults; a value that cannot be read
            // as an int throws JSONException and returns before any view or receiver is created.
            if (payload.has("x")) servx= payload.getInt("x");
            if (payload.has("y")) servy= payload.getInt("y");
            if (payload.has("width")) servw= payload.getInt("width");
            if (payload.has("height")) servh= payload.getInt("height");
        } catch (JSONException e1) {
            return;
        }
        // For example, a payload of {"x":10,"y":20} gives a view at (10,20) with width and height
        // -1.
        transView = new OneSDKView(servx, servy, servw, servh, this);
        registerBroadcastReceiver();    // 接続監視レシーバーを登録
        doRequest();    // 広告取得を行う
    }

    /**　テスト用WebViewを持ってサービス開始<br>
     * WebViewをActivityに表示しているものを渡す<br>
     * testで利用する
     * @param v WebView
     */
    public void Request(WebView v) {
        if (InService || connectivityReceiver != null) return;
        // Wraps the caller's WebView instead of creating a positioned view; the remaining start-up
        // steps are the same as in Request(JSONObject).
        transView = new OneSDKView(v, this);
        registerBroadcastReceiver(); // 接続監視レシーバーを登録
        doRequest();    // 広告取得を行う
    }

    /** リクエスト。<br>
     * サーバーにリクエストを出し、レスポンスをパースする<br>
     */
    private void doRequest(){
        // Guards calls from the rotation timer, the receiver or Click that arrive after close.
        if (transView == null) {
            logd("transview is null");
            return;
        }
        // Drops any pending rotation first, so an older scheduled fetch does not fire after this
        // one.
        if (timer != null) {
            timer.cancel(); // タイマーオブジェクトあればクリアする
            timer = null;
        }
        // ネットが繋がっているか確認する
        if (getNetworkState()) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // Androidのhttpクライアント
                    final AndroidHttpClient client = AndroidHttpClient.newInstance("Android UserAgent");
                    try {
                        // idfa may still be the hashed ANDROID_ID if the advertising-ID task has
                        // not finished yet.
                        final OneSDK sdk = OneSDK.getInstance(parentActivity);
                        String urlstr = "http://proxy.ad-garage.jp/service?";
                        // Builds pub=1&app=2&place=3&cat=4&uid=<idfa> for ids 1 to 4; Locale.US
                        // keeps the digits ASCII whatever the device locale, and uid is inserted
                        // as it stands.
                        urlstr += String.format(Locale.US, "pub=%d&", pub);
                        urlstr += String.format(Locale.US, "app=%d&", app);
                        urlstr += String.format(Locale.US, "place=%d&", place);
                        urlstr += String.format(Locale.US, "cat=%d&", cat);
                        urlstr += String.format("uid=%s", sdk.idfa);
                        HttpGet method = new HttpGet(urlstr);
                        // execute hands the response to this handler; the handler's return value
                        // is discarded and doInBackground returns null.
                        client.execute(method, new ResponseHandler<String>() {
                            // サーバーからのレスポンスを処理する
                            public String handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
                                logd("responce!");
                                final String retstr =
                                        EntityUtils.toString(response.getEntity(), "UTF-8");
                                logd("retstr" + retstr);
                                try {
                                    // Each key is optional, and a missing one keeps its previous
                                    // value, so a reply of {} reloads the last content and keeps
                                    // the last interval.
                                    JSONObject json = new JSONObject(retstr);
                                    if (json.has("serv")) {
                                        serv = json.getString("serv");
                                    }
                                    if (json.has("html")) {
                                        urlOrHtml = json.getString("html");
                                    }
                                    if (json.has("rotation")) {
                                        // The value is read as a string and converted, so a reply
                                        // of "30" or 30 both give 30 seconds.
                                        rotation = Integer.valueOf(json.getString("rotation"));
                                    }
                                    // A zero or negative interval stops any existing timer, so the
                                    // slot keeps showing this content.
                                    if (rotation <= 0 && timer != null) {
                                        timer.cancel();
                                    }
                                    logd("urlOrHtml:" + urlOrHtml);
                                    logd("rotation interval:" + String.valueOf(rotation));
                                } catch (JSONException e) {
                                    logd("Resp error!");
                                    // A malformed reply returns before InService is set or a timer
                                    // is scheduled, so no next fetch is planned from it.
                                    return null;
                                }
                                if (transView == null) return null;    // 取得中にclose()された
                                parentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again on the UI thread because close may run
                                        // between posting this runnable and its execution.
                                        if (transView == null) return;
                                        transView.clearView();    // html,URLに遷移する前に、前の描画内容をクリアする
                                        // Content that contains "<html" is loaded as markup;
                                        // anything else is treated as a URL.
                                        if (urlOrHtml.indexOf("<html") != -1) {    // URL文字列か判断
                                            transView.loadData(urlOrHtml);
                                        } else {
                                            transView.loadURL(urlOrHtml);
                                        }
                                    }}
                                );
                                InService = true;    // コンテンツ描画完了
                                // Rotation間隔が0の時、スレッド停める 以外にタイマーセット
                                if (rotation > 0) {
                                    // A new Timer is made each time because a cancelled Timer
                                    // cannot be reused; the delay is seconds times 1000, so 30
                                    // gives 30000 ms, and the task calls doRequest, which cancels
                                    // this timer before fetching.
                                    timer = new Timer();
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            logd("rotate!");
                                            doRequest(); // ローテーション
                                        }
                                    }, rotation * 1000);
                                }
                                return urlOrHtml;
                            }
                        });
                    } catch (ClientProtocolException e) {
                        // Network failures are only printed; no timer is set, so rotation stops
                        // until the next reconnect or click.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        client.close();
                    }
                    return null;
                }
            }.execute();
        }
    }

    /** クリックURL通知。
     * Off型のみ使う処理
     */
    public void Click() {
        // Clicks made before the first parsed reply are ignored.
        if (!InService) return;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Androidのhttpクライアント
                final AndroidHttpClient client = AndroidHttpClient.newInstance("Android UserAgent"); 
                try {
                    logd("click url!"); 
                    final OneSDK sdk = OneSDK.getInstance(parentActivity);
                    String urlstr = "http://proxy.ad-garage.jp/click?";
                    urlstr += String.format(Locale.US, "pub=%d&", pub);
                    urlstr += String.format(Locale.US, "app=%d&", app);
                    urlstr += String.format(Locale.US, "place=%d&", place);
                    urlstr += String.format(Locale.US, "cat=%d&", cat);
                    // Sends serv from the last reply along with the same id parameters that
                    // doRequest uses.
                    urlstr += String.format("serv=%s&", serv);
                    urlstr += String.format("uid=%s", sdk.idfa);
                    HttpGet method = new HttpGet(urlstr);
                    client.execute(method, new ResponseHandler<String>() {
                        // サーバーからのレスポンスを処理
                        public String handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
                            logd("click responce!");
                            // Whatever the click response says, a new fetch follows, replacing the
                            // shown content and restarting rotation; the response body is not
                            // read.
                            doRequest();    // 広告取得リクエスト
                            return urlOrHtml;
                        }
                    });
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    client.close();
                }
                return null;
            }
        }.execute();
    }

    /** 外部ソースからのメソッド呼び出し。<br>
     * 特別な広告枠で提供予定
     * @param func メソッド
     */
    public void CallServiceFunction(String func){
    	
    }

    /** サービス終了。
     * 以下で実行してください。<br>
     * ・Application.onTerminate<br>
     * ・Activity.onPause<br>
     * ・Activity.onDestroy<br>
     */
    public void close() {
        // An IllegalArgumentException from unregisterReceiver, which it throws for a receiver that
        // is not registered, is only logged; connectivityReceiver then keeps its value.
        try {
            if (parentActivity != null) {
                parentActivity.unregisterReceiver(connectivityReceiver);
                connectivityReceiver = null;
            }
        } catch (IllegalArgumentException e) {
            logd(e.getMessage());
        }
        if (InService || transView != null) {        //　広告描画完了または取得中の場合、クローズ
            InService = false; // 広告描画フラグを外す
            if (transView != null) {
                transView.close(); // Webviewクローズ
                transView = null;
            }
            if (timer != null){
                timer.cancel(); // タイマーオブジェクト廃棄
                timer = null;
                // rotation is reset only here, so a later Request has no interval until a reply
                // supplies one.
                rotation = 0;
            }
        }
    }

    /**
     * No active network, or one that is not connected, gives false.
     */
    private boolean getNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) parentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    public void setOneSDKListeners(OneSDKListeners l) {
    	listeners = l;
    }

    /**
     * Stops rotation without closing the view or the receiver; a later reconnect or click still
     * fetches and can schedule a new timer.
     */
    public void stopTimer() {
    	if (timer != null) {
    		timer.cancel();
    		timer = null;
    	}
    }

    private void logd(String str) {
        Log.d("onesdk", str);
    }
}
