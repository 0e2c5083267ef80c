/*
 * Lets the user edit the leaving-hospital record for one page (date, weight and feeding type) and
 * send it to the server. onResume starts one background fetch through run and doGet. The handler
 * then fills the date button, weight field and radio group from parseJSON's map, builds the date
 * picker seeded with the fetched date or today, and closes the progress dialog. Saving goes
 * through a confirmation dialog whose OK handler copies the widgets into the string fields. An
 * AsyncTask then calls doRegist off the main thread, reports the outcome and finishes the screen
 * on success.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//　退院時の記録編集画面
public class BabyLeftHospitalEditActivity extends TemplateActivity implements Runnable{

    /**
     * Created only in handleMessage once the first fetch returns, and shown by SetDate; its
     * starting date is the fetched date when that parses, otherwise today.
     */
    private DatePickerDialog dpdDate;
    /**
     * Shared by the fetch and the save: onResume sets it once and the save's onPreExecute replaces
     * it, and its being non-null is what stops onResume from fetching again.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by the picker as year/month/day without zero padding, then overwritten at save time from
     * the button's text, which is the value doRegist sends.
     */
    private String strDateInput;// 入力した日付
    private String strYear;
    private String strMonth;
    private String strDay;
    /**
     * Weight text copied from etWeight on save and sent as typed, with no number check here.
     */
    private String strWeight;
    /**
     * Feeding code 0, 1 or 2 from the checked radio button; if none is checked it keeps its
     * earlier value, null before the first save.
     */
    private String strNourishmentType;

    /**
     * Record page from the intent extra; it stays 0 when the extra is absent or 0, and it is sent
     * with both requests.
     */
    int page;
    /**
     * Written by run on the worker thread and read by handleMessage after the message is posted,
     * which orders the two accesses.
     */
    String responseJson;
    HashMap resultMap;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // キーボードを閉じる
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //レイアウトの指定をします。
        setContentView(R.layout.baby_left_hospital_edit);

        //レイアウトをセットした後に各種ボタンを取得し、クリックリスナを登録する。
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt("page") != 0) {
            page = getIntent().getExtras().getInt("page");
        }

        //日付入力ボタンのレイアウトを取得し、クリックリスナーを指定します。
        final Button btnDateInput = (Button)this.findViewById(R.id.btnDateInput);
        btnDateInput.setOnClickListener(new SetDate());

        //保存ボタンのレイアウトを取得し、クリックリスナーを指定します。
        final Button buttonSave = (Button)findViewById(R.id.saveButton);
        buttonSave.setOnClickListener(new SaveData());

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

        //取得は画面ごとに一度だけ（再開のたびに取り直すと入力中の値を上書きする）
        if (progressDialog != null) {
            return;
        }
        //通信中を表示する
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("通信中");
        progressDialog.setMessage("データ取得中・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // The fetch blocks on the network, so it runs on its own thread and run posts back to
        // handler when done.
        Thread thread = new Thread(this);
        thread.start();

    }

    /**
     * Posts the edited values as a form to saveBabyLeftHospital.htm together with the stored
     * account and page, and returns the response body, or null on any exception or non-200 status;
     * it blocks, so it is called only from doInBackground.
     */
    public String doRegist(){

        String result = null;

        try {
            //NameValuePairにRequestパラメータを格納します。
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            //アカウントを指定します。
            SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));
            params.add(new BasicNameValuePair("page", Integer.toString(page)));

            // 退院日を入力してなかった場合は空で送る
            if ( strDateInput == null || strDateInput.length() == 0
                    || strDateInput.equals("退院日を入力") ){

                // An unset date shows up as null, empty or the prompt text 退院日を入力 read from the
                // button, and the server then receives an empty date instead of that text.
                params.add(new BasicNameValuePair("leftHospitalDate", ""));
            }else{
                params.add(new BasicNameValuePair("leftHospitalDate", strDateInput));
            }

            params.add(new BasicNameValuePair("leftHospitalWeight", strWeight));

            params.add(new BasicNameValuePair("milkKind", strNourishmentType));

            //パラメータはPOSTの本文で送ります。
            HttpPost request = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/saveBabyLeftHospital.htm");
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            request.setHeader("ClientName", "myojiAndroid");
            HttpResponse res = HttpClients.createDefault().execute(request);

            //ステータスコードが200以外のときはエラーとする
            if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // The empty exception only routes a non-200 response into the same null result
                // that network errors produce.
                throw new Exception("");
            }

            //どんな戻りでも200以外のときはnullを返す
            result = EntityUtils.toString(res.getEntity(), "UTF-8");
        }
        catch (Exception e) {
            result = null;
        }

        return result;
    }

    // スレッドを使う
    @Override
    public void run() {
        // Runs on the worker thread; sending the message hands the result to the main thread so
        // the views are touched only there.
        responseJson = doGet();
        handler.sendEmptyMessage(0);
    }

    /**
     * Created with the activity on the main thread, so the no-argument Handler is bound to the
     * main looper and handleMessage runs there.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            // The fetch can finish after the user has left; returning here avoids touching views
            // or dismissing a dialog of a dead activity.
            if (isFinishing() || isDestroyed()) {
                return;
            }

            //現在の日付（本日の日付）を取得
            Calendar cal = Calendar.getInstance();

            //JSONから情報を得る（解析できない応答は取得失敗と同じ扱い）
            Map<String, String> map;
            // A null body (network or status failure), an empty body, the literal fail, or a body
            // parseJSON rejects all skip the filling, leaving the widgets as laid out while the
            // picker below is still built.
            if (responseJson != null && !responseJson.isEmpty() && responseJson.length() != 0 && !responseJson.equals("fail")
                    && (map = parseJSON(responseJson)) != null) {

                // parseJSON turns a JSON null into the string null, so this check is what skips an
                // unset date.
                if (map.get("LEFTHOSPITALDATE") != null
                        && !map.get("LEFTHOSPITALDATE").toString().equals("null") ){
                    //取得した退院日をボタンと日付選択の初期値に反映
                    Button btnDateInput = (Button)findViewById(R.id.btnDateInput);
                    btnDateInput.setText(map.get("LEFTHOSPITALDATE").toString());
                    // The fetched date is read as year/month/day without padding, the same form
                    // the picker writes, e.g. Y/3/5; if parsing fails, cal stays at today.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
                    try {
                        cal.setTime(sdf.parse(map.get("LEFTHOSPITALDATE").toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A stored weight of 0 means none was entered, so the field is left empty instead
                // of showing 0.
                if (map.get("LEFTHOSPITALWEIGHT").toString().equals("0")) {
                    final EditText etWeight = (EditText)findViewById(R.id.etWeight);
                    etWeight.setText("");
                } else {
                    final EditText etWeight = (EditText)findViewById(R.id.etWeight);
                    etWeight.setText(map.get("LEFTHOSPITALWEIGHT").toString());
                }

                RadioButton rbNourishmentTypeMotherMilk = (RadioButton)findViewById(R.id.rbNourishmentTypeMotherMilk);
                RadioButton rbNourishmentTypeMixMilk = (RadioButton)findViewById(R.id.rbNourishmentTypeMixMilk);
                RadioButton rbNourishmentTypeManMadeMilk = (RadioButton)findViewById(R.id.rbNourishmentTypeManMadeMilk);
                // 母乳、混合、人工

                if (map.get("MILKKIND").toString().equals("0")) {
                    rbNourishmentTypeMotherMilk.setChecked(true);
                }else if(map.get("MILKKIND").toString().equals("1")) {
                    rbNourishmentTypeMixMilk.setChecked(true);
                }else if(map.get("MILKKIND").toString().equals("2")) {
                    rbNourishmentTypeManMadeMilk.setChecked(true);
                }
            }

            //DatePickerDialogインスタンス生成
            int year = cal.get(Calendar.YEAR);
            // Calendar months run 0 to 11, the same range DatePickerDialog takes, so no adjustment
            // is needed here.
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            dpdDate = new DatePickerDialog(
                    BabyLeftHospitalEditActivity.this,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                            // データの年、月、日を格納
                            strYear = String.valueOf(year);
                            // ポイント！月は0〜11で返ってくる
                            strMonth = String.valueOf(monthOfYear + 1);
                            strDay = String.valueOf(dayOfMonth);

                            // データ入力日を入れる変数に日付の詳細情報を格納
                            strDateInput = strYear + "/" + strMonth + "/" + strDay;

                            // データの日付を変更
                            final Button btnDateInput = (Button)findViewById(R.id.btnDateInput);
                            // Writing the picked date onto the button matters beyond display,
                            // because the save listener reads the date back from the button text.
                            btnDateInput.setText(strDateInput);

                        }
                    }, year, month, day);

            // Reached after every branch, including a failed fetch, so the dialog never stays up
            // once the fetch has returned.
            progressDialog.dismiss();
        }

    };

    //jsonデータを分解
    public Map<String, String> parseJSON(String jsonStr) {

        // Copies the three fields as strings; get throws JSONException when a key is missing, so a
        // partial response gives null rather than a map lacking keys, which the handler relies on
        // when it calls toString on each value.
        Map<String, String> map = new HashMap<String, String>();
        JSONObject rootObject;

        try{
//			　jsonデータの解析処理
            rootObject = new JSONObject(jsonStr);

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
        // Posts the account and page to babyLeftHospitalJSON.htm and returns the body, or null on
        // any exception or non-200 status; it is called only from run on the worker thread.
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

            responseJson = EntityUtils.toString(res.getEntity(),"UTF-8");

        }
        catch (Exception e) {
            responseJson = null;
        }

        return responseJson;
    }

    class SetDate implements View.OnClickListener{

        @Override
        public void onClick(View v) {

            // dpdDate is built only by handleMessage, once the fetch has returned.
            dpdDate.show();
        }

    }

    /**
     * Asks for confirmation first; only the positive button starts the save, and いいえ just closes
     * the dialog.
     */
    class SaveData implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // メッセージ内容を作成
            AlertDialog.Builder checkDialog= new AlertDialog.Builder(BabyLeftHospitalEditActivity.this);
            //タイトル
            checkDialog.setTitle("確認");
            checkDialog.setMessage("保存しますか？");
            // OKボタン
            checkDialog.setPositiveButton("はい", new CheckDialogOKClickListener());
            // NGボタン
            checkDialog.setNegativeButton("いいえ", null);
            checkDialog.show();

        }

        class CheckDialogOKClickListener implements DialogInterface.OnClickListener{

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // このEditTextが持っている文字を返す
                final EditText etWeight = (EditText)findViewById(R.id.etWeight);
                // The widgets are read here on the main thread, into fields that doRegist later
                // reads on a worker thread.
                strWeight = etWeight.getText().toString();

                Button btnDateInput = (Button)findViewById(R.id.btnDateInput);
                // The date comes from the button text, so it holds the fetched date, the picked
                // date or the prompt label, which doRegist maps to empty.
                strDateInput = btnDateInput.getText().toString();

                // 栄養方法の選択状態を取得
                RadioGroup rgNourishmentType = (RadioGroup)findViewById(R.id.rgNourishmentType);

                // Three separate checks set the code; with no button checked none of them matches
                // and the earlier value stays.
                if(rgNourishmentType.getCheckedRadioButtonId() == R.id.rbNourishmentTypeMotherMilk){
                    strNourishmentType = "0";
                }

                if(rgNourishmentType.getCheckedRadioButtonId() == R.id.rbNourishmentTypeMixMilk){
                    strNourishmentType = "1";
                }

                if(rgNourishmentType.getCheckedRadioButtonId() == R.id.rbNourishmentTypeManMadeMilk){
                    strNourishmentType = "2";
                }

                // パラメータ引数を代入
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                    // Starts empty, but doInBackground overwrites it with doRegist's result, where
                    // null means failure.
                    private String result = "";

                    @Override
                    protected void onPreExecute() {

                        //通信中を表示する
                        progressDialog = new ProgressDialog(BabyLeftHospitalEditActivity.this);
                        progressDialog.setTitle("通信中");
                        progressDialog.setMessage("保存中・・・");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            result = doRegist();
                        } catch (Exception e) {
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v) {
                        // Same guard as the fetch handler, because the save may finish after the
                        // screen is gone.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }

                        progressDialog.dismiss();
                        // Failure is null (network error or non-200), an empty body, or exactly
                        // {"result":"fail"}; any other body counts as saved.
                        if(result == null || result.length() == 0 || result.equals("{\"result\":\"fail\"}")) {
                            (new AlertDialog.Builder(BabyLeftHospitalEditActivity.this))
                                    .setMessage("完了できませんでした。")
                                    .setPositiveButton("OK", null)
                                    .show();
                        }else {
                            (new AlertDialog.Builder(BabyLeftHospitalEditActivity.this))
                                    .setMessage("完了しました。")
                                    .setPositiveButton("OK", new CheckDialogFinishClickListener())
                                    .show();
                        }

                    }
                };
                // THREAD_POOL_EXECUTOR lets the save run without waiting behind other AsyncTasks
                // queued on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    /**
     * Attached only to the success dialog; finishing returns to the previous screen, and the look
     * screen fetches again when it resumes.
     */
    class CheckDialogFinishClickListener implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // 前の画面に戻る
            finish();
        }
    }

}
