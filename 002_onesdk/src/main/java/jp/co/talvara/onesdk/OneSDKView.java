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

public class OneSDKView extends WebViewClient {
    // private
    private int x = 0;
    private int y = 0;
    private int width = 0;
    private int height = 0;
    private PopupWindow window;
    private DGService parentService;
    private WebView transView = null;
    private boolean floatView = false;

    OneSDKView(int servx, int servy, int servw, int servh, DGService pt) {
        super();
        floatView = true;
        x = servx;
        y = servy;
        width = servw;
        height = servh;
        parentService = pt;
    }
    OneSDKView(WebView view, DGService pt) {
        super();
        transView = view;
        parentService = pt;
        prepareWebView();
    }
    public void loadURL(String u) {
        load(false, u);
    }
    public void loadData(String data) {
        load(true, data);
    }



    @SuppressLint("NewApi")
    private void load(boolean isData, String data) {
        Activity parentActivity = parentService.parentActivity;

        if(transView==null) {
            createWebView(parentActivity);
        }
        else{
            clearView();
        }
        if(isData) {
            transView.loadDataWithBaseURL(null, data, "text/html","UTF-8",null);
        }
        else
            transView.loadUrl(data);
        //--- transparent background.
        transView.setBackgroundColor(0);

        //--- software layer on API 11 or later.
        if(11 <= Build.VERSION.SDK_INT)
            transView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if(floatView) {
            window.setContentView(transView);
            window.showAtLocation(parentActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0,0);
            window.update(x, y, width, height);
        }
    }

    private void createWebView(Activity activity) {
        clearView();

        Display disp = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        try {
            Class<?> pointClass = Class.forName("android.graphics.Point");
            Method newGetSize = Display.class.getMethod("getSize", pointClass);
            newGetSize.invoke(disp, size);
        } catch (NoSuchMethodException e) {
            size.x = disp.getWidth();
            size.y = disp.getHeight();
        } catch (ClassNotFoundException e) {
            loge("getSize: " + e.getMessage());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            loge("getSize: " + e.getMessage());
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            loge("getSize: " + e.getMessage());
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            loge("getSize: " + e.getMessage());
            e.printStackTrace();
        }
        //--- prepare a window. --- a negative size extends to the edge of the display.
        if (width < 0)
            width = size.x - x;
        if (height < 0)
            height = size.y - y;
        this.window = new PopupWindow(activity);
        this.window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.window.setTouchable(true);
        this.window.setFocusable(false);
        this.window.setOutsideTouchable(false);

        //--- webview (for floating).
        transView = new WebView(activity);
        prepareWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void prepareWebView() {
        transView.setWebViewClient(this);

        transView.getSettings().setJavaScriptEnabled(true);
        transView.setVerticalScrollbarOverlay(true);
        transView.setHorizontalScrollBarEnabled(false);
        transView.setVerticalScrollBarEnabled(false);

        //--- claim target link processing.
        transView.getSettings().setSupportMultipleWindows(true);
        transView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                //--- new window routes its links through own 'shouldOverrideUrlLoading'.
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return OneSDKView.this.shouldOverrideUrlLoading(view, url);
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                boolean ret;
                ret = super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
                if (Build.VERSION.SDK_INT == 19)
                {//--- 'KITKAT(Android 4.4.x)': always report the window as created.
                    ret = true;
                }
                return ret;
            }
        });
    }
    public void clearView()
    {
        if(transView != null)
            transView.loadUrl("about:blank");
    }
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if(url.startsWith("http:") || url.startsWith("https:")) {
            if(url.indexOf("amazonaws.com")==-1 && url.indexOf("adserver1.example")==-1 && url.indexOf("adserver2.example")==-1 && !url.equals("about:blank")) {
                if(parentService.listeners!=null)
                    parentService.listeners.startLoad(parentService.place);
            }
        }
    }
    @SuppressLint("NewApi")
    @Override
    public void onPageFinished(WebView view, String url) {
        OneSDK sdkinfo = OneSDK.getInstance(parentService.parentActivity);
        //--- hand device info to the page script and call its start().
        String js = String.format(Locale.getDefault(),
                "javascript: sdkVersion='%s'; lang='%s'; localeIdentifier='%s'; iosDevice='%s'; osVersion='%s'; platform='%s'; hwmodel='%s'; servx=%d; servy=%d; servw=%d; servh=%d; devwidth=%d; devheight=%d; framew=%d; frameh=%d; hasRetinaDisplay='%s'; idfa='%s'; cpuFrequency=%d; busFrequency=%d; cpuCount=%d; totalMemory=%d; userMemory=%d; totalDiskSpace=%d; freeDiskSpace=%d; macaddress='%s'; if(typeof start == 'function'){start();};"
                , sdkinfo.sdkVersion, sdkinfo.lang, sdkinfo.localeIdentifier,sdkinfo.iosDevice,sdkinfo.osVersion,sdkinfo.platform,sdkinfo.hwmodel,parentService.servx,parentService.servy,parentService.servw,parentService.servh,sdkinfo.width,sdkinfo.height,sdkinfo.framew,sdkinfo.frameh,sdkinfo.hasRetinaDisplay?"YES":"NO",sdkinfo.idfa,sdkinfo.cpuFrequency,sdkinfo.busFrequency,sdkinfo.cpuCount,sdkinfo.totalMemory,sdkinfo.userMemory,sdkinfo.totalDiskSpace,sdkinfo.freeDiskSpace,"");
        if (Build.VERSION.SDK_INT >= 19) {//--- 'KitKat = 4.4.x' or later
            view.evaluateJavascript(js, null);
        }
        else{
            view.loadUrl(js);
        }
        if(url.startsWith("http:") || url.startsWith("https:")) {
            if(url.indexOf("amazonaws.com")==-1 && url.indexOf("adserver1.example")==-1 && url.indexOf("adserver2.example")==-1 && !url.equals("about:blank")) {
                if(parentService.listeners!=null)
                    parentService.listeners.finishLoad(parentService.place);
            }
        }
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        logd("shouldOverrideUrlLoading: " + url);
        if (url.startsWith("onesdk:")) {
            String regex = "onesdk://(.+)\\((.+)\\)";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher (url);
            if(m.find()) {
                String method = m.group(1);
                String params = m.group(2);
                try {
                    // "{\"foo\":\"bar\",\"a\":2}"
                    // /
                    params = params.replaceAll("/","");
                    // "{
                    params = params.replaceAll(Pattern.quote("\"{"),"{");
                    // }"
                    params = params.replaceAll(Pattern.quote("}\""),"}");

                    JSONObject json = new JSONObject(params);
                    if(method.equalsIgnoreCase("gosafari")) {
                        gosafari(json);
                    }
                    if(method.equalsIgnoreCase("terminate")) {
                        terminate(json);
                    }
                    if(method.equalsIgnoreCase("callback")) {
                        callback(json);
                    }
                    if(method.equalsIgnoreCase("savevalue")) {
                        savevalue(json);
                    }
                    if(method.equalsIgnoreCase("expand")) {
                        expand(json);
                    }
                    if(method.equalsIgnoreCase("shrink")) {
                        shrink(json);
                    }
                } catch (Exception e) {
                    loge("url: " + url + " message:" + e.getMessage());
                }
                return true;
            }
        }
        if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("market:")) {
            if (url.indexOf("amazonaws.com") == -1 && url.indexOf("adserver1.example") == -1 && url.indexOf("adserver2.example") == -1 && url.indexOf("sdkvendor.example") == -1) {
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                parentService.parentActivity.startActivity(i);
                //--- add click counter.
                parentService.Click();
            }
            else{
                return false;
            }
        }
        return true;
    }
    public void close() {
        if (this.window == null)
            return;
        this.window.dismiss();
        this.window = null;
        clearView();
        //--- pause the WebView via reflection.
        try {
            Method method = WebView.class.getMethod("onPause");
            method.invoke(transView);
        }
        catch(Exception e) {
	    	logd("WebView refrection: " + e.getMessage());
            e.printStackTrace();
		}
        transView = null;
    }
    private void openBrowser(String url) {
        if(URLUtil.isValidUrl(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            parentService.parentActivity.startActivity(intent);
        }
    }
    private String getParam(JSONObject params, String name) {
        if(params.has(name)==false)
            return "";
        String ret="";

        try {
            ret = params.getString(name);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return ret;
    }
    private void gosafari(JSONObject params) {
        String url = getParam(params,"url");
        openBrowser(url);
    }
    private void terminate(JSONObject params) {
        parentService.close();
        transView.setVisibility(View.INVISIBLE);
    }
    private void callback(JSONObject params) {
        try {
            JSONObject json = null;
            String event = "";
            if(params.has("event")) {
                event = params.getString("event");
            }
            if(TextUtils.isEmpty(event)) {
                return;
            }
            if(params.has("params")) {
                json = params.getJSONObject("params");
            }

            Class<? extends Activity> object = parentService.parentActivity.getClass();
            Method m = object.getMethod(event, JSONObject.class);
            m.invoke(parentService.parentActivity, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void savevalue(JSONObject params) {

    }
    private void expand(JSONObject params) {
        String direction = getParam(params,"direction");
        if(direction.equals("up")) {
            logd("direction:up");
            window.update(x, 0, width, parentService.parentActivity.getWindow().getDecorView().getHeight());
        }
        else if(direction.equals("down")) {
            logd("direction:down");
            window.update(x, y, width, parentService.parentActivity.getWindow().getDecorView().getHeight());
        }
        else{
            loge("direction:"+direction);
        }
    }
    private void shrink(JSONObject params) {
        window.update(x, y, width, height);
    }
    private void logd(String str) {
        Log.d("onesdk",str);
    }
    private void loge(String str) {
        Log.e("onesdk",str);
    }
}
