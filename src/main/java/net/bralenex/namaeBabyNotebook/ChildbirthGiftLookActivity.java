/*
 * Shows one childbirth-gift record fetched from the server and lets the user edit or delete it.
 * The caller passes a list index as the "position" extra. Each onResume shows a spinner and starts
 * a thread: run() calls doGet, then signals handler, which parses the JSON array on the UI thread,
 * takes the entry at that index into giftMap and fills the views. giftMap is the state both
 * buttons share: edit forwards it to the edit screen, and delete posts its id from an AsyncTask,
 * then closes the screen once the user acknowledges success. A banner ad is rebuilt in onCreate
 * and follows the pause, resume and destroy callbacks.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.StatusLine;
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

import jp.sharakova.android.urlimageview.UrlImageView;

import org.json.JSONArray;
import org.json.JSONException;

public class ChildbirthGiftLookActivity extends TemplateActivity implements Runnable {

    private AdView adView;

    /**
     * Replaced by the parsed list on each fetch whose reply is non-empty and not "fail"; if
     * parsing fails it becomes null.
     */
    List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
    /**
     * Written by the worker thread in run() and read on the UI thread in handler; null when doGet
     * failed.
     */
    String responseText;
    /**
     * Index into the server's list, not a record id; it is only used if the fetched list is longer
     * than it.
     */
    int position;
    HashMap resultMap;
    /**
     * Keeps its previous value when a fetch fails, and is null until the first successful one;
     * edit and delete both read it.
     */
    HashMap<String, String> giftMap;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.child_birth_gift_look);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // getInt returns 0 when the key is absent, so a missing extra shows the first record.
        position = bundle.getInt("position");

        Button editButton = (Button) findViewById(R.id.editButton);
        editButton.setOnClickListener(editListener);
        Button deleteButton = (Button) findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(deleteListener);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The layout's AdView is kept only as a placeholder: its parent is remembered so a new
        // AdView, with unit id and size set in code, can take its place.
        ViewGroup parent = (ViewGroup) adView.getParent();
        parent.removeView(adView);
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        // addView without an index appends the new banner as the parent's last child.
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

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();

        // A new dialog is made on each resume because the data is fetched again every time the
        // screen comes back.
        progressDialog = new ProgressDialog(ChildbirthGiftLookActivity.this);
        progressDialog.setTitle("通信中");
        progressDialog.setMessage("データ取得中・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // The network call cannot run on the UI thread, so it goes to a plain thread that runs
        // run() below.
        Thread thread = new Thread(this);
        thread.start();
    }

    public void run() {

        // 通信が行われるような非同期処理を記述
        responseText = doGet();
        // The Handler was created on the UI thread with the activity, so handleMessage runs there
        // and may touch views; the message code 0 carries no meaning.
        handler.sendEmptyMessage(0);
    }

    // 非同期処理が終わったときの処理
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Once the activity is going away, no views are updated.
            if (isFinishing() || isDestroyed()) return;

            // A reply that does not parse, or no longer holds this position, is a failed fetch.
            if (responseText != null && responseText.length() != 0 && !responseText.equals("fail")
                    && (result = parseJSON(responseText)) != null && position < result.size()) {
                // Worked case: with position 2 and a reply of three gifts, result.size() is 3, so
                // the third gift is shown; with a reply of two, nothing is filled and only the
                // spinner closes.
                giftMap = result.get(position);
                TextView nameTextView = (TextView) findViewById(R.id.name);
                nameTextView.setText(giftMap.get("NAME").toString());

                TextView dayMessage = (TextView) findViewById(R.id.tvDayMessage);
                // An empty date, which parseJSON produces for a JSON null, leaves the layout's
                // default text in place.
                if (giftMap.get("GIFTDATE").toString().length() != 0) {
                    dayMessage.setText(giftMap.get("GIFTDATE").toString());
                }

                TextView item = (TextView) findViewById(R.id.giftName);
                item.setText(giftMap.get("ITEM").toString());
                // Only "0" and "1" change the label; any other flag leaves the layout text as it
                // is.
                if (giftMap.get("RETURNFLG").equals("0")) {
                    TextView returnGift = (TextView) findViewById(R.id.returnGift);
                    returnGift.setText("未");
                } else if (giftMap.get("RETURNFLG").equals("1")) {
                    TextView returnGift = (TextView) findViewById(R.id.returnGift);
                    returnGift.setText("済");
                }

                UrlImageView imageView = (UrlImageView) findViewById(R.id.imageView);
                // No file name means no image, so the view is hidden rather than left blank.
                if (giftMap.get("GIFTIMAGE").toString().equals("")) {
                    imageView.setVisibility(ImageView.GONE);
                } else {
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    // Dividing by 120000 ms changes the query value only every two minutes: 300000
                    // ms and 359999 ms both give 2, and 360000 ms gives 3. Within one window the
                    // URL stays the same and a cached image can be reused; after that a new copy
                    // is requested.
                    long cacheBuster = currentTime / (2 * 60 * 1000);
                    imageView.setImageUrl(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/babyNotebook/uploadImages/" + giftMap.get("GIFTIMAGE").toString()
                            + "?" + cacheBuster);
                    imageView.setVisibility(ImageView.VISIBLE);
                }
            }

            progressDialog.dismiss();
        }
    };


    /**
     * Turns the reply into one string map per array element, in server order; returns null when
     * the text is not a JSON array or any element lacks one of the six keys, since get throws
     * JSONException for a missing key.
     */
    public List<HashMap<String, String>> parseJSON(String responseText) {

        List<HashMap<String, String>> jsonList = new ArrayList<HashMap<String, String>>();

        try {
            JSONArray jsonArray = new JSONArray(responseText);


            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> jsonMap = new HashMap<String, String>();
                jsonMap.put("NAME", jsonArray.getJSONObject(i).get("NAME").toString());
                // A JSON null prints as "null", so it is stored as an empty date; a literal "null"
                // string gives the same result. Other fields keep the text "null" as is.
                if (jsonArray.getJSONObject(i).get("GIFTDATE").toString().equals("null")) {
                    jsonMap.put("GIFTDATE", "");
                } else {
                    jsonMap.put("GIFTDATE", jsonArray.getJSONObject(i).get("GIFTDATE").toString());
                }
                jsonMap.put("ITEM", jsonArray.getJSONObject(i).get("ITEM").toString());
                jsonMap.put("RETURNFLG", jsonArray.getJSONObject(i).get("RETURNFLG").toString());
                jsonMap.put("GIFTIMAGE", jsonArray.getJSONObject(i).get("GIFTIMAGE").toString());
                jsonMap.put("CHILDBIRTHGIFTID", jsonArray.getJSONObject(i).get("CHILDBIRTHGIFTID").toString());
                jsonList.add(jsonMap);
            }
        } catch (JSONException e) {
            return null;
        }

        return jsonList;
    }


    /**
     * Sends a POST, not a GET, with the stored email and hashed password, which default to empty
     * strings if never saved. Returns the body only for status 200; any other status, network or
     * encoding error becomes null.
     */
    public String doGet() {

        try {
            ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();

            // SharedPreferenceから読み込み
            SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            postParams.add(new BasicNameValuePair("email", sharedPreferences.getString(getText(R.string.email).toString(), "")));
            postParams.add(new BasicNameValuePair("hashedPassword", sharedPreferences.getString(getText(R.string.hashedPassword).toString(), "")));

            // リクエスト作成
            HttpPost httpPost = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/childbirthGiftJSON.htm");
            httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
            httpPost.setHeader("ClientName", "myojiAndroid");

            // リクエスト送信
            HttpClient httpClient = HttpClients.createDefault();
            HttpResponse response = httpClient.execute(httpPost);

            // レスポンス解析
            StatusLine status = response.getStatusLine();
            int STATUS_CODE_OK = 200;
            if (!(STATUS_CODE_OK == status.getStatusCode())) {
                throw new Exception("");
            }
            HttpEntity responseEntity = response.getEntity();
            return EntityUtils.toString(responseEntity, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }


    View.OnClickListener editListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), ChildbirthGiftEditActivity.class);
            // HashMap is Serializable, so the whole record travels as a single extra; if no fetch
            // has succeeded, it is null.
            intent.putExtra("resultMap", giftMap);
            startActivity(intent);
        }
    };


    View.OnClickListener deleteListener = new View.OnClickListener() {
        public void onClick(View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(ChildbirthGiftLookActivity.this);
            alert.setTitle("確認");
            alert.setMessage("削除しますか？");
            // The negative button has no listener, so "いいえ" only closes the dialog.
            alert.setPositiveButton("はい",  new CheckDialogOKClickListener());
            alert.setNegativeButton("いいえ", null).show();
        }

        // Runs the delete off the UI thread and reports the outcome in a second dialog.
        class CheckDialogOKClickListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int which) {
                // THREAD_POOL_EXECUTOR lets this task run in parallel instead of waiting behind
                // other AsyncTasks on the default serial executor.
                new AsyncTask<Void, Void, Void>() {
                    String result = "";
                    protected void onPreExecute() {
                        // This replaces the shared progressDialog field, so the fetch dialog
                        // reference from onResume is lost if it is still open.
                        progressDialog = new ProgressDialog(ChildbirthGiftLookActivity.this);
                        progressDialog.setTitle("通信中");
                        progressDialog.setMessage("保存中・・・");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                    }

                    protected Void doInBackground(Void... unused) {
                        try {
                            // doDelete already returns null on failure, so result is either the
                            // server body or null here; "" stays only if the call itself throws.
                            result = doDelete();
                        } catch (Exception exception) {
                        }

                        return null;
                    }

                    protected void onPostExecute(Void unused) {
                        if (isFinishing() || isDestroyed()) return;
                        progressDialog.dismiss();
                        Log.v("result", String.valueOf(result));
                        // Success is any non-empty body other than the exact failure object
                        // {"result":"fail"}; for example {"result":"fail"} with a space added
                        // would still count as success.
                        if (result != null && result.length() != 0 && !result.equals("{\"result\":\"fail\"}")) {
                            new AlertDialog.Builder(ChildbirthGiftLookActivity.this)
                                    .setMessage("完了しました。")
                                    .setPositiveButton("OK", new DeletedListener())
                                    .show();
                        } else {
                            new AlertDialog.Builder(ChildbirthGiftLookActivity.this)
                                    .setMessage("完了できませんでした。")
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };


    /**
     * Same request as doGet, sent to the delete endpoint with the record id added. If giftMap is
     * null, reading the id throws inside the try, so the method returns null and the failure
     * dialog appears.
     */
    public String doDelete() {

        try {
            ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();

            // SharedPreferenceから読み込み
            SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            postParams.add(new BasicNameValuePair("email", sharedPreferences.getString(getText(R.string.email).toString(), "")));
            postParams.add(new BasicNameValuePair("hashedPassword", sharedPreferences.getString(getText(R.string.hashedPassword).toString(), "")));
            postParams.add(new BasicNameValuePair("childbirthGiftId", giftMap.get("CHILDBIRTHGIFTID").toString()));

            // リクエスト作成
            HttpPost httpPost = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/deleteChildbirthGift.htm");
            httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
            httpPost.setHeader("ClientName", "myojiAndroid");

            // リクエスト送信
            HttpClient httpClient = HttpClients.createDefault();
            HttpResponse response = httpClient.execute(httpPost);

            // レスポンス解析
            StatusLine status = response.getStatusLine();
            int STATUS_CODE_OK = 200;
            if (!(STATUS_CODE_OK == status.getStatusCode())) {
                throw new Exception("");
            }
            HttpEntity responseEntity = response.getEntity();
            return EntityUtils.toString(responseEntity, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }


    @Override
    public void onPause() {
        // Pausing the ad first, then calling super, mirrors onResume, which resumes it after
        // super.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    /**
     * Closes the screen only after the user acknowledges a successful delete, returning to the
     * previous screen.
     */
    public class DeletedListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    }

}
