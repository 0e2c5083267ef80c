/*
 * Shows one person's basic profile (image, height, weight, blood type) for the entry number passed
 * in the "page" extra, along with a banner ad and a button to the edit screen. Each time the
 * screen resumes, it shows a spinner dialog and starts a background thread on the activity itself.
 * That thread's run posts a form to the server through doGet, stores the body in result, and
 * signals handler. The handler, on the main thread, parses result with parseJSON, fills the text
 * views or hides the image, then dismisses the dialog. The ad view gets resume, pause and destroy
 * calls in step with the activity lifecycle.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing Runnable lets the activity instance be the body of the fetch thread started in
 * onResume, so page and result are shared between that thread and the main thread.
 */
public class MamaBasicInfoLookActivity extends TemplateActivity implements Runnable {
    /**
     * Entry number sent to the server and shown in the title; it stays 0 when the intent carries
     * no nonzero "page" extra.
     */
    private int page;
    private ProgressDialog progressDialog;
    /**
     * Written by the background thread in run and read by handler after the message arrives; null
     * means the request failed.
     */
    private String result;
    private AdView adView;

    // 編集ボタン押下アクション
    View.OnClickListener mamaBasicInfoEditListener = new View.OnClickListener() {
        // Passes the current page on so the edit screen works on the same entry; coming back from
        // it triggers onResume, which fetches the data again.
        public void onClick(View v) {
            // Intent設定
            Intent intent = new Intent(getApplicationContext(), MamaBasicInfoEditActivity.class);

            // Intent追加情報
            intent.putExtra("page", page);

            // 画面遷移
            startActivity(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // キーボード制御
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // レイアウトファイルを指定
        setContentView(R.layout.mama_basic_look);

        // A zero value is ignored, so page keeps its default 0; an extra of 2 gives a title ending
        // in "（2人目）".
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt("page") != 0) {
            page = getIntent().getExtras().getInt("page");
        }

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(titleView.getText() + "（" + page + "人目）");

        Button editButton = (Button) findViewById(R.id.editButton);
        editButton.setOnClickListener(mamaBasicInfoEditListener);

        // AdView設定
        adView = (AdView) findViewById(R.id.adView);
        // Adリクエスト
        AdRequest adRequest = new AdRequest.Builder().build();

        // AdView作り直し
        ViewGroup adContainer = (ViewGroup)adView.getParent();
        // The layout's ad view is swapped for one built in code, so its unit ID and the size from
        // getAdSize are set before loadAd, which the ads library requires.
        adContainer.removeView(adView);
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adContainer.addView(adView);

        // ロード開始
        adView.loadAd(adRequest);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // 広告の再開
        adView.resume();

        // ProgressDialog設定
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("通信中");
        progressDialog.setMessage("データ取得中・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // データ取得用スレッド開始
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Created as a field during construction on the main thread, so it is bound to that looper and
     * handleMessage may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The fetch can finish after the user has left, and returning here skips view updates
            // on an activity that is closing.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // データ取得用スレッドから画像URL・身長・体重・血液型を取得
            if (!(result == null || result.length() == 0 || result.equals("fail"))) {
                Map<String, String> jsonMap = parseJSON(result);

                if (jsonMap == null || jsonMap.size() == 0) {
                    // 画像を非表示化
                    UrlImageView imageView = (UrlImageView) findViewById(R.id.imageView);
                    imageView.setVisibility(View.GONE);

                } else {
                    TextView textHeight = (TextView) findViewById(R.id.textHeight);
                    // 身長が入っていれば身長を設定
                    if (!jsonMap.get("HEIGHT").equals("0.0")) {
                        textHeight.setText(jsonMap.get("HEIGHT"));
                    } else {
                        // 空白
                        textHeight.setText("");
                    }

                    // 体重が入っていれば体重を設定
                    TextView textWeight = (TextView) findViewById(R.id.textWeight);
                    if (!jsonMap.get("WEIGHT").equals("0.0")) {
                        // 体重設定
                        textWeight.setText(jsonMap.get("WEIGHT"));
                    } else {
                        // 空白
                        textWeight.setText("");
                    }

                    // 血液型設定
                    TextView textBloodType = (TextView) findViewById(R.id.textBlood);
                    textBloodType.setText(jsonMap.get("BLOODTYPE"));

                    // 画像URL設定
                    UrlImageView imageView = (UrlImageView) findViewById(R.id.imageView);
                    // ママの画像が設定されていれば画像を表示
                    if (jsonMap.get("MAMAIMAGE") != null && jsonMap.get("MAMAIMAGE").toString().length() != 0) {
                        imageView.setVisibility(View.VISIBLE);

                        // Adding the time in whole seconds as a query string makes the URL differ
                        // on loads a second or more apart, so a cache keyed by URL fetches the
                        // image afresh; for example, 1234567 ms gives "?1234".
                        long now = Calendar.getInstance().getTimeInMillis();
                        imageView.setImageUrl(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/babyNotebook/uploadImages/" + jsonMap.get("MAMAIMAGE").toString() + "?" + now / 1000);
                    } else {
                        // 画像を非表示化
                        imageView.setVisibility(View.GONE);
                    }
                }

            } else {
                // 画像を非表示化
                UrlImageView imageView = (UrlImageView) findViewById(R.id.imageView);
                imageView.setVisibility(View.GONE);
            }

            // 通信ダイアログクローズ
            progressDialog.dismiss();
        }
    };

    /**
     * データ取得用スレッド処理
     */
    public void run() {
        // Runs off the main thread because doGet does blocking network I/O.
        result = doGet();

        // データ取得用スレッドからの結果をHandlerクラスに送信
        handler.sendEmptyMessage(0);
    }

    /**
     * JSON形式文字列からママの画像URL・身長・体重・血液型を取得
     *
     * @param result String
     * @return Map<String, String>
     */
    public Map<String, String> parseJSON(String result) {
        // null if result is not a JSON object or lacks one of the keys; the handler then hides
        // the image.
        Map<String, String> map = new HashMap<>();

        try {
            JSONObject jsonObject = new JSONObject(result);
            map.put("MAMAIMAGE", jsonObject.get("MAMAIMAGE").toString());
            map.put("HEIGHT", jsonObject.get("HEIGHT").toString());
            map.put("WEIGHT", jsonObject.get("WEIGHT").toString());
            map.put("BLOODTYPE", jsonObject.get("BLOODTYPE").toString());

        } catch (JSONException e) {
            return null;
        }
        return map;
    }

    /**
     * ママの基本情報をサーバーから取得（失敗時はnull）
     */
    public String doGet() {
        try {
            // パラメータ
            List<NameValuePair> nvps = new ArrayList<>();

            // SharedPreferences読込み
            SharedPreferences preferences
                    = getSharedPreferences(getText(R.string.prefs_name).toString(),
                    Context.MODE_PRIVATE);

            // パラメータ設定
            // メールアドレス
            nvps.add(new BasicNameValuePair("email", preferences.getString(getText(R.string.email).toString(), "")));
            // パスワード
            nvps.add(new BasicNameValuePair("hashedPassword", preferences.getString(getText(R.string.hashedPassword).toString(), "")));
            // ページ
            nvps.add(new BasicNameValuePair("page", Integer.toString(page)));

            // POST実行
            HttpPost httpPost = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/mamaBasicInfoJSON.htm");
            // Sends email, hashed password and page as a UTF-8 form body; the password value is
            // sent as stored in preferences and is not hashed here.
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            // A fixed client name header goes with every request.
            httpPost.setHeader("ClientName", "myojiAndroid");

            // A new client is built on each call, so nothing is reused between fetches.
            HttpClient client = HttpClients.createDefault();
            HttpResponse response = client.execute(httpPost);

            // Any status other than 200, and any exception while building or executing the
            // request, ends in the catch and returns null.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // レスポンスを文字列に
                HttpEntity entity = response.getEntity();
                return EntityUtils.toString(entity, "UTF-8");
            } else {
                // エラー処理
                throw new Exception("");
            }
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public void onPause() {
        // 広告の一時停止
        adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // 広告の破棄
        adView.destroy();
        super.onDestroy();
    }
}
