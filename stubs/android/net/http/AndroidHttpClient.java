/*
 * スタンドイン: android.net.http.AndroidHttpClient の代わり。
 * 本物は SDK から消え、どのレジストリにもないため、DGService が呼ぶメンバー
 * (newInstance(String), execute(request, handler), close()) だけを持ち、
 * 処理は httpclient の DefaultHttpClient に任せる。
 * JVM の http.proxyHost / http.proxyPort に従って経路を決める。
 */
package android.net.http;

import java.io.IOException;
import java.net.ProxySelector;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {
    private final DefaultHttpClient delegate = new DefaultHttpClient();

    private AndroidHttpClient(String userAgent) {
        HttpProtocolParams.setUserAgent(delegate.getParams(), userAgent);
        delegate.setRoutePlanner(new ProxySelectorRoutePlanner(
                delegate.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException {
        return delegate.execute(request, handler);
    }

    public void close() {
        delegate.getConnectionManager().shutdown();
    }
}
