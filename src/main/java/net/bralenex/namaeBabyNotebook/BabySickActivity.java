/*
 * Shows one child's list of illness records, fetched from the server each time the screen resumes.
 * onResume shows a spinner and starts a thread that runs run(), which posts a form through doGet
 * and stores the raw reply in _JsonText. run then sends an empty message so mHandler, created on
 * the main thread, parses the reply with parseJSON into _Result and rebuilds the list as one
 * button per record. Each record button opens the detail screen with its row map, the register
 * button opens the edit screen, and both pass _Page along.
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
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.protocol.HTTP;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * 「医療管理　病気記録」ページ用Activity
 */
public class BabySickActivity extends TemplateActivity implements Runnable{
    /**
     * Replaced in onCreate by a view built in code; pause, resume and destroy below act on that
     * replacement, not the one from the layout.
     */
    private AdView mAdView;
    /**
     * Container that receives the record buttons; the handler clears the same layout through a
     * fresh lookup of its id, then adds to this reference.
     */
    LinearLayout _Ll;
    /**
     * Written by the worker thread in run and read by mHandler only after the message arrives;
     * null means the request failed.
     */
    String _JsonText;
    List<HashMap<String, String>> _Result;
    /**
     * A new dialog is created on every resume, so the handler dismisses the one from the latest
     * resume.
     */
    private ProgressDialog pd;

    //保持している子供の順番
    int _Page;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.baby_sick);

        //保持している子供の順番を取得
        //画面再表示（回転など）の場合も、起動時のインテントから取得する
        // "page" is read from the intent on every create. A missing or 0 extra leaves _Page at 0,
        // and that 0 is still sent to the server and passed to the next screens.
        if(null != getIntent().getExtras() && getIntent().getExtras().getInt("page") != 0) {
            _Page = getIntent().getExtras().getInt("page");
        }

        //レイアウト
        _Ll = (LinearLayout)findViewById(R.id.linearLayoutBabySick);

        //登録ボタンの設定
        Button sickRegistButton = (Button)findViewById(R.id.sickRegistButton);
        sickRegistButton.setOnClickListener(_SickRegistListener);

        //広告ビュー作成
        mAdView = (AdView)findViewById(R.id.adView);
        // The layout's ad view is removed and a new one is added to the same parent, because the
        // unit id and the size from getAdSize are set in code before the first load.
        AdRequest adRequest = new AdRequest.Builder().build();
        ViewGroup parent = (ViewGroup)mAdView.getParent();
        parent.removeView(mAdView);
        mAdView = new AdView(this);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);
        parent.addView(mAdView);
        mAdView.loadAd(adRequest);
    }

    public void onStart(){
        super.onStart();
    }

    public void onStop(){
        super.onStop();
    }

    @Override
    public void onResume(){
        super.onResume();

        //広告を再開する
        mAdView.resume();

        //通信中ダイアログ
        pd = new ProgressDialog(this);
        pd.setTitle("通信中");
        pd.setMessage("データ取得中・・・");
        pd.setIndeterminate(false);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.show();

        //データをサーバから取得
        new Thread(this).start();
    }

    /**
     * Runs on the worker thread so the network call stays off the UI thread; the UI work is handed
     * to mHandler, which ignores the message value 0.
     */
    public void run() {
        //サーバからデータ取得
        _JsonText = doGet();
        mHandler.sendEmptyMessage(0);
    }

    //UIスレッド用ハンドラ
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg){
            // If the activity is going away, no views are touched and pd is left showing.
            if(isFinishing() || isDestroyed()){
                return;
            }
            // A null, empty or "fail" reply skips the rebuild entirely, leaving earlier buttons
            // and message state as they were, but pd is still dismissed below.
            if(_JsonText != null && _JsonText.length() != 0 && !_JsonText.equals("fail")){
                //Json解析
                _Result = parseJSON(_JsonText);

                //登録なしメッセージを非表示にする
                TextView _TvMes = (TextView)findViewById(R.id.NoResistTextView);
                _TvMes.setVisibility(View.GONE);

                LinearLayout lLayout = (LinearLayout)findViewById(R.id.linearLayoutBabySick);
                // Clears buttons from an earlier resume so records are not listed twice.
                lLayout.removeAllViews();

                //リザルト画面表示
                if(_Result != null && _Result.size() != 0){
                    for(final HashMap<String, String> row : _Result) {
                        Button b = new Button(BabySickActivity.this);
                        // DATEFROM is "" whenever the server sent null; if SICK is also empty a
                        // placeholder label is used, otherwise the two are joined by a space, e.g.
                        // DATEFROM "" and SICK "fever" gives " fever".
                        if(row.get("DATEFROM").equals("") && row.get("SICK").equals("")){
                            b.setText("日付未入力");
                        } else {
                            b.setText(row.get("DATEFROM") + " " + row.get("SICK"));
                        }
                        b.setBackgroundResource(R.drawable.button_normal_list_pink);
                        b.setTextAppearance(BabySickActivity.this, android.R.style.TextAppearance_Small);
                        b.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(getApplication(), BabySickLookActivity.class);
                                intent.putExtra("page", _Page);
                                // HashMap is Serializable, so the whole row travels as a
                                // serializable extra under "resultMap".
                                intent.putExtra("resultMap", row);
                                startActivity(intent);
                            }
                        });
                        _Ll.addView(b);
                    }
                } else {
                    //表示がない場合のメッセージ表示
                    TextView _TvMessage = (TextView)findViewById(R.id.NoResistTextView);
                    _TvMessage.setVisibility(View.VISIBLE);
                }
            }

            //通信中ダイアログ削除
            pd.dismiss();
        }
    };

    //登録ボタン押下
    View.OnClickListener _SickRegistListener = new View.OnClickListener(){
        public void onClick(View v) {
            // No resultMap is passed, so the edit screen opens empty and saves by insert.
            Intent intent = new Intent(getApplication(), BabySickEditActivity.class);
            intent.putExtra("page", _Page);
            startActivity(intent);
        }
    };

    /* JSON解析メソッド */
    public List<HashMap<String,String>> parseJSON(String TxJSON){
        // Builds one map per array element with keys DATEFROM, DATETO, SICK, DRUG and SICKID, each
        // value taken with toString. Only DATEFROM turns a JSON null into ""; the others keep the
        // text "null". A JSONException, such as a missing key, returns the rows parsed before it.
        List<HashMap<String,String>> result  = new ArrayList<HashMap<String,String>>();
        JSONArray jsonArray;

        try{
            jsonArray = new JSONArray(TxJSON);

            for(int i=0; i<jsonArray.length(); i++){
                HashMap<String, String> temp = new HashMap<String, String>();
                if(jsonArray.getJSONObject(i).get("DATEFROM").toString().equals("null")){
                    temp.put("DATEFROM", "");
                }else{
                    temp.put("DATEFROM", jsonArray.getJSONObject(i).get("DATEFROM").toString());
                }
                temp.put("DATETO"   , jsonArray.getJSONObject(i).get("DATETO").toString());
                temp.put("SICK"     , jsonArray.getJSONObject(i).get("SICK").toString());
                temp.put("DRUG"     , jsonArray.getJSONObject(i).get("DRUG").toString());
                temp.put("SICKID"   , jsonArray.getJSONObject(i).get("SICKID").toString());
                result.add(temp);
            }
        } catch(JSONException e){
            return result;
        }

        return result;
    }

    /* POST通信メソッド */
    public String doGet(){
        // Posts the stored email, hashed password and _Page as a form and returns the body only on
        // HTTP 200; any other status or any exception yields null.
        String serverURL    = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/babySickJSON.htm";
        String sickJSONText = null;

        try {
            //送信パラメータを作成
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            SharedPreferences iPrefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            params.add(new BasicNameValuePair("email", iPrefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", iPrefs.getString(getText(R.string.hashedPassword).toString(), "")));
            // Sent as decimal text, so a screen opened without a page extra asks for page 0.
            params.add(new BasicNameValuePair("page", Integer.toString(_Page)));

            HttpPost httpPost = new HttpPost(serverURL);
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            httpPost.setHeader("ClientName", "myojiAndroid");
            CloseableHttpClient httpClient = HttpClients.createDefault();

            HttpResponse response = httpClient.execute(httpPost);
            int    stCode       = response.getStatusLine().getStatusCode();

            //正常に取得できた場合
            if(stCode == HttpStatus.SC_OK){
                sickJSONText = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            }else{
                throw new Exception("");
            }
        }catch (Exception e){
            return null;
        }
        return sickJSONText;
    }


    /** Called when leaving the activity */
    @Override
    public void onPause() {
        mAdView.pause();
        super.onPause();
    }

    /** Called before the activity is destroyed */
    @Override
    public void onDestroy() {
        // Destroying the ad view before the activity releases the view created in onCreate.
        mAdView.destroy();
        super.onDestroy();
    }
}
