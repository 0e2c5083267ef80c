/*
 * Lets the user create or edit one dated comment record and send it to the server. onCreate reads
 * the optional "page" and "resultMap" extras. When a map is passed, it fills the date button and
 * the comment field, and it starts the date picker on the stored date; otherwise the picker starts
 * on today. Save asks for confirmation, copies the screen values into strComment and strDate, and
 * runs an AsyncTask. That task calls doUpdate when resultMap is non-empty and doInsert otherwise,
 * off the main thread. The response text then picks a failure or success dialog, and OK on success
 * closes the activity.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

//病院
public class BabyHospitalizedEditActivity extends TemplateActivity {

    /**
     * Set only in the confirm listener, just before the background task starts. doInsert and
     * doUpdate read them from these fields, so the request carries what the screen showed when the
     * user confirmed.
     */
    private String strComment;
    private String strDate;

    /**
     * Written only by the picker callback, which joins them into strDate and the button text.
     */
    private String strYear;
    private String strMonth;
    private String strDay;

    /**
     * Stays 0 when no page extra is given, and is sent as the "page" form parameter.
     */
    int page;
    /**
     * The record passed in by the caller, or null for a new one; a non-empty map makes Save update
     * instead of insert.
     */
    HashMap resultMap;
    private ProgressDialog progressDialog;
    private DatePickerDialog dpdDate;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.baby_hospitalized_edit);

        Calendar calendar = Calendar.getInstance();

        // getInt returns 0 for a missing key, so a missing page and page 0 are handled alike:
        // nothing is filled in, resultMap stays null, and Save inserts.
        if(getIntent().getExtras() == null || getIntent().getExtras().getInt("page") == 0){
            //ページ指定がない場合
        }else{
            page = getIntent().getExtras().getInt("page");
            if(getIntent().getSerializableExtra("resultMap") != null) {
                resultMap = (HashMap)getIntent().getSerializableExtra("resultMap");
                // Skips both a missing key and a value whose text is "null", so the button keeps
                // its layout text in either case.
                if (resultMap.get("RECORDDATE") != null && !resultMap.get("RECORDDATE").toString().equals("null")) {
                    ((Button) findViewById(R.id.btnDateInput)).setText(resultMap.get("RECORDDATE").toString());
                    // Uses the same unpadded year/month/day pattern that onDateSet writes, so a
                    // date saved from this screen parses back when the record is edited.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
                    Date date = null;
                    // On a parse failure the trace is printed and calendar keeps the current time,
                    // so the picker opens on today while the button still shows the stored text.
                    try {
                        date = sdf.parse(resultMap.get("RECORDDATE").toString());
                        calendar.setTime(date);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ((EditText) findViewById(R.id.comment)).setText(resultMap.get("COMMENT").toString());
            }
        }

        ((Button) findViewById(R.id.btnDateInput)).setOnClickListener(new SetDate());

        // Read after the optional prefill, so the picker's first selection is the stored date when
        // it parsed. Calendar.MONTH is zero-based, which is what DatePickerDialog expects.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        dpdDate = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                strYear = String.valueOf(year);
                // The picker's month is zero-based, so 1 is added; month index 0 with day 7 gives
                // "1" and "7", with no zero padding.
                strMonth = String.valueOf(month+1);
                strDay = String.valueOf(dayOfMonth);

                // Builds year/month/day with "/" separators, the same shape the prefill parser
                // accepts.
                strDate = strYear+"/"+strMonth+"/"+strDay;
                ((Button) findViewById(R.id.btnDateInput)).setText(strDate);
            }
        }, year, month, day);

        ((Button) findViewById(R.id.saveButton)).setOnClickListener(new SaveData());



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
     * Blocking network call, run only from doInBackground. It posts the stored credentials, page,
     * date and comment as a UTF-8 form to the insert path, and returns the body on HTTP 200. For
     * any other status or exception it returns null.
     */
    public String doInsert() {

        String strRet = null;
        try {
            // リクエストパラメータの設定
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // Missing preference keys fall back to empty strings, so the request is still sent.
            SharedPreferences sPref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            String strEmail = sPref.getString(getText(R.string.email).toString(), "");
            String hashedPassword = sPref.getString(getText(R.string.hashedPassword).toString(), "");
            params.add(new BasicNameValuePair("email", strEmail));
            params.add(new BasicNameValuePair("hashedPassword", hashedPassword));
            params.add(new BasicNameValuePair("page", Integer.toString(page)));
            params.add(new BasicNameValuePair("recordDate", strDate));
            params.add(new BasicNameValuePair("comment", strComment));
            HttpPost httpPost = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/insertBabyHospitalized.htm");
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            httpPost.setHeader("ClientName", "myojiAndroid");


            // Client生成
            HttpClient httpClient = HttpClients.createDefault();

            // リクエスト送信
            HttpResponse response = httpClient.execute(httpPost);


            //レスポンスの確認
            int status = response.getStatusLine().getStatusCode();
            // Throwing here lands in the empty catch below, so a non-200 reply returns null, which
            // the caller shows as failure.
            if (status != HttpStatus.SC_OK) {
                //エラーの場合
                throw new Exception("");
            }else {
                //正常の場合
                strRet = EntityUtils.toString(response.getEntity(), "UTF-8");
            }

            return strRet;
        } catch (Exception e) {
        }


        return null;
    }

    /**
     * Same request as doInsert plus the record id from resultMap, sent to the update path. If
     * resultMap or its BABYHOSPITALIZEDID entry is absent, toString throws inside the try and null
     * is returned.
     */
    public String doUpdate() {

        String strRet = null;
        try {
            // リクエストパラメータの設定
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            SharedPreferences sPref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            String strEmail = sPref.getString(getText(R.string.email).toString(), "");
            String hashedPassword = sPref.getString(getText(R.string.hashedPassword).toString(), "");
            params.add(new BasicNameValuePair("email", strEmail));
            params.add(new BasicNameValuePair("hashedPassword", hashedPassword));
            params.add(new BasicNameValuePair("page", Integer.toString(page)));
            params.add(new BasicNameValuePair("recordDate", strDate));
            params.add(new BasicNameValuePair("comment", strComment));
            params.add(new BasicNameValuePair("babyHospitalizedId", resultMap.get("BABYHOSPITALIZEDID").toString()));
            HttpPost httpPost = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/updateBabyHospitalized.htm");
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            httpPost.setHeader("ClientName", "myojiAndroid");


            // Client生成
            HttpClient httpClient = HttpClients.createDefault();

            // リクエスト送信

            HttpResponse response = httpClient.execute(httpPost);


            //レスポンスの確認
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                //エラーの場合
                throw new Exception("");
            }else {
                //正常の場合
                strRet = EntityUtils.toString(response.getEntity(), "UTF-8");
            }

            return strRet;
        } catch (Exception e) {
        }


        return null;
    }

    /**
     * Opens the single picker built in onCreate; dpdDate is assigned there before the screen can
     * take input.
     */
    class SetDate implements View.OnClickListener{

        @Override
        public void onClick(View v){
            dpdDate.show();
        }
    }

    /**
     * Shows a yes/no dialog; only "はい" goes on to save, and "いいえ" just closes the dialog.
     */
    class SaveData implements View.OnClickListener{

        @Override
        public void onClick(View v){

            //AlertDialog.Builderクラスを使ってアラートダイアログを作成
            AlertDialog.Builder ad = new AlertDialog.Builder(BabyHospitalizedEditActivity.this);

            //ダイアログの設定
            ad.setTitle("確認");   //タイトル
            ad.setMessage("保存しますか？");   //内容
            ad.setPositiveButton("はい", new CheckDialogOKClickListener()); //OK(肯定的な)ボタンとリスナ登録
            ad.setNegativeButton("いいえ", null); //キャンセルボタン
            ad.show();  //表示
        }

        class CheckDialogOKClickListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int which) {

                // Screen values are read here on the main thread, because the background methods
                // use only the fields.
                strComment = ((EditText) findViewById(R.id.comment)).getText().toString();

                TextView tvDate = (TextView) findViewById(R.id.btnDateInput);
                // When the button text equals this literal, an empty recordDate is sent instead of
                // the label.
                if(tvDate.getText().equals("日付を入力"))strDate="";
                else strDate = tvDate.getText().toString();

                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    // Starts empty, and a failed request sets it to null; onPostExecute treats
                    // both as failure.
                    String result = "";

                    @Override
                    protected void onPreExecute() {
                        progressDialog = new ProgressDialog(BabyHospitalizedEditActivity.this);

                        // ProgressDialog の設定
                        progressDialog.setTitle("通信中");
                        progressDialog.setMessage("保存中・・・");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                        progressDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // Chooses update for a non-empty record passed in by the caller, and
                            // insert in every other case.
                            if(resultMap != null && resultMap.size() != 0){
                                result = doUpdate();
                            }else{
                                result = doInsert();
                            }

                        }catch(Exception e){

                        }

                        return null;

                    }

                    @Override
                    protected void onPostExecute(Void param) {
                        // Returns early when the activity is closing, so no dialog is shown on a
                        // window that is going away.
                        if(isFinishing() || isDestroyed()) return;
                        progressDialog.dismiss();

                        //エラーの場合「{"result":"fail"}」が返ってくる。
                        if(result == null || result.length() == 0 || result.equals("{\"result\":\"fail\"}")){
                            new AlertDialog.Builder(BabyHospitalizedEditActivity.this)
                                    .setMessage("完了できませんでした。")
                                    .setPositiveButton("OK", null)
                                    .show();

                        }else{
                            new AlertDialog.Builder(BabyHospitalizedEditActivity.this)
                                    .setMessage("完了しました。")
                                    .setPositiveButton("OK", new CheckDialogFinishClickListener())
                                    .show();
                        }

                    }
                };
                // Runs on the shared thread pool instead of the default serial executor, so other
                // queued AsyncTasks do not hold it back.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    /**
     * Closes the editor once the user acknowledges a successful save.
     */
    class CheckDialogFinishClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {

            BabyHospitalizedEditActivity.this.finish();



        }
    }
}
