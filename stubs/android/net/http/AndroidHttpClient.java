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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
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

    /** 本文を読み込んでからハンドラーに渡す(ハンドラー内で close() されても本文を読めるように). */
    public <T> T execute(HttpUriRequest request, final ResponseHandler<? extends T> handler) throws IOException {
        return delegate.execute(request, new ResponseHandler<T>() {
            public T handleResponse(HttpResponse response) throws IOException {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    response.setEntity(new BufferedHttpEntity(entity));
                }
                return handler.handleResponse(response);
            }
        });
    }

    public void close() {
        delegate.getConnectionManager().shutdown();
    }
}
