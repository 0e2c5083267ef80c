/*
 * Shows one baby medical check record fetched from the server and opens the edit screen for it.
 * Each onResume shows a progress dialog and starts a thread on this Runnable. run fetches the
 * page's records with doGet, then signals handler, which on the UI thread parses the JSON, finds
 * the record whose CHECKID equals checkId, fills the views and keeps that map in resultMap. The
 * edit button hands page, strNumber, checkId and resultMap to the edit screen. A banner ad is
 * rebuilt in code and follows the activity's resume, pause and destroy.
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

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BabyMedicalCheckLookActivity extends TemplateActivity implements Runnable {

    private Intent intentGetData;
    private String strNum;

    private ProgressDialog progressDialog;

    /**
     * Written by the background thread in run and read by handler after the message arrives. The
     * message send orders this handoff.
     */
    String jsonText;
    List<HashMap<String, String>> result;

    int checkId;
    int page;
    /**
     * Stays null until a record with a matching CHECKID has been shown. While it is null, the edit
     * screen inserts rather than updates.
     */
    HashMap resultMap;

    private AdView adView;

    View.OnClickListener editListener = new View.OnClickListener(){
            public void onClick(View v) {
            Intent intent = new Intent(BabyMedicalCheckLookActivity.this, BabyMedicalCheckEditActivity.class);

            intent.putExtra("page", page);
            intent.putExtra("strNumber", strNum);
            intent.putExtra("checkId", checkId);
            // A null map here makes the edit screen start with an empty form and save a new
            // record.
            intent.putExtra("resultMap", resultMap);

            startActivity(intent);
            }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.baby_medical_check_look);
        
        // As on the edit screen, absent extras or a page of 0 leave page and checkId at 0.
        if(getIntent().getExtras() != null && getIntent().getExtras().getInt("page") != 0) {
            page = getIntent().getExtras().getInt("page");
            checkId = getIntent().getExtras().getInt("checkId");
        }

        // インテントから月齢を取得して表示
        intentGetData = getIntent();
        strNum = intentGetData.getStringExtra("strNumber");
        if(strNum == null) strNum = "";
        // Only these seven labels are copied to tvMonth. Any other strNumber, including the empty
        // default, leaves the layout's text.
        TextView tvMonth = (TextView) findViewById(R.id.tvMonth);
        if(strNum.equals("1ヶ月")){
            tvMonth.setText("1ヶ月");}
        if(strNum.equals("3~4ヶ月")){
            tvMonth.setText("3~4ヶ月");}
        if(strNum.equals("6~7ヶ月")){
            tvMonth.setText("6~7ヶ月");}
        if(strNum.equals("9~10ヶ月")){
            tvMonth.setText("9~10ヶ月");}
        if(strNum.equals("1歳")){
            tvMonth.setText("1歳");}
        if(strNum.equals("1歳6ヶ月")){
            tvMonth.setText("1歳6ヶ月");}
        if(strNum.equals("2~6歳")){
            tvMonth.setText("2~6歳");}


        Button editButton = (Button) findViewById(R.id.editButton);
        editButton.setOnClickListener(editListener);

        // ビューの参照を取得します。
        adView = (AdView) findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        // 広告を設置する親Viewを取得
        ViewGroup adContainer = (ViewGroup) adView.getParent();
        // adView の破棄
        adContainer.removeView(adView);
        // adViewの再生成
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        // 親ViewにadViewを追加
        adContainer.addView(adView);

        // Loaded only after the new view is sized and attached.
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
        // adView refers to the rebuilt view here, so resume, pause and destroy reach the ad that
        // is actually shown.
        adView.resume();
        // Runs on every resume, including a return from the edit screen, so the record shown is
        // fetched again after a save.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("通信中");
        progressDialog.setMessage("データ取得中・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        // The request runs on a new thread, and its result comes back to the UI thread through
        // handler.
        new Thread(this).start();

    }

    /**
     * Created while the activity is constructed on the UI thread, so handleMessage runs there and
     * may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // If the activity is closing, the views and the dialog are left alone.
            if (isFinishing() || isDestroyed()) return;

            // A null, empty or exactly fail reply skips the display but still dismisses the
            // progress dialog.
            if (jsonText != null && jsonText.length() != 0 && !jsonText.equals("fail")) {
                result = parseJSON(jsonText);
                if(result != null && result.size() != 0) {
                    for (HashMap<String, String> map : result) {
                        // CHECKID is compared as text with checkId, so checkId 12 matches "12". If
                        // no record matches, the views and resultMap keep their earlier state.
                        if(map.get("CHECKID").equals(Integer.toString(checkId))){
                            TextView tvDateMessage = (TextView) findViewById(R.id.tvDateMessage);

                            if (map.get("CHECKDATE") != null && !("null".equals(map.get("CHECKDATE").toString())))
                                tvDateMessage.setText(map.get("CHECKDATE").toString());

                            // A value of 0.0 is shown as empty, matching the edit form.
                            if (map.get("HEIGHT").toString().equals("0.0")) {
                                TextView edHeight = (TextView) findViewById(R.id.height);
                                edHeight.setText("");
                            } else {
                                TextView edHeight = (TextView) findViewById(R.id.height);
                                edHeight.setText(map.get("HEIGHT").toString());
                            }
                            if (map.get("WEIGHT").toString().equals("0.0")) {
                                TextView edWeight = (TextView) findViewById(R.id.weight);
                                edWeight.setText("");
                            } else {
                                TextView edWeight = (TextView) findViewById(R.id.weight);
                                edWeight.setText(map.get("WEIGHT").toString());
                            }
                            if (map.get("CHEST").toString().equals("0.0")) {
                                TextView edBreastLength = (TextView) findViewById(R.id.chest);
                                edBreastLength.setText("");
                            } else {
                                TextView edBreastLength = (TextView) findViewById(R.id.chest);
                                edBreastLength.setText(map.get("CHEST").toString());
                            }
                            if (map.get("HEAD").toString().equals("0.0")) {
                                TextView edHeadLength = (TextView) findViewById(R.id.head);
                                edHeadLength.setText("");
                            } else {
                                TextView edHeadLength = (TextView) findViewById(R.id.head);
                                edHeadLength.setText(map.get("HEAD").toString());
                            }
                            // Keeping the displayed map lets the edit screen prefill its fields
                            // and choose an update.
                            resultMap = map;
                        }
                    }
                }
            }
            progressDialog.dismiss();
        }
    };

    @Override
    public void run() {
        // A null result from doGet still sends the message, so the progress dialog is always
        // dismissed.
        jsonText = doGet();
        handler.sendEmptyMessage(0);
    }

    /**
     * Posts the stored email, hashed password and page. It returns the body for HTTP 200, and null
     * for any other status or exception.
     */
    public String doGet() {
        try {

            // 送信データをリストにまとめる
            List<NameValuePair> params = new ArrayList<>();

            SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));
            params.add(new BasicNameValuePair("page", Integer.toString(page)));

            HttpPost httpPost = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/babyMedicalCheckJSON.htm");
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            httpPost.setHeader("ClientName", "myojiAndroid");

            // Create default HttpClient object
            HttpClient httpclient = HttpClients.createDefault();

            HttpResponse res = httpclient.execute(httpPost);

            int status = res.getStatusLine().getStatusCode();

            if (status != HttpURLConnection.HTTP_OK)
                throw new Exception("");

            HttpEntity entity = res.getEntity();

            // レスポンス本文を文字列で返す
            return EntityUtils.toString(entity, "UTF-8");

        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Expects a JSON array of objects carrying all six keys. Each value is kept as its string
     * form, so a JSON null becomes "null" and a number keeps its JSON text, such as 0.0.
     */
    public List<HashMap<String, String>> parseJSON(String strJson) {
        List<HashMap<String, String>> rtnList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(strJson);

            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> map = new HashMap<>();
                map.put("CHECKDATE", jsonArray.getJSONObject(i).get("CHECKDATE").toString());
                map.put("HEIGHT", jsonArray.getJSONObject(i).get("HEIGHT").toString());
                map.put("WEIGHT", jsonArray.getJSONObject(i).get("WEIGHT").toString());
                map.put("CHEST", jsonArray.getJSONObject(i).get("CHEST").toString());
                map.put("HEAD", jsonArray.getJSONObject(i).get("HEAD").toString());
                map.put("CHECKID", jsonArray.getJSONObject(i).get("CHECKID").toString());
                rtnList.add(map);
            }
        } catch (JSONException ex) {
        }
        return rtnList;
    }

    @Override
    public void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }
}
