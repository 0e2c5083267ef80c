/*
 * Lets the user enter or correct one baby medical check record (date, height, weight, chest and
 * head) and saves it to the server. onCreate fills the form from a record map passed in the
 * intent, builds a date picker that writes its choice into the date button, and wires the save
 * button. Saving asks for confirmation, copies the form into fields, then runs a background task
 * that posts either an update or an insert, depending on whether a record map arrived, and reports
 * the server's reply in a dialog. The date button's text is the state shared between picking a
 * date and saving.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class BabyMedicalCheckEditActivity extends TemplateActivity {

    private Intent intentGetData;
    private String strNum;

    /**
     * Form values are copied from the views just before a save. doInsert and doUpdate read them on
     * the background thread, so they must be set before the task starts.
     */
    private String strDateInput;
    private String strHeight, strWeight, strBreastLength, strHeadLength;
    private ProgressDialog progressDialog;

    /**
     * Built once in onCreate, with its start date taken from c. SetDate only shows it.
     */
    private DatePickerDialog dpdDate;
    private String strYear, strMonth, strDay;
    /**
     * checkId, page and resultMap come from the intent. A non-null, non-empty resultMap makes the
     * save an update instead of an insert.
     */
    int checkId;
    int page;
    HashMap resultMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.baby_medical_check_edit);

        // Defaults to today. It is replaced below by the record's date when that parses, so the
        // picker opens at the saved date.
        final Calendar c = Calendar.getInstance();
        
        // A page of 0 (also what getInt returns when the extra is absent) means there is no record
        // context. The form then stays empty, and page and checkId stay 0.
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt("page") != 0) {
            page = getIntent().getExtras().getInt("page");
            checkId = getIntent().getExtras().getInt("checkId");
            if (getIntent().getSerializableExtra("resultMap") != null) {
                resultMap = (HashMap) getIntent().getSerializableExtra("resultMap");

                // A missing date, or the literal text null, leaves the button's label unchanged.
                if (resultMap.get("CHECKDATE") != null && !("null".equals(resultMap.get("CHECKDATE").toString()))) {
                    Button btnDate = (Button) findViewById(R.id.btnDateMessage);
                    btnDate.setText(resultMap.get("CHECKDATE").toString());

                    // DatePickerDialog の押下時の日付をセット
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
                    try {
                        // The pattern yyyy/M/d matches the unpadded form onDateSet writes. A parse
                        // failure only prints the trace and keeps today.
                        c.setTime(sdf.parse(resultMap.get("CHECKDATE").toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                EditText edHeight = (EditText) findViewById(R.id.etHeight);
                // A stored 0.0 is shown as an empty field rather than a zero, so saving then sends
                // an empty string for it. The same rule repeats for the other three sizes.
                if (resultMap.get("HEIGHT").toString().equals("0.0")) {
                    edHeight.setText("");
                } else {
                    edHeight.setText(resultMap.get("HEIGHT").toString());
                }
                EditText edWeight = (EditText) findViewById(R.id.etWeight);
                if (resultMap.get("WEIGHT").toString().equals("0.0")) {
                    edWeight.setText("");
                } else {
                    edWeight.setText(resultMap.get("WEIGHT").toString());
                }
                EditText edBreastLength = (EditText) findViewById(R.id.etBreastLength);
                if (resultMap.get("CHEST").toString().equals("0.0")) {
                    edBreastLength.setText("");
                } else {
                    edBreastLength.setText(resultMap.get("CHEST").toString());
                }
                EditText edHeadLength = (EditText) findViewById(R.id.etHeadLength);
                if (resultMap.get("HEAD").toString().equals("0.0")) {
                    edHeadLength.setText("");
                } else {
                    edHeadLength.setText(resultMap.get("HEAD").toString());
                }

            }
        }

        // インテントから月齢を取得して表示
        intentGetData = getIntent();
        strNum = intentGetData.getStringExtra("strNumber");
        if (strNum == null) strNum = "";
        TextView tvMonth = (TextView) findViewById(R.id.tvMonth);
        // Only these seven labels are copied to tvMonth. Any other strNumber, including the empty
        // default, leaves the layout's own text.
        if (strNum.equals("1ヶ月")) {
            tvMonth.setText("1ヶ月");
        }
        if (strNum.equals("3~4ヶ月")) {
            tvMonth.setText("3~4ヶ月");
        }
        if (strNum.equals("6~7ヶ月")) {
            tvMonth.setText("6~7ヶ月");
        }
        if (strNum.equals("9~10ヶ月")) {
            tvMonth.setText("9~10ヶ月");
        }
        if (strNum.equals("1歳")) {
            tvMonth.setText("1歳");
        }
        if (strNum.equals("1歳6ヶ月")) {
            tvMonth.setText("1歳6ヶ月");
        }
        if (strNum.equals("2~6歳")) {
            tvMonth.setText("2~6歳");
        }

        // 実施日を設定するボタン
        Button btnDate = (Button) findViewById(R.id.btnDateMessage);
        // The click only opens dpdDate; the chosen date reaches the button through the picker's
        // listener.
        btnDate.setOnClickListener(new SetDate());

        // 保存ボタン
        Button saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new SaveData());

        // These are read after the possible parse above, so the dialog starts on the record's
        // date.
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        dpdDate = new DatePickerDialog(BabyMedicalCheckEditActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                strYear = String.valueOf(year);
                // monthOfYear is zero-based, so 0 becomes 1. Nothing is zero-padded, so month 3
                // and day 5 end in /3/5, the same form the save later reads back from the button.
                strMonth = String.valueOf(monthOfYear + 1);
                strDay = String.valueOf(dayOfMonth);
                strDateInput = strYear + "/" + strMonth + "/" + strDay;
                Button btnDate = (Button) findViewById(R.id.btnDateMessage);
                btnDate.setText(strDateInput);
            }
        }, mYear, mMonth, mDay);

    }

    class SetDate implements OnClickListener {
        public void onClick(View v) {
            dpdDate.show();
        }
    }

    class SaveData implements OnClickListener {
        /**
         * A value of 1 means no date was chosen. The flag lives on the single SaveData instance,
         * so it is reset to 0 after the warning; otherwise the next save would be blocked as well.
         */
        int intInputCheck = 0;

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(BabyMedicalCheckEditActivity.this);
            builder.setTitle("確認");
            builder.setMessage("保存しますか？");
            // Only the positive button goes on to save. The negative button just closes the
            // dialog.
            builder.setPositiveButton("はい", new CheckDialogOKClickListener());
            builder.setNegativeButton("いいえ", null);
            builder.show();
        }

        class CheckDialogOKClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Button btnDate = (Button) findViewById(R.id.btnDateMessage);
                // While the button still shows 実施日を入力, no date counts as picked. strDateInput then
                // keeps its earlier value, and nothing is sent because the task skips the request.
                if (btnDate.getText().toString().equals("実施日を入力")) {
                    intInputCheck = 1;
                } else {
                    strDateInput = btnDate.getText().toString();
                }
                EditText edHeight = (EditText) findViewById(R.id.etHeight);
                strHeight = edHeight.getText().toString();
                EditText edWeight = (EditText) findViewById(R.id.etWeight);
                strWeight = edWeight.getText().toString();
                EditText edBreastLength = (EditText) findViewById(R.id.etBreastLength);
                strBreastLength = edBreastLength.getText().toString();
                EditText edHeadLength = (EditText) findViewById(R.id.etHeadLength);
                strHeadLength = edHeadLength.getText().toString();

                // The task also runs when the date is missing, so the warning appears through the
                // same onPostExecute path.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    String result = "";

                    @Override
                    protected void onPreExecute() {
                        // Kept in a field so onPostExecute dismisses this same dialog.
                        progressDialog = new ProgressDialog(BabyMedicalCheckEditActivity.this);
                        progressDialog.setTitle("通信中");
                        progressDialog.setMessage("保存中・・・");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {

                        try {
                            // If an exception escapes, result keeps its empty start value.
                            // doInsert and doUpdate return null on failure. onPostExecute treats
                            // both as failure.
                            if (intInputCheck == 0) {
                                // An existing record map from the intent means an update;
                                // otherwise a new record is inserted.
                                if (resultMap != null && resultMap.size() != 0) {
                                    result = doUpdate();
                                } else {
                                    result = doInsert();
                                }
                            }
                        } catch (Exception e) {
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // If the activity is closing, nothing is dismissed or shown, because its
                        // window may already be gone.
                        if (isFinishing() || isDestroyed()) return;
                        progressDialog.dismiss();

                        if (intInputCheck == 0) {
                            // Failure means a null or empty reply, or exactly {"result":"fail"}.
                            // Any other body, including one that is not JSON, counts as success.
                            if (result == null || result.length() == 0 || result.equals("{\"result\":\"fail\"}")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(BabyMedicalCheckEditActivity.this);
                                builder.setMessage("完了できませんでした。").setPositiveButton("OK", null).show();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(BabyMedicalCheckEditActivity.this);
                                // Pressing OK on the success dialog finishes this screen.
                                builder.setMessage("完了しました。").setPositiveButton("OK", new CheckDialogFinishClickListener()).show();
                            }
                        } else if (intInputCheck == 1) {
                            // Cleared before the warning so that a later save with a date can
                            // proceed.
                            intInputCheck = 0;
                            AlertDialog.Builder builder = new AlertDialog.Builder(BabyMedicalCheckEditActivity.this);
                            builder.setMessage("保存できませんでした。実施日を入力してください。").setPositiveButton("OK", null).show();
                        }
                    }
                };
                // THREAD_POOL_EXECUTOR lets the request run alongside other AsyncTasks instead of
                // waiting in the serial queue.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }

        }

        class CheckDialogFinishClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }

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
     * Posts the form as a URL-encoded UTF-8 body, together with the email and hashed password
     * stored in preferences. It returns the response body only for HTTP 200, and null for any
     * other status or exception.
     */
    public String doInsert() {
        String strJson=null;
        try {

            // 送信データをリストにまとめる
            List<NameValuePair> params = new ArrayList<>();

            SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));
            // page and checkId are both 0 when the intent carried no page.
            params.add(new BasicNameValuePair("page", Integer.toString(page)));
            params.add(new BasicNameValuePair("checkId", Integer.toString(checkId)));
            // Null when no date was ever picked or loaded, but that case never reaches this call.
            params.add(new BasicNameValuePair("checkDate", strDateInput));
            params.add(new BasicNameValuePair("height", strHeight));
            params.add(new BasicNameValuePair("weight", strWeight));
            params.add(new BasicNameValuePair("chest", strBreastLength));
            params.add(new BasicNameValuePair("head", strHeadLength));

            HttpPost httpPost = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/insertBabyMedicalCheck.htm");
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            httpPost.setHeader("ClientName", "myojiAndroid");

            // Create default HttpClient object
            HttpClient httpclient = HttpClients.createDefault();

            HttpResponse res = httpclient.execute(httpPost);

            int status = res.getStatusLine().getStatusCode();

            // The thrown exception is caught below, which turns a non-200 status into a null
            // result.
            if (status != HttpURLConnection.HTTP_OK)
                throw new Exception("");

            HttpEntity entity = res.getEntity();

            // レスポンス本文を文字列で取得
            strJson = EntityUtils.toString(entity, "UTF-8");

        } catch (Exception ex) {
        }
        return strJson;
    }

    /**
     * Same parameters, header and error handling as doInsert; only the endpoint path differs.
     */
    public String doUpdate() {
        String strJson=null;
        try {

            // 送信データをリストにまとめる
            List<NameValuePair> params = new ArrayList<>();

            SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));
            params.add(new BasicNameValuePair("page", Integer.toString(page)));
            params.add(new BasicNameValuePair("checkId", Integer.toString(checkId)));
            params.add(new BasicNameValuePair("checkDate", strDateInput));
            params.add(new BasicNameValuePair("height", strHeight));
            params.add(new BasicNameValuePair("weight", strWeight));
            params.add(new BasicNameValuePair("chest", strBreastLength));
            params.add(new BasicNameValuePair("head", strHeadLength));

            HttpPost httpPost = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/updateBabyMedicalCheck.htm");
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            httpPost.setHeader("ClientName", "myojiAndroid");

            // Create default HttpClient object
            HttpClient httpclient = HttpClients.createDefault();

            HttpResponse res = httpclient.execute(httpPost);

            int status = res.getStatusLine().getStatusCode();

            if (status != HttpURLConnection.HTTP_OK)
                throw new Exception("");

            HttpEntity entity = res.getEntity();

            // レスポンス本文を文字列で取得
            strJson = EntityUtils.toString(entity, "UTF-8");

        } catch (Exception ex) {
        }
        return strJson;
    }

}
