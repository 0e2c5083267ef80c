/*
 * Lets the user create or edit one illness record: start date, recovery date, symptom and
 * medicine. onCreate fills the form from a row passed as resultMap, if any, and seeds two date
 * pickers from its dates or from today. Saving asks for confirmation, copies the button labels and
 * text fields into the str fields, then an AsyncTask posts to the update endpoint when resultMap
 * holds a row and to the insert endpoint otherwise, and reports the outcome in a dialog whose OK
 * closes the screen on success. The delete listener follows the same confirm, post and report
 * path, sending the row's SICKID.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.protocol.HTTP;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/*
 * 「医療管理　病気記録」ページ用Activity
 */
public class BabySickEditActivity extends TemplateActivity{

    /**
     * strYear, strMonth and strDay are scratch values shared by both pickers; strInputDate and
     * strRecoveryDate are set by the pickers but overwritten from the button labels when saving,
     * and those label values are what is sent.
     */
    private String  strYear, strMonth, strDay, strInputDate, strRecoveryDate, strSick, strMedicine;
    private DatePickerDialog dpdDateInput;
    private DatePickerDialog dpdRecoveryDate;
    private ProgressDialog pd;

    //保持している子供の順番
    int _Page;

    /**
     * Raw map of the row passed in; whether it holds entries decides update versus insert, and it
     * supplies SICKID for update and delete.
     */
    HashMap resultMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //SoftInputを無効にする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.baby_sick_edit);

        //DatePickerDialogの初期化
        Calendar calendarInput = Calendar.getInstance();
        Calendar calendarRecovery = Calendar.getInstance();

        //保持している子供の順番を取得
        //画面再表示（回転など）の場合も、起動時のインテントから取得する
        // A stored record is read only together with a non-zero page. With no page, resultMap
        // stays null and saving inserts a new record.
        if(null != getIntent().getExtras() && getIntent().getExtras().getInt("page") != 0) {
            _Page = getIntent().getExtras().getInt("page");

            //すでに登録されている値を取得
            if(getIntent().getSerializableExtra("resultMap") != null){
                // The list screen sends a HashMap<String,String>; it is read back as a raw
                // HashMap, so every value is turned into text with toString.
                resultMap   = (HashMap)getIntent().getSerializableExtra("resultMap");

                //値がある時は初期表示を書き換え
                if(resultMap != null && resultMap.size() != 0){
                    //療養開始日
                    if(resultMap.get("DATEFROM").toString().length() == 0 || resultMap.get("DATEFROM").toString().equals("null")) {
                        ((Button)findViewById(R.id.btnDate)).setText("日付を入力");
                    } else {
                        ((Button)findViewById(R.id.btnDate)).setText(resultMap.get("DATEFROM").toString());

                        // The pattern matches the picker's label format, with no leading zeros. A
                        // label that fails to parse is only logged, and the picker then opens on
                        // today while the button keeps the stored text.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
                        try{
                            //日付をカレンダーにセット
                            calendarInput.setTime(sdf.parse(resultMap.get("DATEFROM").toString()));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    //治った日
                    if(resultMap.get("DATETO").toString().length() == 0 || resultMap.get("DATETO").toString().equals("null")) {
                        ((Button)findViewById(R.id.btnRecoveryDate)).setText("治った日を入力");
                    } else {
                        ((Button)findViewById(R.id.btnRecoveryDate)).setText(resultMap.get("DATETO").toString());

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
                        try{
                            //日付をカレンダーにセット
                            calendarRecovery.setTime(sdf.parse(resultMap.get("DATETO").toString()));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    //症状
                    ((EditText)findViewById(R.id.etSick)).setText(resultMap.get("SICK").toString());

                    //薬
                    ((EditText) findViewById(R.id.etMedicine)).setText(resultMap.get("DRUG").toString());
                }
            }
        }

        //日付入力ボタン設定
        ((Button) findViewById(R.id.btnDate)).setOnClickListener(new SetDate());

        //日付入力ボタン設定
        ((Button) findViewById(R.id.btnRecoveryDate)).setOnClickListener(new SetRecoveryDate());

        //仮に現在日時を入れておき、登録済みの日付があればそれを使う
        int mYearInput = calendarInput.get(Calendar.YEAR);
        int mMonthOfYearInput = calendarInput.get(Calendar.MONTH);
        int mDayOfMonthInput = calendarInput.get(Calendar.DAY_OF_MONTH);

        int mYearRecovery = calendarRecovery.get(Calendar.YEAR);
        int mMonthOfYearRecovery = calendarRecovery.get(Calendar.MONTH);
        int mDayOfMonthRecovery = calendarRecovery.get(Calendar.DAY_OF_MONTH);

        //DatePickerダイアログ(日付入力用) の生成
        dpdDateInput = new DatePickerDialog(
                this,
                new DatePickerDialog.OnDateSetListener() {
                    //ダイアログ上で日付が選択されたときの動作
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        strYear = String.valueOf(year);
                        // DatePicker months count from zero, hence the +1; e.g. month 0 and day 5
                        // give strMonth "1" and strDay "5", so the label ends in "/1/5".
                        strMonth = String.valueOf(month+1);
                        strDay = String.valueOf(day);
                        strInputDate = strYear + "/" + strMonth + "/" + strDay;

                        //ボタンに入力値を設定
                        ((Button) findViewById(R.id.btnDate)).setText(strInputDate);
                    }
                },

                //表示時のカレンダー表示
                mYearInput,
                mMonthOfYearInput,
                mDayOfMonthInput
        );

        //DatePickerダイアログ (治った日用)の生成
        dpdRecoveryDate = new DatePickerDialog(
                this,
                new DatePickerDialog.OnDateSetListener() {
                    //ダイアログ上で日付が選択されたときの動作
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        strYear = String.valueOf(year);
                        strMonth = String.valueOf(month+1);
                        strDay = String.valueOf(day);
                        strRecoveryDate = strYear + "/" + strMonth + "/" + strDay;

                        //ボタンに入力値を設定
                        ((Button) findViewById(R.id.btnRecoveryDate)).setText(strRecoveryDate);
                    }
                },

                //表示時のカレンダー表示
                mYearRecovery,
                mMonthOfYearRecovery,
                mDayOfMonthRecovery
        );

        //保存ボタン設定
        Button _SaveButton = (Button)findViewById(R.id.saveButton);
        // Saving goes through DataSave, which confirms first; nothing is sent until the user
        // agrees.
        _SaveButton.setOnClickListener(new DataSave());
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    //登録する
    public String doInsert(){
        // Used when no stored record was passed in. Unchosen dates are sent as "", and all values
        // travel in the body of a form POST.
        String serverURL    = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/insertBabySick.htm";

        try {
            //送信パラメータを作成
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Credentials come from the app's private preferences, and a missing entry is sent as
            // "".
            SharedPreferences iPrefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            params.add(new BasicNameValuePair("email", iPrefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", iPrefs.getString(getText(R.string.hashedPassword).toString(), "")));
            params.add(new BasicNameValuePair("page", Integer.toString(_Page)));
            params.add(new BasicNameValuePair("dateFrom", strInputDate));
            params.add(new BasicNameValuePair("dateTo", strRecoveryDate));
            params.add(new BasicNameValuePair("sick", strSick));
            params.add(new BasicNameValuePair("drug", strMedicine));

            //POSTで通信する
            HttpPost httpPost = new HttpPost(serverURL);
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            httpPost.setHeader("ClientName", "myojiAndroid");
            CloseableHttpClient httpclient = HttpClients.createDefault();

            HttpResponse response = httpclient.execute(httpPost);
            int    stCode       = response.getStatusLine().getStatusCode();

            // Any status other than 200 is turned into an exception so the single catch returns
            // null, which the save task reports as not completed.
            if (stCode != 200) {
                throw new Exception("");
            }

            return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

        } catch (Exception e) {
            return null;
        }
    }

    //更新する
    public String doUpdate(){
        // Sends the same fields as doInsert plus sickId. It is only called when resultMap holds
        // entries; if the row has no SICKID the toString call throws, and the catch returns null.
        String serverURL    = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/updateBabySick.htm";

        try {
            //送信パラメータを作成
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            SharedPreferences iPrefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            params.add(new BasicNameValuePair("email", iPrefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", iPrefs.getString(getText(R.string.hashedPassword).toString(), "")));
            params.add(new BasicNameValuePair("page", Integer.toString(_Page)));
            params.add(new BasicNameValuePair("dateFrom", strInputDate));
            params.add(new BasicNameValuePair("dateTo", strRecoveryDate));
            params.add(new BasicNameValuePair("sick", strSick));
            params.add(new BasicNameValuePair("drug", strMedicine));
            // SICKID identifies which stored record is replaced; without it only page and
            // credentials would identify the row.
            params.add(new BasicNameValuePair("sickId", resultMap.get("SICKID").toString()));

            //POSTで通信する
            HttpPost httpPost = new HttpPost(serverURL);
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            httpPost.setHeader("ClientName", "myojiAndroid");
            CloseableHttpClient httpclient = HttpClients.createDefault();

            HttpResponse response = httpclient.execute(httpPost);
            int    stCode       = response.getStatusLine().getStatusCode();

            if (stCode != 200) {
                throw new Exception("");
            }

            return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

        } catch (Exception e) {
            return null;
        }
    }

    //削除する
    public String doDelete(){
        // Sends only the credentials, the page and sickId. If resultMap is null, the
        // NullPointerException is caught and null is returned, so the delete is reported as not
        // completed.
        String serverURL    = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/deleteBabySick.htm";

        try {
            //送信パラメータを作成
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            SharedPreferences iPrefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            params.add(new BasicNameValuePair("email", iPrefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", iPrefs.getString(getText(R.string.hashedPassword).toString(), "")));
            params.add(new BasicNameValuePair("page", Integer.toString(_Page)));
            params.add(new BasicNameValuePair("sickId", resultMap.get("SICKID").toString()));

            //POSTで通信する
            HttpPost httpPost = new HttpPost(serverURL);
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            httpPost.setHeader("ClientName", "myojiAndroid");
            CloseableHttpClient httpclient = HttpClients.createDefault();

            HttpResponse response = httpclient.execute(httpPost);
            int    stCode       = response.getStatusLine().getStatusCode();

            if (stCode != 200) {
                throw new Exception("");
            }

            return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

        } catch (Exception e) {
            return null;
        }
    }

    //日付設定
    class SetDate implements View.OnClickListener {
        public void onClick(View v) {
            //日付入力
            dpdDateInput.show();
        }
    }

    //日付設定
    class SetRecoveryDate implements View.OnClickListener {
        public void onClick(View v) {
            //日付入力
            dpdRecoveryDate.show();
        }
    }

    //記事登録
    class DataSave implements View.OnClickListener {
        /**
         * Only asks for confirmation; the form is read and sent from the yes button's listener.
         */
        public void onClick(View v) {

            AlertDialog.Builder ad = new AlertDialog.Builder(BabySickEditActivity.this);
            ad.setTitle("確認");
            ad.setMessage("保存しますか？");
            ad.setPositiveButton("はい",new CheckDialogOKClickListener());
            ad.setNegativeButton("いいえ", null);
            ad.show();
        }

        class CheckDialogOKClickListener implements DialogInterface.OnClickListener{
            public void onClick(DialogInterface dialog, int whichButton){
                //療養開始日を取得
                if(((Button) findViewById(R.id.btnDate)).getText().equals("日付を入力")) {
                    strInputDate = "";
                } else {
                    //入力値を保存
                    strInputDate = ((Button) findViewById(R.id.btnDate)).getText().toString();
                }

                //治った日を取得
                if(((Button) findViewById(R.id.btnRecoveryDate)).getText().equals("治った日を入力")) {
                    strRecoveryDate = "";
                } else {
                    //入力値を保存
                    strRecoveryDate = ((Button) findViewById(R.id.btnRecoveryDate)).getText().toString();
                }

                //症状を取得
                EditText etSick = (EditText)findViewById(R.id.etSick);
                // Fields are read here on the UI thread before the task starts, so the background
                // request sees values that are already set.
                strSick = etSick.getText().toString();

                //薬を取得
                EditText etMedicine = (EditText)findViewById(R.id.etMedicine);
                strMedicine = etMedicine.getText().toString();

                //データ登録処理
                new AsyncTask<Void, Void, Void>() {
                    //クラス変数
                    String _Tx = "";

                    // 事前処理
                    @Override
                    protected void onPreExecute() {
                        //通信中ダイアログ
                        pd = new ProgressDialog(BabySickEditActivity.this);
                        pd.setTitle("通信中");
                        pd.setMessage("保存中・・・");
                        pd.setIndeterminate(false);
                        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pd.show();
                    }

                    // バックグランド処理
                    @Override
                    protected Void doInBackground(Void... params) {
                        //登録/更新
                        try{
                            // Update when a non-empty row was passed in, otherwise insert; both
                            // use the str fields filled above.
                            if(resultMap != null && resultMap.size() != 0) {
                                _Tx = doUpdate();
                            } else {
                                _Tx = doInsert();
                            }
                        }catch(Exception o){
                        }
                        return null;
                    }

                    // 事後処理
                    @Override
                    protected void onPostExecute(Void result){
                        // If the activity is finishing or destroyed, nothing is shown and pd is
                        // not dismissed.
                        if(isFinishing() || isDestroyed()) {
                            return;
                        }
                        //通信中ダイアログ削除
                        pd.dismiss();

                        // Success needs a non-empty body that is not exactly the JSON fail object;
                        // null from a non-200 reply, "" or {"result":"fail"} all show the failure
                        // dialog and keep the form open for another try.
                        if(_Tx != null && _Tx.length() != 0 && !_Tx.equals("{\"result\":\"fail\"}")){
                            new AlertDialog.Builder(BabySickEditActivity.this)
                                    .setMessage("完了しました。")
                                    .setPositiveButton("OK", new CheckDialogFinishClickListener())
                                    .show();
                        } else {
                            new AlertDialog.Builder(BabySickEditActivity.this)
                                    .setMessage("完了できませんでした。")
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * ダイヤログボタンリスナ.
     * OK時に使う.
     *
     * finishだけする
     */
    class CheckDialogFinishClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Closes the edit screen only after the user acknowledges a successful save.
            finish();
        }
    }

    // 削除完了時のボタンリスナ
    public class DeletedListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Closes the screen after a confirmed delete, since the record it showed is gone.
            finish();
        }
    }

    //削除
    View.OnClickListener deleteListener = new View.OnClickListener() {
        // Asks for confirmation before deleting; the request is sent only from the yes button's
        // listener.
        public void onClick(View v) {
            AlertDialog.Builder ad = new AlertDialog.Builder(BabySickEditActivity.this);
            ad.setTitle("確認");
            ad.setMessage("削除しますか？");
            ad.setPositiveButton("はい",new CheckDialogOKClickListener());
            ad.setNegativeButton("いいえ", null);
            ad.show();
        }

        class CheckDialogOKClickListener implements DialogInterface.OnClickListener{
            public void onClick(DialogInterface dialog, int whichButton){
                //データ削除処理
                new AsyncTask<Void, Void, Void>() {
                    //クラス変数
                    String _Tx = "";

                    // 事前処理
                    @Override
                    protected void onPreExecute() {
                        //通信中ダイアログ
                        pd = new ProgressDialog(BabySickEditActivity.this);
                        // Same spinner setup as saving, including the message text, stored in the
                        // shared pd field.
                        pd.setTitle("通信中");
                        pd.setMessage("保存中・・・");
                        pd.setIndeterminate(false);
                        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pd.show();
                    }

                    // バックグランド処理
                    @Override
                    protected Void doInBackground(Void... params) {
                        //削除
                        try{
                            // doDelete returns null on any failure, and _Tx keeps that null, which
                            // leads to the failure dialog.
                            _Tx = doDelete();
                        }catch(Exception o){
                        }
                        return null;
                    }

                    // 事後処理
                    @Override
                    protected void onPostExecute(Void result){
                        //通信中ダイアログ削除
                        pd.dismiss();

                        // Uses the same success rule as saving; on success, OK goes to
                        // DeletedListener and the screen closes, while on failure it stays open.
                        if(_Tx != null && _Tx.length() != 0 && !_Tx.equals("{\"result\":\"fail\"}")){
                            new AlertDialog.Builder(BabySickEditActivity.this)
                                    .setMessage("完了しました。")
                                    .setPositiveButton("OK", new DeletedListener())
                                    .show();
                        } else {
                            new AlertDialog.Builder(BabySickEditActivity.this)
                                    .setMessage("完了できませんでした。")
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };
}
