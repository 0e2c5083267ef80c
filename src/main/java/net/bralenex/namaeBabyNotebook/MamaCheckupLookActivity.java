/*
 * Shows one saved checkup record handed over through the launching Intent, and lets the user open
 * it for editing or delete it on the server. onCreate reads "page" and the serialized "resultMap",
 * then fills each view from upper-case map keys. Zero values are shown as blanks, and the codes 0,
 * 1 and 2 are shown as "-", "+" and "++". Deleting goes from the button to a confirmation dialog,
 * then to the Post task, which calls doDelete off the UI thread and shows a result dialog whose OK
 * closes the screen. The adView field is set up in onCreate and then used by onPause, onResume and
 * onDestroy.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import jp.sharakova.android.urlimageview.UrlImageView;

public class MamaCheckupLookActivity extends TemplateActivity {

    /**
     * Record index taken from the Intent; it stays 0 when none is given, and it is sent both to
     * the server and to the edit screen.
     */
    int page;
    /**
     * Raw map of field values keyed by column-style names such as "WEEK" or "ECHOIMAGE"; it stays
     * null when the Intent carries no usable page, and then the whole view-filling block is
     * skipped.
     */
    HashMap resultMap;

    private AdView adView;
    /**
     * Shared by Post.onPreExecute, which creates and shows it, and Post.onPostExecute, which
     * dismisses it.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ソフトウェアキーボードを常に非表示にする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // view
        setContentView(R.layout.mama_checkup_look);

        // getInt returns 0 for a missing key, so a page of 0 counts as "no data", and resultMap is
        // then not read even if the Intent carries one.
        if(getIntent().getExtras() != null && getIntent().getExtras().getInt("page") != 0) {
            page = getIntent().getExtras().getInt("page");
            if(getIntent().getSerializableExtra("resultMap") != null) {
                resultMap = (HashMap) getIntent().getSerializableExtra("resultMap");
            }
        }

        Button editButton = (Button) findViewById(R.id.editButton);
        editButton.setOnClickListener(mamaCheckupLookEditListener);

        TextView title = (TextView) findViewById(R.id.title);
        // Appends the index to the title text from the layout; for example, page 2 gives
        // "<title>（2人目）".
        title.setText(title.getText()+"（"+page+"人目）");

        Button deleteButton = (Button) findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(deleteListener);

        // An empty map is handled like a null one, which leaves every view showing its layout
        // default.
        if(resultMap != null && resultMap.size() != 0){

            if(resultMap.get("CHECKUPDATE") != null &&
                    resultMap.get("CHECKUPDATE").toString().length() != 0) {
                TextView consultationDay = (TextView) findViewById(R.id.consultationDay);
                consultationDay.setText(resultMap.get("CHECKUPDATE").toString());
            }

            // The value is compared as text, so only an exact "0" is blanked; this covers an
            // Integer 0, whose toString is "0".
            if(resultMap.get("WEEK") != null &&
                    resultMap.get("WEEK").toString().length() != 0) {
                if(resultMap.get("WEEK").toString().equals("0")) {
                    TextView weeks = (TextView) findViewById(R.id.weeks);
                    weeks.setText("");
                } else {
                    TextView weeks = (TextView) findViewById(R.id.weeks);
                    weeks.setText(resultMap.get("WEEK").toString());
                }
            }

            if(resultMap.get("WOMBLENGTH") != null &&
                    resultMap.get("WOMBLENGTH").toString().length() != 0) {
                // Decimal fields compare against "0.0", so a stored Double 0.0 is blanked, but a
                // plain "0" would still be shown as "0".
                if(resultMap.get("WOMBLENGTH").toString().equals("0.0")) {
                    TextView length = (TextView) findViewById(R.id.length);
                    length.setText("");
                } else {
                    TextView length = (TextView) findViewById(R.id.length);
                    length.setText(resultMap.get("WOMBLENGTH").toString());
                }
            }

            if(resultMap.get("ABDOMINALGIRTH") != null &&
                    resultMap.get("ABDOMINALGIRTH").toString().length() != 0) {
                if(resultMap.get("ABDOMINALGIRTH").toString().equals("0.0")) {
                    TextView abdomenLength = (TextView) findViewById(R.id.abdomenLength);
                    abdomenLength.setText("");
                } else {
                    TextView abdomenLength = (TextView) findViewById(R.id.abdomenLength);
                    abdomenLength.setText(resultMap.get("ABDOMINALGIRTH").toString());
                }
            }

            if(resultMap.get("BLOODPRESSUREHIGH") != null &&
                    resultMap.get("BLOODPRESSUREHIGH").toString().length() != 0) {
                if(resultMap.get("BLOODPRESSUREHIGH").toString().equals("0")) {
                    TextView bloodHighPressure = (TextView) findViewById(R.id.bloodHighPressure);
                    bloodHighPressure.setText("");
                } else {
                    TextView bloodHighPressure = (TextView) findViewById(R.id.bloodHighPressure);
                    bloodHighPressure.setText(resultMap.get("BLOODPRESSUREHIGH").toString());
                }
            }

            if(resultMap.get("BLOODPRESSURELOW") != null &&
                    resultMap.get("BLOODPRESSURELOW").toString().length() != 0) {
                if(resultMap.get("BLOODPRESSURELOW").toString().equals("0")) {
                    TextView bloodLowPressure = (TextView) findViewById(R.id.bloodLowPressure);
                    bloodLowPressure.setText("");
                } else {
                    TextView bloodLowPressure = (TextView) findViewById(R.id.bloodLowPressure);
                    bloodLowPressure.setText(resultMap.get("BLOODPRESSURELOW").toString());
                }
            }

            // The graded fields map codes to symbols: 0 to "-", 1 to "+", 2 to "++"; any other
            // code leaves the view's layout text unchanged.
            if(resultMap.get("EDEMA") != null &&
            resultMap.get("EDEMA").toString().length() != 0){
                if(resultMap.get("EDEMA").toString().equals("0")) {
                    TextView swelling = (TextView) findViewById(R.id.swelling);
                    swelling.setText("-");
                } else if(resultMap.get("EDEMA").toString().equals("1")) {
                    TextView swelling = (TextView) findViewById(R.id.swelling);
                    swelling.setText("+");
                } else if(resultMap.get("EDEMA").toString().equals("2")) {
                    TextView swelling = (TextView) findViewById(R.id.swelling);
                    swelling.setText("++");
                }
            }

            if(resultMap.get("ALBUMIN") != null &&
                    resultMap.get("ALBUMIN").toString().length() != 0){
                if(resultMap.get("ALBUMIN").toString().equals("0")) {
                    TextView proteinuriaType = (TextView) findViewById(R.id.proteinuriaType);
                    proteinuriaType.setText("-");
                } else if(resultMap.get("ALBUMIN").toString().equals("1")) {
                    TextView proteinuriaType = (TextView) findViewById(R.id.proteinuriaType);
                    proteinuriaType.setText("+");
                } else if(resultMap.get("ALBUMIN").toString().equals("2")) {
                    TextView proteinuriaType = (TextView) findViewById(R.id.proteinuriaType);
                    proteinuriaType.setText("++");
                }
            }

            if(resultMap.get("URINE") != null &&
                    resultMap.get("URINE").toString().length() != 0){
                if(resultMap.get("URINE").toString().equals("0")) {
                    TextView urinarySugar = (TextView) findViewById(R.id.urinarySugar);
                    urinarySugar.setText("-");
                } else if(resultMap.get("URINE").toString().equals("1")) {
                    TextView urinarySugar = (TextView) findViewById(R.id.urinarySugar);
                    urinarySugar.setText("+");
                } else if(resultMap.get("URINE").toString().equals("2")) {
                    TextView urinarySugar = (TextView) findViewById(R.id.urinarySugar);
                    urinarySugar.setText("++");
                }
            }

            if(resultMap.get("WEIGHT") != null &&
                    resultMap.get("WEIGHT").toString().length() != 0) {
                if(resultMap.get("WEIGHT").toString().equals("0.0")) {
                    TextView weight = (TextView) findViewById(R.id.weight);
                    weight.setText("");
                } else {
                    TextView weight = (TextView) findViewById(R.id.weight);
                    weight.setText(resultMap.get("WEIGHT").toString());
                }
            }

            UrlImageView imageView = (UrlImageView) findViewById(R.id.imageView);

            // Without an image id the view is hidden with GONE, so it takes up no space in the
            // layout.
            if(resultMap.get("ECHOIMAGE") != null &&
                    resultMap.get("ECHOIMAGE").toString().length() != 0) {
                // 画像が何かあれば（idが空じゃなければ）
                // idからURLを生成してimageにセット
                long time =  Calendar.getInstance().getTimeInMillis();

                // The query part is the current time divided by 120000 ms, so the URL stays the
                // same for two-minute windows; for example, 240000 and 359999 both give "?2",
                // while 360000 gives "?3". Within a window a cached image can be reused, and a new
                // window forces a fresh request.
                imageView.setImageUrl(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/babyNotebook/uploadImages/"+resultMap.get("ECHOIMAGE")+"?"+(time/120000));
                imageView.setVisibility(View.VISIBLE);

            } else {
                imageView.setVisibility(View.GONE);
            }

            // An empty or missing memo falls back to a "nothing entered" message in the smaller
            // system text style.
            if(resultMap.get("OTHER") != null &&
                    resultMap.get("OTHER").toString().length() != 0) {
                TextView checkupMemo = (TextView) findViewById(R.id.checkupMemo);
                checkupMemo.setText(resultMap.get("OTHER").toString());
            } else {
                TextView checkupMemo = (TextView) findViewById(R.id.checkupMemo);
                checkupMemo.setText("入力がありません");

                // 文字の大きさを変えなければならない…
                checkupMemo.setTextAppearance(this, android.R.style.TextAppearance_Small);
            }
        }

        // Admob
        adView = (AdView)findViewById(R.id.adView);
        // 広告リクエストを作成
        AdRequest adRequest = new AdRequest.Builder().build();

        // Swaps the layout's AdView for one built in code, in the same container, so that the unit
        // id and size can be set before loadAd; the size comes from getAdSize().
        ViewGroup adContainer = (ViewGroup)adView.getParent();
        adContainer.removeView(adView);
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdSize adSize = getAdSize();
        // Set the adSize (AdSize) on the AdView.
        adView.setAdSize(adSize);

        adContainer.addView(adView);

        // 広告の読み込みを実行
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

    /**
     * Sends a blocking form POST and returns the response body on HTTP 200, or null on any
     * failure. Android forbids network calls on the main thread, so this runs from
     * Post.doInBackground. A missing MAMACHECKUPID or a null resultMap throws inside the try and
     * also ends as null.
     */
    public String doDelete(){
        try{

            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

            // Credentials come from private preferences, and an empty string is sent for any key
            // that is absent.
            SharedPreferences prefs = this.getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

            params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));

            params.add(new BasicNameValuePair("page", Integer.toString(page)));
            params.add(new BasicNameValuePair("mamaCheckupId", resultMap.get("MAMACHECKUPID").toString()));

            // Post
            String urlString = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/deleteMamaCheckup.htm";

            // The parameters are URL-encoded as UTF-8 form fields.
            HttpPost httpPost = new HttpPost(urlString);
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            httpPost.setHeader("ClientName", "myojiAndroid");

            // A fresh default client is created on every call.
            CloseableHttpClient httpClient = HttpClients.createDefault();
            HttpResponse response = httpClient.execute(httpPost);

            //成功したか否かを判断
            int status = response.getStatusLine().getStatusCode();
            // Any status other than 200 throws an empty Exception, so that it reaches the same
            // catch and null return as network errors.
            if(status==HttpStatus.SC_OK) {
                // 成功
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            }else{
                // 失敗
                throw new Exception("");
            }
        }catch(Exception ex){
            return null;
        }

    }

    /**
     * Calls finish() before starting the editor, so pressing Back from the editor does not come
     * back to this stale view. The same page and map are passed on, so the editor starts from the
     * shown values.
     */
    View.OnClickListener mamaCheckupLookEditListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), MamaCheckupEditActivity.class);
            intent.putExtra("page", page);
            intent.putExtra("resultMap", resultMap);
            finish();
            startActivity(intent);
        }
    };

    /**
     * The first tap only asks for confirmation; "いいえ" has no listener and just closes the dialog.
     */
    View.OnClickListener deleteListener = new View.OnClickListener() {
        public void onClick(View v) {
            new AlertDialog.Builder(MamaCheckupLookActivity.this)
                    .setTitle("確認")
                    .setMessage("削除しますか？")
                    .setPositiveButton("はい", new CheckDialogOKClickListener())
                    .setNegativeButton("いいえ", null)
                    .show();
        }
        // OKボタンクリックの処理
        class CheckDialogOKClickListener implements DialogInterface.OnClickListener {
            /**
             * Each confirmation builds and starts a new Post, because an AsyncTask instance can be
             * executed only once.
             */
            public void onClick(DialogInterface dialog, int which) {

                class Post extends AsyncTask<Void, Void, Void>{
                    /**
                     * Starts as "" but is overwritten by doDelete, which returns null on failure;
                     * both values count as failure in onPostExecute.
                     */
                    String result = "";

                    @Override
                    protected void onPreExecute(){
                        // Shown before the request starts; the indeterminate spinner blocks the
                        // screen until onPostExecute dismisses it.
                        progressDialog = new ProgressDialog(MamaCheckupLookActivity.this);
                        progressDialog.setTitle("通信中");
                        progressDialog.setMessage("保存中・・・");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {

                        try{
                            // doDelete already catches its own exceptions, so this catch only
                            // guards against anything thrown outside it.
                            result = doDelete();
                        }catch(Exception ex){
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // If the activity is closing, no dialog can be attached to its window, so
                        // the result is dropped and the progress dialog is left as is.
                        if(isFinishing() || isDestroyed()){
                            return;
                        }
                        progressDialog.dismiss();
                        // Failure is an empty or null body, or a body exactly equal to the text
                        // {"result":"fail"}; this is a plain string match, not JSON parsing, so
                        // any other body is treated as success.
                        if(result == null || result.length() == 0 || result.equals("{\"result\":\"fail\"}")) {
                            new AlertDialog.Builder(MamaCheckupLookActivity.this)
                                    .setMessage("完了できませんでした。")
                                    .setPositiveButton("OK", null)
                                    .show();
                        } else {
                            new AlertDialog.Builder(MamaCheckupLookActivity.this)
                                    .setMessage("完了しました。")
                                    .setPositiveButton("OK", new DeletedListener())
                                    .show();
                        }
                    }
                }
                Post post = new Post();
                // Runs on the shared thread pool rather than the default serial executor, so the
                // request does not wait behind other queued AsyncTasks.
                post.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }

    };

    // 「OK」ボタン押下のリスナ=============================================================================

    public class DeletedListener implements DialogInterface.OnClickListener {
        /**
         * Closes the screen after a confirmed delete, since the shown record no longer exists on
         * the server.
         */
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    }

    @Override
    public void onPause () {
        // Pauses the ad before the activity pauses; this relies on onCreate having created adView.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume () {
        super.onResume();
        // Resumes the ad only after the activity has resumed, the reverse of the order used in
        // onPause.
        adView.resume();
    }

    @Override
    public void onDestroy () {
        // Releases the ad view before the activity is torn down.
        adView.destroy();
        super.onDestroy();
    }
}
