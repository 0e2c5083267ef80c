/*
 * Checks the saved login with the server at process start without holding up startup. It reads the
 * email and hashed password from the app's private preferences and skips the check when either is
 * empty. Otherwise it posts both to the login endpoint on a background thread and raises
 * showLoginFailDialog when the reply is anything other than "success".
 */
package net.bralenex.namaeBabyNotebook;

import android.app.Application;
import android.content.SharedPreferences;

import net.myoji_yurai.util.network.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

/**
 * アプリケーションクラス。起動時に保存済みのログイン情報をサーバーで確認する。
 */
public class NamaeBabyNotebookApplication extends Application {

    // 他端末でログイン情報が変更された場合に立てる（TopActivityがダイアログを表示する）
    public volatile boolean showLoginFailDialog = false;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        final String email = pref.getString(getText(R.string.email).toString(), "");
        final String password = pref.getString(getText(R.string.hashedPassword).toString(), "");
        if (email.length() == 0 || password.length() == 0) {
            return;
        }
        final String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/userLogin.htm";
        // NetworkUtil blocks its caller until the reply arrives, so the call is made from its own
        // thread.
        new Thread(new Runnable() {
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("email", email));
                params.add(new BasicNameValuePair("hashedPassword", password));
                try {
                    // A thrown exception leaves the flag false, so a network failure is not taken
                    // for a changed login.
                    showLoginFailDialog = !"success".equals(new NetworkUtil().doGetHttp(url, params));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
