/*
 * Loads, edits and saves a mother's childbirth record (pregnancy weeks, birth date and time,
 * labour length and bleeding amount) for the child numbered by the "page" intent extra. For an
 * existing record, onCreate starts a worker thread whose run() fetches JSON through doGet and
 * signals the handler. The handler fills the form on the UI thread and rebuilds the date and time
 * picker dialogs. Saving goes through a confirmation dialog, then an AsyncTask that posts the form
 * through doRegist and reports the outcome in an alert. The field jsonResult is shared between the
 * worker thread and the handler, and page is shared between onCreate and both network calls.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MamaChildbirthInfoEditActivity extends TemplateActivity implements Runnable {
    
    /**
     * The texts of these two buttons hold the entered date and time: the pickers write them, and
     * doRegist and the save check read them back.
     */
    Button btnInputMonthDay;
    Button btnInputTime;
    private String strYear;
    private String strMonth;
    private String strDay;
    private String strInputDate;
    private String strChildBirthHour;
    private String strChildBirthMinute;
    private String strChildbirthTime;
    /**
     * Copied from the form's text fields by the OK handler just before the save task starts, so
     * doRegist sends what was on screen at confirmation.
     */
    private String strAmountOfBleeding;
    private String strWeeksNum;
    /**
     * Rebuilt on each handler run so the pickers open on the fetched record's date and time, or on
     * the current moment.
     */
    private DatePickerDialog dpdDateInput;
    private TimePickerDialog tpdChildBirthTimeInput;
    private ProgressDialog pdLoadDialog;

    /**
     * Written by run() on the worker thread and read by the handler on the UI thread; null when no
     * fetch has finished or doGet failed.
     */
    private String jsonResult;

    /**
     * Stays 0 for a new record; otherwise it is the child number sent to both server endpoints.
     */
    int page;

    private	ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.mama_child_birth_info_edit);
        
        btnInputMonthDay = (Button)this.findViewById(R.id.btnChildBirthDate);
        btnInputMonthDay.setOnClickListener(new SetInputMonthDay());
        
        btnInputTime = (Button)this.findViewById(R.id.btnChildBirthTime);
        btnInputTime.setOnClickListener(new SetInputTime());

        Button saveButton = (Button)findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new DataSave());

        Spinner hourSpinner = (Spinner) this.findViewById(R.id.hourSpinner);
        hourSpinner.setAdapter(
                new ArrayAdapter<String>(
                        this,
                        android.R.layout.simple_spinner_item,
                        hourStrings
                )
        );
        ((ArrayAdapter<String>) hourSpinner.getAdapter()).setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item
        );

        Spinner minuteSpinner = (Spinner) this.findViewById(R.id.minuteSpinner);
        minuteSpinner.setAdapter(
                new ArrayAdapter<String>(
                        this,
                        android.R.layout.simple_spinner_item,
                        minuteStrings
                )
        );
        ((ArrayAdapter<String>) minuteSpinner.getAdapter()).setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item
        );

        // 新規データや取得前でも日時ダイアログを使えるよう今の日時で作っておく（取得後は記録の日時で作り直す）
        handler.handleMessage(new Message());

        // A "page" of 0 marks a new record, so nothing is fetched and the form keeps its layout
        // defaults.
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt("page") == 0){
            // 新規データ作成
        } else {
            page = getIntent().getExtras().getInt("page");
            // データをWebAPIから取得
            pdLoadDialog = new ProgressDialog(this);
            pdLoadDialog.setTitle("通信中");
            pdLoadDialog.setMessage("データ取得中・・・");
            pdLoadDialog.setIndeterminate(false);
            pdLoadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdLoadDialog.show();
            // The fetch runs on its own thread because doGet does blocking network I/O; run() then
            // hands the result back through the handler.
            new Thread(this).start();
        }

        TextView title = (TextView)findViewById(R.id.title);
        // Appends the child number to the layout's title, for example page 2 gives "（2人目）"; for a
        // new record this shows 0.
        String titleCurrentString = title.getText() + "（" + page + "人目）";
        title.setText(titleCurrentString);
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    /**
     * Runs on the worker thread and sends message 0 to the handler, which was created on the UI
     * thread, so all view updates happen there.
     */
    @Override
    public void run() {
        jsonResult = doGet();
        handler.sendEmptyMessage(0);
    }
    
    /**
     * Position i holds i hours (0 to 72, 73 entries), so the spinner's selected position is the
     * hour count itself; the handler uses the same positions in reverse.
     */
    private final String[] hourStrings = {"0時間" , "1時間" , "2時間" , "3時間" , "4時間" , "5時間" , "6時間" , "7時間" , "8時間" , "9時間" , "10時間" ,
            "11時間" , "12時間" , "13時間" , "14時間" , "15時間" , "16時間" , "17時間" , "18時間" , "19時間" , "20時間" , "21時間" , "22時間" , "23時間" , "24時間" ,
            "25時間" , "26時間" , "27時間" , "28時間" , "29時間" , "30時間" , "31時間" , "32時間" , "33時間" , "34時間" , "35時間" , "36時間" ,
            "37時間" , "38時間" , "39時間" , "40時間" , "41時間" , "42時間" , "43時間" , "44時間" , "45時間" , "46時間" , "47時間" , "48時間" , "49時間" , "50時間" ,
            "51時間" , "52時間" , "53時間" , "54時間" , "55時間" , "56時間" , "57時間" , "58時間" , "59時間" , "60時間" , "61時間" , "62時間" , "63時間" , "64時間" ,
            "65時間" , "66時間" , "67時間" , "68時間" , "69時間" , "70時間" , "71時間" , "72時間"};

    /**
     * Position i holds i minutes (0 to 59), so the selected position is the minute count.
     */
    private final String[] minuteStrings = {"0分" , "1分" , "2分" , "3分" , "4分" , "5分" , "6分" , "7分" , "8分" , "9分" , "10分" ,
            "11分" , "12分" , "13分" , "14分" , "15分" , "16分" , "17分" , "18分" , "19分" , "20分" , "21分" , "22分" , "23分" , "24分" ,
            "25分" , "26分" , "27分" , "28分" , "29分" , "30分" , "31分" , "32分" , "33分" , "34分" , "35分" , "36分" ,
            "37分" , "38分" , "39分" , "40分" , "41分" , "42分" , "43分" , "44分" , "45分" , "46分" , "47分" , "48分" , "49分" , "50分" ,
            "51分" , "52分" , "53分" , "54分" , "55分" , "56分" , "57分" , "58分" , "59分"};

    //非同期通信の完了をUIスレッドに通知するハンドラー
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            // Stops a late fetch result from touching views or creating dialogs after the activity
            // is closing or gone.
            if(isFinishing() || isDestroyed()){
                return;
            }

            Calendar calendar = Calendar.getInstance();

            // JSONデータがサーバから戻ってきたか確認（解析できない応答も取得失敗と同じ扱い）
            Map<String, String> map;
            // Short-circuit order matters: map is assigned only when the earlier tests pass, so a
            // null, empty, "fail" or unparseable reply leaves the form as is. Otherwise the stored
            // labour length in minutes is split into spinner positions, e.g. 135 selects 2 hours
            // and 15 minutes.
            if(jsonResult == null || jsonResult.length() == 0 || jsonResult.equals("fail") || (map = parseJSON(jsonResult)) == null) {// JSONを解析
                // 何もしない
            } else {
                // A stored value of "0" is shown as an empty field rather than as 0; the bleeding
                // field is handled the same way.
                if(map.get("pregnantWeeks").equals("0")){
                    ((EditText)findViewById(R.id.etWeeksNum)).setText("");
                } else {
                    ((EditText) findViewById(R.id.etWeeksNum)).setText(map.get("pregnantWeeks"));
                }

                // 年月日時間を空白で分離し、月日を表示
                String[] childbirthDateParts = map.get("childbirthDate").split(" ");

                // ボタン日にちを設定（時間のない日付では時間ボタンは未入力のまま、日にちは下で設定）
                if(childbirthDateParts.length > 1) {
                    // The stored value is "date time" separated by one space, the same shape
                    // doRegist builds from the two button texts.
                    btnInputMonthDay.setText(childbirthDateParts[0]);
                    btnInputTime.setText(childbirthDateParts[1]);
                }

                // This also covers a stored date with no time part, which sets only the date
                // button.
                if(map.get("childbirthDate") != null && map.get("childbirthDate").toString().length() != 0) {

                    //月日をボタンに設定
                    Button inputMonthDay = (Button) findViewById(R.id.btnChildBirthDate);
                    inputMonthDay.setText(childbirthDateParts[0]);

                    //ダイアログ初期値用のカレンダーをセット
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/M/d H:mm");
                    try {
                        // The pattern "yyyy/M/d H:mm" matches what the pickers produce; if parsing
                        // fails, the calendar keeps the current time and the dialogs open there.
                        calendar.setTime(simpleDateFormat.parse(map.get("childbirthDate").toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // 時間をセット
                int totalMinute = Integer.parseInt(map.get("childbirthTime"));

                //分娩時間（時間）
                ((Spinner) findViewById(R.id.hourSpinner)).setSelection(totalMinute / 60);
                //分娩時間（分）
                ((Spinner) findViewById(R.id.minuteSpinner)).setSelection(totalMinute % 60);

                //出血量をセット
                if(map.get("bleeding").equals("0")){
                    ((EditText)findViewById(R.id.etAmountOfBleeding)).setText("");
                } else {
                    ((EditText) findViewById(R.id.etAmountOfBleeding)).setText(map.get("bleeding"));
                }
            }

            // The pickers start from the calendar, which holds either the parsed record or the
            // current time; MONTH is zero-based, as DatePickerDialog expects.
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    strYear = String.valueOf(year);
                    // The picker's month is zero-based, so 2 becomes "3"; there is no zero
                    // padding, which keeps the text in the "yyyy/M/d" form the handler parses.
                    strMonth = String.valueOf(monthOfYear + 1);
                    strDay = String.valueOf(dayOfMonth);
                    strInputDate = strYear + "/" + strMonth + "/" + strDay;
                    btnInputMonthDay.setText(strInputDate);
                }
            };
            dpdDateInput = new DatePickerDialog(MamaChildbirthInfoEditActivity.this, listener, year, month, day);

            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfDay) {
                    strChildBirthHour = String.valueOf(hourOfDay);
                    strChildBirthMinute = String.valueOf(minuteOfDay);
                    // Only minutes are zero-padded, e.g. 9 and 5 give "9:05", which matches the
                    // "H:mm" parse pattern.
                    if(minuteOfDay < 10) {
                        strChildbirthTime = strChildBirthHour + ":0" + strChildBirthMinute;
                    }else {
                        strChildbirthTime = strChildBirthHour + ":" + strChildBirthMinute;
                    }
                    btnInputTime.setText(strChildbirthTime);
                }
            };
            // The final true selects the 24-hour view, in line with the H format used for the
            // text.
            tpdChildBirthTimeInput = new TimePickerDialog(MamaChildbirthInfoEditActivity.this, timeListener, hour, minute, true);

            // pdLoadDialog exists only when a fetch was started; it is null on the direct call
            // from onCreate and for new records.
            if(pdLoadDialog != null) {
                pdLoadDialog.dismiss();
            }
        }
    };

    /*
     * JSONを解析し、HashMapに格納する。
     */
    public Map<String,String> parseJSON(String json){

        // 解析結果を格納するマップ
        Map<String,String> ret = new HashMap<String,String>();

        // 要求するJSON解析
        try {
            // 最初に{から着くので、一番はじめのJSONオブジェクトを取得
            JSONObject rootObject = new JSONObject(json);
            // JSONObject.get throws JSONException for a missing key, so if any of the four keys is
            // absent the whole result is null. toString turns numeric values into the strings the
            // handler compares and parses.
            String pregnantWeeks = rootObject.get("PREGNANTWEEKS").toString();
            ret.put("pregnantWeeks",pregnantWeeks);
            String bleeding = rootObject.get("BLEEDING").toString();
            ret.put("bleeding",bleeding);
            String childbirthDate = rootObject.get("CHILDBIRTHDATE").toString();
            ret.put("childbirthDate",childbirthDate);
            String childbirthTime = rootObject.get("CHILDBIRTHTIME").toString();
            ret.put("childbirthTime",childbirthTime);
        } catch(JSONException e) {
            return null;
        }
        return ret;
    }

    /**
     * Posts the stored email, hashed password and page number to the record endpoint and returns
     * the response body. It returns null on any exception, including a non-200 status, and must
     * run off the UI thread.
     */
    public String doGet(){
        try {
            // httpPOSTコネクションを確立
            List<NameValuePair> postData;	//サーバーに送るデータ
            postData = new ArrayList<NameValuePair>();
            SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

            postData.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
            postData.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));
            postData.add(new BasicNameValuePair("page" , Integer.toString(page)));

            URI uri = new URI(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/mamaChildbirthInfoJSON.htm");
            HttpPost httpRequest = new HttpPost(uri);
            httpRequest.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
            // ヘッダをセットする
            httpRequest.setHeader("ClientName","myojiAndroid");

            // Responseを取得する
            HttpResponse resp = HttpClients.createDefault().execute(httpRequest);
            int status = resp.getStatusLine().getStatusCode();

            if (status != HttpStatus.SC_OK) {
                // A non-200 status is sent into the catch block below so that every failure shows
                // up as a null return.
                throw new Exception("");
            }

            return EntityUtils.toString(resp.getEntity(), "UTF-8"); //取得した文字列を格納
        }catch(Exception e){
            return null;
        }
    }

    /**
     * Sends the form to the save endpoint and returns the response body, or null on any error or
     * non-200 status. It expects strWeeksNum and strAmountOfBleeding to have been copied from the
     * form first, and is called from the save task's background step.
     */
    public String doRegist(){
        try {
            // httpPOSTコネクションを確立
            List<NameValuePair> postData;	//サーバーに送るデータ
            postData = new ArrayList<NameValuePair>();
            SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

            postData.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
            postData.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));
            postData.add(new BasicNameValuePair("page" , Integer.toString(page)));
            postData.add(new BasicNameValuePair("pregnantWeeks",strWeeksNum));
            // Joins the two button texts with a space; the handler later splits stored values on
            // that space.
            postData.add(new BasicNameValuePair("childbirthDate",btnInputMonthDay.getText() + " " + btnInputTime.getText()));

            Spinner hourSpinner = (Spinner) findViewById(R.id.hourSpinner);
            Spinner minuteSpinner = (Spinner) findViewById(R.id.minuteSpinner);
            // Converts the spinner positions back into total minutes, e.g. positions 2 and 15 give
            // 2 * 60 + 15 = 135; the handler reverses this with / 60 and % 60.
            int childbirthTimeMinute = hourSpinner.getSelectedItemPosition() * 60 + minuteSpinner.getSelectedItemPosition();
            postData.add(new BasicNameValuePair("childbirthTime",Integer.toString(childbirthTimeMinute)));
            postData.add(new BasicNameValuePair("bleeding",strAmountOfBleeding));

            URI uri = new URI(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/saveMamaChildbirthInfo.htm");
            HttpPost httpRequest = new HttpPost(uri);
            httpRequest.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
            // ヘッダをセットする
            httpRequest.setHeader("ClientName","myojiAndroid");

            // Responseを取得する
            HttpResponse resp = HttpClients.createDefault().execute(httpRequest);
            int status = resp.getStatusLine().getStatusCode();

            if (status != HttpStatus.SC_OK) {
                throw new Exception("");
            }

            return EntityUtils.toString(resp.getEntity(), "UTF-8"); //取得した文字列を格納
        }catch(Exception e){
            return null;
        }
    }

    /**
     * The dialog shown here exists before any click, because onCreate calls the handler directly
     * and the handler builds it.
     */
    class SetInputMonthDay implements OnClickListener {

        @Override
        public void onClick(View arg0) {
            dpdDateInput.show();
        }
    }

    class SetInputTime implements OnClickListener {

        @Override
        public void onClick(View arg0) {
            tpdChildBirthTimeInput.show();
        }
    }

    //保存ボタンのクリック処理
    class DataSave implements OnClickListener {

        /**
         * 0 means the form may be sent and 1 means the date or time is still unset. Each DataSave
         * listener keeps its own flag, and onPostExecute resets it after warning the user.
         */
        int check = 0;

        @Override
        public void onClick(View v) {
            // 保存確認ダイアログ表示
            AlertDialog.Builder builder = new AlertDialog.Builder(MamaChildbirthInfoEditActivity.this);
            builder.setTitle("確認");
            builder.setMessage("保存しますか？");
            builder.setPositiveButton("はい", new CheckDialogOKClickListener());
            builder.setNegativeButton("いいえ", null).show();
        }

        //「はい」ボタンクリック
        class CheckDialogOKClickListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                strWeeksNum = ((EditText)findViewById(R.id.etWeeksNum)).getText().toString();
                // The button still shows its placeholder text when no date or time was picked;
                // these strings must match the texts in the layout.
                if(btnInputMonthDay.getText().equals("分娩日を入力") || btnInputTime.getText().equals("分娩時間を入力") ){
                    check = 1;
                }

                strAmountOfBleeding = ((EditText)findViewById(R.id.etAmountOfBleeding)).getText().toString();

                //非同期処理をスレッドプールで行う。
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                    // Starts empty and stays empty when the send is skipped, but the check == 1
                    // branch is tested before any use of result.
                    String result = "";

                    @Override
                    protected void onPreExecute() {
                        progressDialog = new ProgressDialog(MamaChildbirthInfoEditActivity.this);
                        progressDialog.setTitle("通信中");
                        progressDialog.setMessage("保存中・・・");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                        progressDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {

                        try {
                            // When a required field is missing, no request is sent; the warning is
                            // left to onPostExecute on the UI thread.
                            if(check == 0){
                                result = doRegist();
                            }
                        }catch(Exception e){}
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Skips dismissing dialogs and showing alerts once the activity is
                        // finishing or destroyed.
                        if(isFinishing() || isDestroyed()){
                            return;
                        }
                        progressDialog.dismiss();
                        // The missing-date warning is tested first, so a skipped send is never
                        // reported as a failed save.
                        if(check == 1){
                            check = 0;
                            new AlertDialog.Builder(MamaChildbirthInfoEditActivity.this)
                                    .setMessage("保存できませんでした。分娩日時を入力してください。").setPositiveButton("OK", null).show();
                        }else if(this.result != null && this.result.length() != 0 && !this.result.equals("{\"result\":\"fail\"}")){

                            // ダイアログオブジェクト
                            new AlertDialog.Builder(MamaChildbirthInfoEditActivity.this)
                                    .setMessage("完了しました。")
                                    .setPositiveButton(
                                            "OK", new CheckDialogFinishClickListener()
                                    ).show();
                        }else{
                            new AlertDialog.Builder(MamaChildbirthInfoEditActivity.this)
                                    .setMessage("完了できませんでした。")
                                    .setPositiveButton(
                                            "OK", null).show();
                        }
                    }
                };

                // タスク実行。引数は渡したい内容に応じて。
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /*
     * 登録完了後のOKボタンが押下された際の処理
     */
    class CheckDialogFinishClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Closes the edit screen only after the user confirms the success message.
            finish();
        }
    }
}
