/*
 * Fetches the baby records for the stored email and hashed password and shows them as numbered
 * slots that open each baby's screen, a last row that opens the store page, a local HTML page in a
 * WebView, and a banner ad. onResume shows a progress dialog and starts a thread on run(), which
 * calls doGet and posts message 0 to handler. On the UI thread handler parses the body with
 * parseJSON into result, rebuilds the adapter through listChenge and closes the dialog. The
 * responseText field is written on the fetch thread and read on the UI thread only after that
 * message. onCreate also keeps a time in shared preferences to request the in-app review flow
 * again only after fourteen days.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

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

import jp.sharakova.android.urlimageview.UrlImageView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Top screen with five baby slots and one review row. It reloads from the server on every resume
 * (unless the previous load is still running), and run() is the fetch thread's body.
 */
public class BabyTopActivity extends TemplateActivity implements Runnable {

    LayoutInflater layoutInflater; // layoutInflaterを呼び出すための変数
    ListView listView;

    /**
     * Y of the last ACTION_DOWN on the WebView; later move, up and cancel events are moved back to
     * this Y so only horizontal movement reaches the WebView.
     */
    float m_downY;

    private ProgressDialog progressDialog;

    /**
     * Written by doGet and run on the fetch thread, then read by handler after the message
     * arrives.
     */
    String responseText;

    /**
     * One map per baby with string values keyed PAGE, BABYNAME, BABYIMAGE, SEX, HEIGHT, WEIGHT,
     * CHEST, HEAD and BABYBIRTHIMAGE; stays null until the first successful load.
     */
    List<HashMap<String, String>> result;

    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.baby_top);

        WebView webView = findViewById(R.id.appsWebView);
        webView.loadUrl("file:///android_asset/apps.html");

        // WebViewで指定されたUrlがクリックされた後にURLへ遷移する処理
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is handed to an external viewer with ACTION_VIEW, and true is
                // returned so the WebView itself does not navigate; a null URL is consumed without
                // action.
                if (url == null) return true;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK together with MULTIPLE_TASK opens the viewer in its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
                return true;
            }
        });

        webView.setVerticalScrollBarEnabled(false);

        /*** 縦方向の移動を無効にする ***/
        webView.setOnTouchListener(new View.OnTouchListener(){

            public boolean onTouch(View view,android.view.MotionEvent event){

                // Returning false below lets the WebView still handle each event after its Y is
                // rewritten, so taps and horizontal scrolls keep working.
                switch(event.getAction()){

                    // 画面から指を離した場合
                    case android.view.MotionEvent.ACTION_UP:
                    case android.view.MotionEvent.ACTION_MOVE:
                    case android.view.MotionEvent.ACTION_CANCEL:
                        // Only Y is reset; X keeps the finger's real position.
                        event.setLocation(event.getX(),m_downY);
                        break;

                    // 画面を指で押した場合
                    case android.view.MotionEvent.ACTION_DOWN:
                        m_downY = event.getY();

                        break;
                }
                return false;
            }
        });

        SharedPreferences prefs = this.getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms, which is below the int limit of
        // 2,147,483,647, so the int product does not overflow before it is widened to long.
        long fixedTime = 14 * 24 * 60 * 60 * 1000;      // n日間のミリ秒表示
        long nowTime = System.currentTimeMillis();      // 現在時刻のミリ秒表示

        // 初回表示のダイアログのみ時間を登録する
        if (prefs.getLong("evalDialogTime", 0) == 0) {
            // 今現在の時刻を nowTime に代入して登録
            editor.putLong("evalDialogTime", nowTime);
            // commit() writes the first-seen time synchronously, so the next create finds it and
            // starts the 14-day count from here.
            editor.commit();
        } else if ((prefs.getLong("evalDialogTime", 0) + fixedTime) < nowTime) {
            // アプリ内レビューのダイアログを表示
            ReviewManager manager = ReviewManagerFactory.create(this);
            // The review request is asynchronous; the flow is launched only if the request
            // succeeds, and the flow's own outcome is not examined.
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                    flow.addOnCompleteListener(task2 -> {
                        // 結果に関わらず処理を続ける
                    });
                }
            });

            // The time is reset whether or not the review flow appears, so attempts are at least
            // 14 days apart; e.g. a time saved on day 0 allows a request on the first create after
            // day 14, and the next only after day 28.
            editor.putLong("evalDialogTime", nowTime);
            editor.commit();
        }

        /***  広告部分の処理  ***/
        adView = (AdView) findViewById(R.id.adView);

        // 広告リクエストを作成
        AdRequest adRequest = new AdRequest.Builder().build();
        // As on the record screen, the layout's AdView only supplies the parent; a new AdView with
        // its unit id and getAdSize() is appended there.
        ViewGroup viewGroup = (ViewGroup) adView.getParent();
        viewGroup.removeView(adView);
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        viewGroup.addView(adView);

        // 広告の読み込み
        adView.loadAd(adRequest);
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    public void onStop(){
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
        // Every resume builds a new dialog and starts a new fetch thread, so the list is fresh
        // after returning from a baby's screens; while an earlier fetch still shows its dialog,
        // that fetch is left to finish and close it.
        if (progressDialog != null && progressDialog.isShowing()) return;
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("通信中");
        progressDialog.setMessage("データ取得中・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        // The dialog shown above stays open until handler dismisses it after run() finishes.
        new Thread(this).start();
    }

    /**
     * Message 0 is posted even when doGet returns null, so handler closes the dialog after a
     * failed load too.
     */
    public void run(){
        responseText = doGet();
        handler.sendEmptyMessage(0);
    }

    /**
     * Built during construction on the UI thread, so it is tied to the main looper and
     * handleMessage runs there, where views may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            if (isFinishing() || isDestroyed()) return;
            // Nothing is done once the screen is gone. Otherwise the list is rebuilt only for a
            // non-empty response other than "fail", and the dialog is closed in every case.
            if(responseText != null && responseText.length() != 0 && !responseText.equals("fail")) {
                // parseJSON returns an empty list for malformed JSON, and then every slot keeps
                // its numbered label.
                result = parseJSON(responseText);
                listChenge();
            }
            progressDialog.dismiss();
        }
    };

    public void listChenge(){
        listView = (ListView)findViewById(R.id.babyListView);
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // The adapter reads the result field each time a row is drawn, so result is assigned
        // before listChenge is called.
        BaseAdapter adapter = new BaseAdapter(){

            @Override
            public int getCount() {
                // Positions 0 to 4 are baby slots and position 5 is the review row.
                return 6;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                if(position < 5){
                    // A fresh row is inflated on every call and convertView is never reused, so
                    // one slot's name or image cannot carry over into another.
                    convertView = layoutInflater.inflate(R.layout.baby_top_list, null);

                    TextView textView = convertView.findViewById(R.id.nameTextView);
                    UrlImageView urlImageView = convertView.findViewById(R.id.babyImageView);

                    int thisPage = 1;
                    // Slot numbers start at 1: position 0 becomes page 1 with the label "1人目".
                    thisPage += position;
                    textView.setText(thisPage +  "人目");

                    //resultはHashMapのListなので、 "for"拡張ループ文を使う
                    if(result != null && result.size() != 0) {
                        for (HashMap<String, String> item : result) {
                            // Every record whose PAGE string equals the slot number is applied,
                            // e.g. PAGE "3" fills position 2; if two records share a page, the
                            // later one wins.
                            if (item.get("PAGE").equals(Integer.toString(thisPage))) {

                                // An empty name keeps the numbered label; SEX "0" adds " くん" and
                                // any other value adds " ちゃん".
                                if (item.get("BABYNAME").toString().equals("")) {
                                    textView.setText(thisPage + "人目");
                                } else if (item.get("SEX").toString().equals("0")) {
                                    textView.setText(item.get("BABYNAME").toString() + " くん");
                                } else {
                                    textView.setText(item.get("BABYNAME").toString() + " ちゃん");
                                }

                                try {
                                    // An empty BABYIMAGE shows the bundled placeholder instead of
                                    // loading from the server.
                                    if (item.get("BABYIMAGE").equals("")){
                                        Matrix matrix = new Matrix();
                                        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.noimage_camera);

                                        int imShowWidth = 240;

                                        // Scales to 240 px wide and keeps the aspect ratio with
                                        // integer math; e.g. a 480×360 bitmap becomes 240×180.
                                        bmp = Bitmap.createScaledBitmap(bmp, imShowWidth, bmp.getHeight()*imShowWidth/bmp.getWidth(), false);
                                        // With an identity matrix the pixels are left unchanged.
                                        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),matrix, true);

                                        urlImageView.setImageBitmap(bmp);

                                    } else {
                                        Calendar now = Calendar.getInstance();
                                        long myTime = now.getTimeInMillis();

                                        // The current time in whole seconds is appended as a query
                                        // string, so loads made in different seconds use different
                                        // URLs for the same file name.
                                        urlImageView.setImageUrl(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/babyNotebook/uploadImages/" + item.get("BABYIMAGE") + "?" + myTime/1000);
                                    }
                                }catch(Exception e){}
                            }
                        }
                    }
                } else {
                    // The review row has a fixed layout and no data.
                    convertView = layoutInflater.inflate(R.layout.review_list, null);
                }

                return convertView;
            }//getView

        };

        listView.setAdapter(adapter);

        // アイテムクリックの処理
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.v("baby top position", Integer.toString(position));

                // Slots open BabyInfoActivity with page = position + 1 and the raw position; the
                // review row opens this app's store page through the market URI.
                if(position < 5) {
                    Intent intent = new Intent(getApplication(), BabyInfoActivity.class);

                    intent.putExtra("page", position + 1);
                    intent.putExtra("position", position);

                    startActivity(intent);

                }else{
                    Uri uri = Uri.parse("market://details?id=net.bralenex.namaeBabyNotebook");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Opens the store page only for the positive button; any other button does nothing.
     */
    public class EvalListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
                //評価ダイアログのOKボタンが押さえつれたときの処理
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent;
                    Uri uri = Uri.parse("market://details?id=net.bralenex.namaeBabyNotebook");
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Expects a JSON array of objects that each carry all nine keys, and turns each value into
     * text, so a JSON null becomes "null". A JSONException, including a missing key in a later
     * element, stops the loop and returns the records parsed so far.
     */
    public List<HashMap<String, String>> parseJSON(String json){

        List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        // json よりparseメソッドでJSONオブジェクトを生成
        try {
            JSONArray jArray = new JSONArray(json);

            /* JSONArrayを回しつつ、JSONObjectからvalueを取り出す。
               1つでもレコードがないとkeyに上手くアクセスできない。
             */
            for(int i=0; i < jArray.length(); i++){
                HashMap<String,String> map = new HashMap<String,String>();

                /***** PAGE *****/
                map.put("PAGE", jArray.getJSONObject(i).get("PAGE").toString());

                /***** BABYNAME *****/
                map.put("BABYNAME", jArray.getJSONObject(i).get("BABYNAME").toString());

                /***** BABYIMAGE *****/
                map.put("BABYIMAGE", jArray.getJSONObject(i).get("BABYIMAGE").toString());

                /***** HEIGHT *****/
                map.put("HEIGHT", jArray.getJSONObject(i).get("HEIGHT").toString());

                /***** WEIGHT *****/
                map.put("WEIGHT", jArray.getJSONObject(i).get("WEIGHT").toString());

                /***** CHEST *****/
                map.put("CHEST", jArray.getJSONObject(i).get("CHEST").toString());

                /***** HEAD *****/
                map.put("HEAD", jArray.getJSONObject(i).get("HEAD").toString());

                /***** SEX *****/
                map.put("SEX", jArray.getJSONObject(i).get("SEX").toString());

                /***** BABYBIRTHIMAGE *****/
                map.put("BABYBIRTHIMAGE", jArray.getJSONObject(i).get("BABYBIRTHIMAGE").toString());

                // A map is added only after all nine keys were read, so no half-filled record
                // reaches the list.
                result.add(map);
            }
        } catch(JSONException e) { } // json が "" の時には例外エラーが発生する

        return result;
    }

    /**
     * Posts the stored email and hashed password as form fields and returns the body on status
     * 200, or null on any other status or exception; on success it also writes the responseText
     * field itself.
     */
    public String doGet(){
        try{
            String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/babyTopJSON.htm";
            List<NameValuePair> param = new ArrayList<NameValuePair>();

            SharedPreferences prefs = this.getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

            param.add(new BasicNameValuePair("email",
                    prefs.getString(getText(R.string.email).toString(), "")
            ));
            param.add(new BasicNameValuePair("hashedPassword",
                    prefs.getString(getText(R.string.hashedPassword).toString(), "")
            ));


            HttpPost method = new HttpPost(url);
            method.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
            method.setHeader("ClientName", "myojiAndroid");
            HttpClient httpClient = HttpClients.createDefault();

            HttpResponse response = httpClient.execute(method);
            int status = response.getStatusLine().getStatusCode();


            if(status == HttpStatus.SC_OK){
                responseText = EntityUtils.toString(response.getEntity(), "UTF-8");

            } else {
                // Sends every non-200 status into the catch below, so it yields null just like a
                // network error.
                throw new Exception("");
            }
        }catch(Exception e){
            return null;
        }
        return responseText;
    }

    @Override
    public void onPause() {
        // The ad is paused before the activity pauses; onResume resumes it after the activity
        // resumes.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }


}
