/*
 * Lists the hospitalization records for the current page, fetched from the server, as one button
 * per record. Tapping a record opens a detail screen, and the register button opens an edit screen
 * for a new one. Each onResume shows a progress dialog and starts a thread that runs run(), which
 * calls doGet, stores the text in jsonText and then messages the handler. The handler, on the main
 * thread, parses jsonText with parseJSON, rebuilds the button list and dismisses the dialog.
 * Because the fetch repeats on every resume, the list refreshes when the user comes back from
 * another screen.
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
import android.widget.Button;
import android.widget.LinearLayout;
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

import org.json.JSONArray;
import org.json.JSONException;

public class BabyHospitalizedActivity extends TemplateActivity implements Runnable {

    /**
     * Page number from the launching intent, 0 if missing. It is sent with the request and passed
     * to both child screens.
     */
    int page;

    /**
     * Raw response written by the worker thread in run and read by the handler after the message
     * arrives. It is null when doGet fails.
     */
    String jsonText;

    /**
     * Records parsed from jsonText by the latest handler run.
     */
    List<HashMap<String, String>> result;

    private AdView adView;

    private ProgressDialog progressDialog;

    LinearLayout linearLayoutBabyHospitalized;

    /**
     * Created during field initialization, so it is bound to the looper of the thread that
     * constructs the activity, the main thread. That is why handleMessage can touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing() || isDestroyed()) {
                return;
            }

            // A null, empty or exactly fail response skips the list update and leaves the old
            // buttons and the no-records text as they were. The dialog is still dismissed below.
            if (jsonText != null && jsonText.length() != 0 && !jsonText.equals("fail")) {

                result = parseJSON(jsonText);

                TextView textView = (TextView) findViewById(R.id.NoResistTextView);
                textView.setVisibility(View.GONE);

                LinearLayout linearLayoutBabyHospitalized =
                        (LinearLayout) findViewById(R.id.linearLayoutBabyHospitalized);

                // Old buttons are cleared first because this runs after every resume; without the
                // clear, the list would grow duplicates.
                linearLayoutBabyHospitalized.removeAllViews();
                if (result != null && result.size() != 0) {

                    for (final HashMap<String, String> record : result) {
                        // インスタンス生成
                        Button btn = new Button(BabyHospitalizedActivity.this);
                        btn.setBackgroundResource(R.drawable.button_normal_list_pink);
                        btn.setTextAppearance(BabyHospitalizedActivity.this, android.R.style.TextAppearance_Small);
                        // parseJSON stores values with toString, so a JSON null date arrives as
                        // the text null. Both that and a missing key show the placeholder label.
                        if (record.get("RECORDDATE") == null
                                || record.get("RECORDDATE").toString().equals("null")) {
                            btn.setText("日付未入力");
                        } else {
                            btn.setText(record.get("RECORDDATE"));
                        }

                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getApplication(), BabyHospitalizedLookActivity.class);
                                intent.putExtra("page", page);
                                // The record map goes as a serializable extra, so the detail
                                // screen receives page and only this one record.
                                intent.putExtra("resultMap", record);
                                startActivity(intent);
                            }
                           });

                        linearLayoutBabyHospitalized.addView(btn);

                    }

                } else {
                    // A successful response that parses to no records shows the no-records text
                    // instead.
                    textView = (TextView) findViewById(R.id.NoResistTextView);
                    textView.setVisibility(View.VISIBLE);
                }

            }
            // Reached for every message except when the activity is finishing, so the dialog from
            // onResume is closed whether or not the data was usable.
            progressDialog.dismiss();
        }
    };

    View.OnClickListener hospitalizedRegistListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // BabyHospitalizedEditActivity に画面遷移
            Intent intent = new Intent(getApplication(), BabyHospitalizedEditActivity.class);
            intent.putExtra("page", page);
            startActivity(intent);

        }
    };

    /** アクティビティ初回起動 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.baby_hospitalized);

        // page is only overwritten by a non-zero extra.
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt("page") != 0) {
            page = getIntent().getExtras().getInt("page");
        }

        linearLayoutBabyHospitalized = (LinearLayout) findViewById(R.id.linearLayoutBabyHospitalized);

        Button hospitalizedRegistButton = (Button) findViewById(R.id.hospitalizedRegistButton);
        hospitalizedRegistButton.setOnClickListener(hospitalizedRegistListener);

        // ★★バナーADMOB
        adView = (AdView)findViewById(R.id.adView);
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // The layout's ad view is swapped for one built in code with the unit id and getAdSize(),
        // appended at the end of the same parent.
        ViewGroup parent = (ViewGroup) adView.getParent();
        parent.removeView(adView);
        adView = new AdView(this);
        // 上で振られた広告ユニットIDを入力します。
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        parent.addView(adView);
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

    // Activity復帰時
    @Override
    public void onResume() {
        super.onResume();

        adView.resume();

        // クラス生成
        progressDialog = new ProgressDialog(BabyHospitalizedActivity.this);
        progressDialog.setTitle("通信中");
        progressDialog.setMessage("データ取得中・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // The network call runs on a plain thread, with this activity as the Runnable.
        Thread thread = new Thread(this);
        thread.start();

    }

    @Override
    public void run() {
        // Runs on the worker thread. The result travels through the field, and the empty message
        // carries no data.
        this.jsonText = doGet();

        // メインスレッドを呼び出す
        handler.sendEmptyMessage(0);

    }

    /**
     * Turns a top-level JSON array of objects into maps holding RECORDDATE, COMMENT and
     * BABYHOSPITALIZEDID as strings. A JSONException, such as a non-array response or an object
     * lacking one of the three keys, stops the loop and returns the records read so far. Malformed
     * input therefore yields a shorter or empty list rather than an error.
     */
    public List<HashMap<String, String>> parseJSON(String jsonString) {
        JSONArray readJSON = null;
        List<HashMap<String, String>> lst;
        lst = new ArrayList<HashMap<String, String>>();
        try {
            readJSON = new JSONArray(jsonString);
            for (int i=0; i<readJSON.length(); i++) {
                HashMap<String, String> map1 = new HashMap<String, String>();
                map1.put("RECORDDATE", readJSON.getJSONObject(i).get("RECORDDATE").toString());
                map1.put("COMMENT", readJSON.getJSONObject(i).get("COMMENT").toString());
                map1.put("BABYHOSPITALIZEDID", readJSON.getJSONObject(i).get("BABYHOSPITALIZEDID").toString());
                lst.add(map1);
            }
        } catch(JSONException e) {
        }
        return lst;
    }

    /**
     * Fetches the record list for page as a UTF-8 form POST, using the stored login credentials
     * (empty strings if none are saved). Returns the body, or null for any exception or non-200
     * status. It is called from run on the worker thread.
     */
    public String doGet() {
        String result = null;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // パラメータをセットします。
            SharedPreferences prefs =
                    getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            params.add(new BasicNameValuePair("email",
                    prefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword",
                    prefs.getString(getText(R.string.hashedPassword).toString(), "")));
            params.add(new BasicNameValuePair("page",
                    Integer.toString(page)));

            // URLオブジェクトを作成します。
            // 前半はJSONへの絶対パス
            String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/babyHospitalizedJSON.htm";

            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            httpPost.setHeader("ClientName", "myojiAndroid");

            // Responseオブジェクトを実行します。
            HttpResponse response = HttpClients.createDefault().execute(httpPost);

            final int status = response.getStatusLine().getStatusCode();
            // A non-200 status is sent into the catch, so it becomes null.
            if (status != HttpStatus.SC_OK) {
                throw new Exception("");
            }

            // 実行結果でテキストを取得します。
            result = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            return null;
        }

        return result;

    }

    @Override
    public void onPause() {
        // The ad view is paused before super.onPause and destroyed before super.onDestroy,
        // matching the resume in onResume.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

}
