/*
 * Sends a form-encoded POST and returns the reply body as a string. The request runs on a new
 * thread while the caller waits for its result.
 */
package net.myoji_yurai.util.network;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

/**
 * 通信ユーティリティ
 */
public class NetworkUtil {

    /**
     * url へ UTF-8 でエンコードしたパラメータをフォームの本文として POST し、応答の本文を返す。
     * メインスレッドからも呼ばれるため、通信はワーカースレッドで行う。
     */
    public String doGetHttp(final String url, final List<NameValuePair> params) throws Exception {
        // The Callable builds a fresh default client for each call and adds a fixed ClientName
        // header to every request.
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpClient client = HttpClients.createDefault();
                HttpPost method = new HttpPost(url);
                method.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                method.setHeader("ClientName", "myojiAndroid");
                HttpResponse response = client.execute(method);
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        });
        new Thread(task).start();
        // get blocks until the request ends; an exception thrown inside call reaches the caller
        // wrapped in an ExecutionException.
        return task.get();
    }
}
