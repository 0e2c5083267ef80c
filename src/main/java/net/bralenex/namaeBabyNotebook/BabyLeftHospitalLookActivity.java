/*
 * Shows the leaving-hospital record for one page read-only and opens the edit screen for it. Each
 * onResume starts a background thread whose run calls doGet and posts to the handler, unless an
 * earlier fetch is still showing its dialog. The handler fills the date, weight and feeding-type
 * text views from parseJSON's map and then dismisses the dialog. Because the fetch repeats on
 * resume, returning from the edit screen shows the saved values. onCreate also swaps the layout's
 * ad view for one built in code, and the resume, pause and destroy callbacks pass on to that view.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.ProgressDialog;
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

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// 退院時の記録表示画面
public class BabyLeftHospitalLookActivity extends TemplateActivity implements Runnable{
    private AdView adView;
    private ProgressDialog progressDialog;

    /**
     * Record page from the intent, 0 when absent; it is forwarded to the edit screen and sent with
     * the fetch.
     */
    int page;
    String responseJson;
    HashMap resultMap;

    View.OnClickListener editListener= new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // 編集画面に遷移
            Intent intent= new Intent(BabyLeftHospitalLookActivity.this, BabyLeftHospitalEditActivity.class);
            // The edit screen adopts only a non-zero page, so a page of 0 reaches it as its own
            // default 0.
            intent.putExtra("page", page);
            startActivity(intent);
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // キーボードを閉じる
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //レイアウトの指定をします。
        setContentView(R.layout.baby_left_hospital_look);

        //レイアウトをセットした後に各種ボタンを取得し、クリックリスナを登録する。
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt("page") != 0) {
            page = getIntent().getExtras().getInt("page");
        }

        //編集ボタンのレイアウトを取得し、クリックリスナーを指定します。
        final Button buttonEdit = (Button)findViewById(R.id.editButton);
        buttonEdit.setOnClickListener(editListener);

        //アドモブ
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The layout's ad view is removed and a new one is added to the same parent, and the new
        // view gets its ad unit and the size from getAdSize before loadAd is called.
        ViewGroup adContainer = (ViewGroup) adView.getParent();
        adContainer.removeView(adView);
        adView = new AdView(BabyLeftHospitalLookActivity.this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adContainer.addView(adView);
        adView.loadAd(adRequest);

    }

    @Override
    public void onStart(){
        super.onStart();

    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // adView is the replacement created in onCreate, so resume, pause and destroy reach the
        // view that is actually on screen.
        adView.resume();

        //前回の取得がまだ終わっていなければ、その取得にダイアログを閉じさせる
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        //通信中を表示する
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("通信中");
        progressDialog.setMessage("データ取得中・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        Thread thread = new Thread(this);
        thread.start();

    }

    // スレッドを使う
    @Override
    public void run() {
        // Runs on the worker thread; the handler, bound to the main looper, applies the result to
        // the views.
        responseJson = doGet();
        handler.sendEmptyMessage(0);
    }

    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            //JSONから情報を得る（解析できない応答は取得失敗と同じ扱い）
            Map<String, String> map;
            // Any failure (a null, empty, fail or unparsable body) leaves the views as they were,
            // and the dialog is still dismissed below.
            if (responseJson != null && !responseJson.isEmpty() && responseJson.length() != 0 && !responseJson.equals("fail")
                    && (map = parseJSON(responseJson)) != null) {

                TextView tvDateMessage = (TextView)findViewById(R.id.tvDateMessage);

                // A JSON null arrives from parseJSON as the string null, so an unset date keeps
                // the layout's text.
                if (map.get("LEFTHOSPITALDATE") != null && !map.get("LEFTHOSPITALDATE").toString().equals("null") ){
                    tvDateMessage.setText(map.get("LEFTHOSPITALDATE").toString());
                }

                // A weight of 0 means none was recorded and is shown blank.
                if (map.get("LEFTHOSPITALWEIGHT").toString().equals("0")) {
                    final TextView etWeight = (TextView)findViewById(R.id.weight);
                    etWeight.setText("");
                } else {
                    final TextView etWeight = (TextView)findViewById(R.id.weight);
                    etWeight.setText(map.get("LEFTHOSPITALWEIGHT").toString());
                }

                TextView etNourishmentType = (TextView)findViewById(R.id.nourishmentType);
                // 母乳、混合、人工

                if (map.get("MILKKIND").toString().equals("0")) {
                    // Codes 0, 1 and 2 map to 母乳, 混合 and 人工, the same codes the edit screen sends;
                    // other values leave the text unchanged.
                    etNourishmentType.setText("母乳");
                }else if(map.get("MILKKIND").toString().equals("1")) {
                    etNourishmentType.setText("混合");
                }else if(map.get("MILKKIND").toString().equals("2")) {
                    etNourishmentType.setText("人工");
                }

            }

            // Reached on every path once the fetch returns; because onResume checks isShowing,
            // this also lets the next resume fetch again.
            progressDialog.dismiss();
        }

    };

    //jsonデータを分解
    public Map<String, String> parseJSON(String jsonStr) {

        Map<String, String> map = new HashMap<String, String>();
        JSONObject rootObject;

        try{
//			　jsonデータの解析処理
            rootObject = new JSONObject(jsonStr);

            // get throws JSONException for a missing key, so a partial response yields null and
            // the handler never sees a map that lacks a key.
            map.put("LEFTHOSPITALDATE", rootObject.get("LEFTHOSPITALDATE").toString());
            map.put("LEFTHOSPITALWEIGHT", rootObject.get("LEFTHOSPITALWEIGHT").toString());
            map.put("MILKKIND", rootObject.get("MILKKIND").toString());

        }
        catch (JSONException e) {
            // JSONでない応答や項目の欠けた応答は解析失敗
            return null;
        }

        return map;
    }

    //退院時のデータを取得する
    public String doGet() {
        // Same request as the edit screen's doGet: a form POST of the account and page, returning
        // the body, or null on any exception or non-200 status.
        String responseJson = null;
        try {
            //NameValuePairにRequestパラメータを格納します。
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            //アカウントを指定します。
            SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));
            params.add(new BasicNameValuePair("page", Integer.toString(page)));

            //パラメータはPOSTの本文で送ります。
            HttpPost request = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/babyLeftHospitalJSON.htm");
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            request.setHeader("ClientName", "myojiAndroid");
            HttpResponse res = HttpClients.createDefault().execute(request);

            //ステータスコードが200以外のときはエラーとする
            if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new Exception("");
            }

            //どんな戻りでも200以外のときはnullを返す
            responseJson = EntityUtils.toString(res.getEntity(), "UTF-8");
        }
        catch (Exception e) {
            responseJson = null;
        }

        return responseJson;
    }

    /** Called when leaving the activity */
    @Override
    public void onPause() {
        adView.pause();
        super.onPause();
    }

    /** Called before the activity is destroyed */
    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }
}
