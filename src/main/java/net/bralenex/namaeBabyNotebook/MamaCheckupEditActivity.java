/*
 * Edits one prenatal checkup record for the mother and saves it to a server. onCreate fills the
 * form from an optional map passed in the launching intent and prepares a date dialog. The save
 * button asks for confirmation, copies every field into the activity's string fields on the UI
 * thread, then posts them as a multipart request on a background thread: doUpdate when a map was
 * given, doInsert otherwise. A picked image is kept in the shared bitmap field bm, which the save
 * task shrinks to a JPEG temp file and attaches. After a successful save, advice chosen from the
 * three urine and swelling results is shown before the activity finishes.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;
import cz.msebera.android.httpclient.entity.mime.content.StringBody;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import jp.sharakova.android.urlimageview.UrlImageView;

/**
 * State is shared between the UI thread and the save task: the str fields and bm are written on
 * the UI thread before the task starts, and doInsert or doUpdate reads them on a worker thread.
 */
public class MamaCheckupEditActivity extends TemplateActivity {
    /**
     * Image picked on this screen, already scaled: 640 wide through the photo picker, or 320 wide
     * and rotated through onActivityResult. While it is null no echoImage part is sent, so the
     * stored image is left as it is unless the delete box is checked.
     */
    private Bitmap bm = null;

    /**
     * Created in onPreExecute and dismissed in onPostExecute of the save task.
     */
    private ProgressDialog progressDialog;

    /**
     * Built at the end of onCreate, opening on the stored checkup date or on today, and shown by
     * SetInputMonthDay.
     */
    private DatePickerDialog dpdDateInput;

    /**
     * Copied from the date button label at save time; inputCheck treats the label 診察月日を入力 as no
     * date chosen.
     */
    private String strCheckupDate;
    private String strWeeks;
    private String strLength;
    private String strAbdomenLength;
    private String strBloodLowPressure;
    private String strBloodHighPressure;
    /**
     * Each of these three holds "-", "+", "++" or "" when no radio button is checked; the send
     * methods turn them into codes and adviseListener picks advice by them.
     */
    private String strSwellingType;
    private String strProteinuriaType;
    private String strUrinarySugarType;
    private String strCheckupMemo;

    /**
     * Set only by the date dialog; month is stored one-based and no part is zero padded, matching
     * the yyyy/M/d pattern parsed in onCreate.
     */
    private String strYear;
    private String strMonth;
    private String strDay;

    private String strInputDate;

    /**
     * Record number taken from the extras; it is shown in the title and sent as the "page" part.
     */
    int page;

    static final int REQUEST_CODE = 1;

    /**
     * Stored row keyed by upper-case column names; a non-empty map selects update mode and
     * supplies MAMACHECKUPID for doUpdate.
     */
    HashMap resultMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard closed when the screen opens, so it does not cover the form
        // before the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.mama_checkup_edit);

        // extraの「page」が0以外 → 受け取った値を設定
        // page and resultMap come from the extras only with a non-zero "page". Otherwise page
        // stays 0 and resultMap stays null, so the screen opens empty in insert mode. In that
        // case 0 appears in the title and in the "page" form part.
        if(this.getIntent().getExtras() != null && this.getIntent().getExtras().getInt("page") != 0){
            page = this.getIntent().getExtras().getInt("page");

            // The map is only looked at when a non-zero page was given, so a map sent without a
            // page is ignored.
            if(this.getIntent().getSerializableExtra("resultMap") != null){
                resultMap = (HashMap)this.getIntent().getSerializableExtra("resultMap");
            }
        }

        Button buttonSet = findViewById(R.id.btnSetMonthDay);
        buttonSet.setOnClickListener(new SetInputMonthDay());

        UrlImageView imageView = findViewById(R.id.imageView);
        imageView.setOnClickListener(imageListener);

        Button saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(saveListener);

        TextView title = findViewById(R.id.title);
        // Appends the record number to the layout's title, e.g. page 2 adds "（2人目）".
        title.setText(title.getText() + "（" + page +  "人目）");

        // Starts at the current time and is replaced by the stored date only when it parses, so
        // the date dialog opens on the record's own date.
        Calendar calendar = Calendar.getInstance();
        if(resultMap != null && resultMap.size() != 0){
            if(resultMap.get("CHECKUPDATE") != null && resultMap.get("CHECKUPDATE").toString().length() != 0) {
                ((Button) findViewById(R.id.btnSetMonthDay)).setText(resultMap.get("CHECKUPDATE").toString());

                // Same pattern that onDateSet writes; a parse failure is printed and leaves the
                // calendar at today while the button still shows the stored text.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
                try {
                    calendar.setTime(sdf.parse(resultMap.get("CHECKUPDATE").toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A stored "0" for weeks, and "0.0" for the decimal fields below, is treated as no
            // value, so e.g. a WOMBLENGTH of 0.0 leaves the field blank instead of showing 0.0.
            if(resultMap.get("WEEK") != null && resultMap.get("WEEK").toString().length() != 0 && !resultMap.get("WEEK").toString().equals("0")){
                ((EditText)findViewById(R.id.etWeeks)).setText(resultMap.get("WEEK").toString());
            }

            if(resultMap.get("WOMBLENGTH") != null && resultMap.get("WOMBLENGTH").toString().length() != 0 && !resultMap.get("WOMBLENGTH").toString().equals("0.0")){
                ((EditText)findViewById(R.id.etLength)).setText(resultMap.get("WOMBLENGTH").toString());
            }

            if(resultMap.get("ABDOMINALGIRTH") != null && resultMap.get("ABDOMINALGIRTH").toString().length() != 0 && !resultMap.get("ABDOMINALGIRTH").toString().equals("0.0")){
                ((EditText)findViewById(R.id.etAbdomenLength)).setText(resultMap.get("ABDOMINALGIRTH").toString());
            }

            if(resultMap.get("BLOODPRESSUREHIGH") != null && resultMap.get("BLOODPRESSUREHIGH").toString().length() != 0 && !resultMap.get("BLOODPRESSUREHIGH").toString().equals("0")){
                ((EditText)findViewById(R.id.etBloodHighPressure)).setText(resultMap.get("BLOODPRESSUREHIGH").toString());
            }

            if(resultMap.get("BLOODPRESSURELOW") != null && resultMap.get("BLOODPRESSURELOW").toString().length() != 0 && !resultMap.get("BLOODPRESSURELOW").toString().equals("0")){
                ((EditText)findViewById(R.id.etBloodLowPressure)).setText(resultMap.get("BLOODPRESSURELOW").toString());
            }

            // Stored codes 0, 1 and 2 check the minus, plus and plus-plus buttons; any other value
            // leaves the group unchecked, which is saved back as an empty code.
            if(resultMap.get("EDEMA") != null && resultMap.get("EDEMA").toString().length() != 0) {
                if(resultMap.get("EDEMA").toString().equals("0"))      ((RadioButton)findViewById(R.id.rbSwellingTypeMinus)).setChecked(true);
                else if(resultMap.get("EDEMA").toString().equals("1")) ((RadioButton)findViewById(R.id.rbSwellingTypePlus)).setChecked(true);
                else if(resultMap.get("EDEMA").toString().equals("2")) ((RadioButton)findViewById(R.id.rbSwellingTypePlusPlus)).setChecked(true);
            }

            if(resultMap.get("ALBUMIN") != null && resultMap.get("ALBUMIN").toString().length() != 0) {
                if(resultMap.get("ALBUMIN").toString().equals("0"))      ((RadioButton)findViewById(R.id.rbProteinuriaTypeMinus)).setChecked(true);
                else if(resultMap.get("ALBUMIN").toString().equals("1")) ((RadioButton)findViewById(R.id.rbProteinuriaTypePlus)).setChecked(true);
                else if(resultMap.get("ALBUMIN").toString().equals("2")) ((RadioButton)findViewById(R.id.rbProteinuriaTypePlusPlus)).setChecked(true);
            }

            if(resultMap.get("URINE") != null && resultMap.get("URINE").toString().length() != 0) {
                if(resultMap.get("URINE").toString().equals("0"))      ((RadioButton)findViewById(R.id.rbUrinarySugarTypeMinus)).setChecked(true);
                else if(resultMap.get("URINE").toString().equals("1")) ((RadioButton)findViewById(R.id.rbUrinarySugarTypePlus)).setChecked(true);
                else if(resultMap.get("URINE").toString().equals("2")) ((RadioButton)findViewById(R.id.rbUrinarySugarTypePlusPlus)).setChecked(true);
            }

            if(resultMap.get("WEIGHT") != null && resultMap.get("WEIGHT").toString().length() != 0 && !resultMap.get("WEIGHT").toString().equals("0.0")){
                ((EditText)findViewById(R.id.etWeight)).setText(resultMap.get("WEIGHT").toString());
            }

            if(resultMap.get("ECHOIMAGE") != null && resultMap.get("ECHOIMAGE").toString().length() != 0) {
                // currentTime / 120000 is the count of whole two-minute periods, e.g. 240000 and
                // 359999 ms both give 2, so the image URL stays the same within one period and
                // changes after it, bypassing any cache keyed by URL.
                long currentTime = Calendar.getInstance().getTimeInMillis();

                imageView.setImageUrl(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/babyNotebook/uploadImages/" + resultMap.get("ECHOIMAGE") + "?" + (currentTime / 120000L));
            }

            if(resultMap.get("OTHER") != null && resultMap.get("OTHER").toString().length() != 0){
                ((EditText)findViewById(R.id.etCheckupMemo)).setText(resultMap.get("OTHER").toString());
            }
        }

        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so no adjustment
        // is needed here.
        int nYear = calendar.get(Calendar.YEAR);
        int nMonth = calendar.get(Calendar.MONTH);
        int nDate = calendar.get(Calendar.DATE);

        dpdDateInput = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                strYear = String.valueOf(year);
                // onDateSet gives a zero-based month, e.g. 0 for January, so one is added before
                // it is shown and saved.
                strMonth = String.valueOf(month + 1);
                strDay = String.valueOf(dayOfMonth);

                strInputDate = strYear + "/" + strMonth + "/" + strDay;

                Button buttonSet = findViewById(R.id.btnSetMonthDay);
                // The button label is the only place the chosen date is kept for saving; the save
                // listener reads it back from here.
                buttonSet.setText(strInputDate);
            }
        }, nYear, nMonth, nDate);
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
     * Opens the system photo picker limited to images; the chosen image arrives in pickMedia.
     */
    View.OnClickListener imageListener = new View.OnClickListener() {
        public void onClick(View v) {
            pickMedia.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build()
            );
        }
    };

    View.OnClickListener saveListener = new View.OnClickListener() {
        // Set by doInBackground and read by onPostExecute to choose the result message; it lives
        // in the listener, so each save overwrites it.
        int intInputCheck=0;

        @Override
        public void onClick(View v) {
            // Confirmation dialog; the "いいえ" button has no listener and only closes it.
            AlertDialog.Builder dialog = new AlertDialog.Builder(MamaCheckupEditActivity.this);
            dialog.setTitle("確認");
            dialog.setMessage("保存しますか？");
            dialog.setPositiveButton("はい", new CheckDialogOKClickListener());
            dialog.setNegativeButton("いいえ",null);
            dialog.show();
        }

        class CheckDialogOKClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // いろいろ取得
                // 診察年月日 取得
                Button btnSetMonthDay = findViewById(R.id.btnSetMonthDay);
                // Read from the button label rather than strInputDate, so a date loaded in
                // onCreate is saved unchanged when the picker was not used.
                strCheckupDate = btnSetMonthDay.getText().toString();

                // 週数 取得
                EditText etWeeks = findViewById(R.id.etWeeks);
                strWeeks = etWeeks.getText().toString();

                // 子宮長 取得
                EditText etLength = findViewById(R.id.etLength);
                strLength = etLength.getText().toString();

                // 腹囲 取得
                EditText etAbdomenLength = findViewById(R.id.etAbdomenLength);
                strAbdomenLength = etAbdomenLength.getText().toString();

                // 血圧(下) 取得
                EditText etBloodLowPressure = findViewById(R.id.etBloodLowPressure);
                strBloodLowPressure = etBloodLowPressure.getText().toString();

                // 血圧(上) 取得
                EditText etBloodHighPressure = findViewById(R.id.etBloodHighPressure);
                strBloodHighPressure = etBloodHighPressure.getText().toString();

                // 浮腫 取得
                RadioGroup rgSwellingType = findViewById(R.id.rgSwellingType);
                // Reset to "" before the checks so an unchecked group sends an empty code and adds
                // no advice; doUpdate relies on this value never being null.
                strSwellingType = "";
                if(rgSwellingType.getCheckedRadioButtonId() == R.id.rbSwellingTypeMinus) strSwellingType = "-";
                if(rgSwellingType.getCheckedRadioButtonId() == R.id.rbSwellingTypePlus) strSwellingType = "+";
                if(rgSwellingType.getCheckedRadioButtonId() == R.id.rbSwellingTypePlusPlus) strSwellingType = "++";

                // 尿蛋白 取得
                RadioGroup rgProteinuriaType = findViewById(R.id.rgProteinuriaType);
                strProteinuriaType = "";
                if(rgProteinuriaType.getCheckedRadioButtonId() == R.id.rbProteinuriaTypeMinus) strProteinuriaType = "-";
                if(rgProteinuriaType.getCheckedRadioButtonId() == R.id.rbProteinuriaTypePlus) strProteinuriaType = "+";
                if(rgProteinuriaType.getCheckedRadioButtonId() == R.id.rbProteinuriaTypePlusPlus) strProteinuriaType = "++";

                // 尿糖 取得
                RadioGroup rgUrinarySugarType = findViewById(R.id.rgUrinarySugarType);
                strUrinarySugarType = "";
                if(rgUrinarySugarType.getCheckedRadioButtonId() == R.id.rbUrinarySugarTypeMinus) strUrinarySugarType = "-";
                if(rgUrinarySugarType.getCheckedRadioButtonId() == R.id.rbUrinarySugarTypePlus) strUrinarySugarType = "+";
                if(rgUrinarySugarType.getCheckedRadioButtonId() == R.id.rbUrinarySugarTypePlusPlus) strUrinarySugarType = "++";

                // 診察メモ 取得
                EditText etCheckupMemo = findViewById(R.id.etCheckupMemo);
                strCheckupMemo = etCheckupMemo.getText().toString();

                // Runs on the thread pool rather than the default serial executor, so the save
                // does not wait behind other AsyncTasks; all form values were copied above on the
                // UI thread.
                new AsyncTask<Void, Void, Void>() {
                    String result="";
                    protected void onPreExecute() {
                        // Created on the UI thread before the background work starts, so the
                        // spinner is up while the request runs.
                        progressDialog = new ProgressDialog(MamaCheckupEditActivity.this);
                        progressDialog.setTitle("通信中");
                        progressDialog.setMessage("保存中・・・");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                        progressDialog.show();
                    }

                    // バックグラウンド処理
                    protected Void doInBackground(Void... param) {
                        try{
                            File file = null;
                            // Only an image picked on this screen is re-encoded and sent; the
                            // image already on the server is not downloaded or re-sent.
                            if(bm != null){
                                // Scales to 320 wide, keeping the ratio by integer division, e.g.
                                // 640x481 gives 481*320/640 = 240.5, truncated to 240.
                                Bitmap bmIn = bm; // 保存画像を保持
                                // 画像を縮小 width = 320
                                Bitmap bmResize = Bitmap.createScaledBitmap(
                                        bmIn,
                                        320,
                                        bmIn.getHeight() * 320 / bmIn.getWidth(),
                                        false);
                                // A temp file in the app's files directory holds the JPEG so it
                                // can be sent as a file part; any failure here is printed and the
                                // save goes on.
                                try {
                                    // ファイル生成
                                    file = File.createTempFile("temp", ".jpg", getFilesDir());
                                    // 出力ストリーム生成
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    // 画像圧縮
                                    bmResize.compress(Bitmap.CompressFormat.JPEG, 60/* 品質 */, baos/* 出力ストリーム */);
                                    // ファイル出力
                                    FileOutputStream fos = new FileOutputStream(file);
                                    // JPEG quality 60; the whole encoded buffer is written from
                                    // offset 0.
                                    fos.write(baos.toByteArray()/* ByteArrayOutputStream to byte[] */,
                                            0/* 指定されたオフセットで始まるバッファ内のバイトのオフセット */,
                                            baos.toByteArray().length);
                                    fos.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Runs after the image work on the worker thread; a non-zero result
                            // skips the request entirely.
                            intInputCheck = inputCheck();

                            if(intInputCheck == 0) {
                                // Update when the screen was opened with a stored row, insert
                                // otherwise.
                                if(resultMap != null && resultMap.size() != 0) {
                                    result = doUpdate(file);
                                }else{
                                    result = doInsert(file);
                                }
                            }
                        } catch (Exception e){
                        }
                        // If anything above throws, result keeps its empty initial value, which
                        // onPostExecute reports as not completed.
                        return null;
                    }

                    // Returns 1 only when the date label still equals the placeholder text, and 0
                    // otherwise.
                    protected int inputCheck(){
                        // 入力チェック
                        int intInputCheck = 0;

                        // 診察月日が未入力
                        if ("診察月日を入力".equals(strCheckupDate)) {
                            intInputCheck = 1;
                        }

                        return intInputCheck;
                    }

                    // 終了処理
                    protected void onPostExecute(Void param) {
                        // Skips the dialogs when the activity is already closing, since they
                        // cannot be shown on a window that is going away.
                        if(isFinishing() || isDestroyed()) return;
                        progressDialog.dismiss();

                        if(intInputCheck == 0) {
                            // Success means a non-empty body that is not exactly the fail JSON;
                            // null from a non-200 status or an exception counts as failure, and
                            // any other body counts as success.
                            if(result != null && result.length() != 0 && !result.equals("{\"result\":\"fail\"}")){
                                // The OK button goes on to adviseListener, which shows advice or
                                // closes the screen.
                                new AlertDialog.Builder(MamaCheckupEditActivity.this).setMessage("完了しました。").setPositiveButton("OK", adviseListener).show();
                            }else{
                                new AlertDialog.Builder(MamaCheckupEditActivity.this).setMessage("完了できませんでした。").setPositiveButton("OK", null).show();
                            }
                        }else if(intInputCheck == 1){
                            // 保存できません。診察月日を入力してください。
                            new AlertDialog.Builder(MamaCheckupEditActivity.this).setMessage("保存できませんでした。診察月日を入力してください。").setPositiveButton("OK", null).show();
                        }else if(intInputCheck == 2){
                            // 保存できません。浮腫を入力してください。
                            new AlertDialog.Builder(MamaCheckupEditActivity.this).setMessage("保存できませんでした。浮腫を入力してください。").setPositiveButton("OK", null).show();
                        }else if(intInputCheck == 3){
                            // 保存できません。尿蛋白を入力してください。
                            new AlertDialog.Builder(MamaCheckupEditActivity.this).setMessage("保存できませんでした。尿蛋白を入力してください。").setPositiveButton("OK", null).show();
                        }else if(intInputCheck == 4){
                            // 保存できません。尿糖を入力してください。
                            new AlertDialog.Builder(MamaCheckupEditActivity.this).setMessage("保存できませんでした。尿糖を入力してください。").setPositiveButton("OK", null).show();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    /**
     * Builds a multipart POST with each form value as a UTF-8 string part plus the stored
     * credentials and page, sends it, and returns the response body for status 200; any other
     * status, or any exception, gives null. Weight is read straight from its view here rather than
     * from a field.
     */
    public String doInsert(File file){
        try{
            EditText etWeight = findViewById(R.id.etWeight);
            String strWeight = etWeight.getText().toString();

            HttpClient httpClient = HttpClients.createDefault();
            HttpPost httpPost = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/insertMamaCheckup.htm");
            httpPost.setHeader("ClientName", "myojiAndroid");

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();

            builder.addPart("checkupDate", new StringBody(strCheckupDate, Charset.forName("UTF-8")));
            builder.addPart("week", new StringBody(strWeeks, Charset.forName("UTF-8")));
            builder.addPart("wombLength", new StringBody(strLength, Charset.forName("UTF-8")));
            builder.addPart("abdominalGirth", new StringBody(strAbdomenLength, Charset.forName("UTF-8")));
            builder.addPart("bloodPressureLow", new StringBody(strBloodLowPressure, Charset.forName("UTF-8")));
            builder.addPart("bloodPressureHigh", new StringBody(strBloodHighPressure, Charset.forName("UTF-8")));

            // Maps the mark to a code, e.g. "++" to "2"; null or any other value sends an empty
            // code.
            if(strSwellingType == null) builder.addPart("edema", new StringBody("", Charset.forName("UTF-8")));
            else if(strSwellingType.equals("-")) builder.addPart("edema", new StringBody("0", Charset.forName("UTF-8")));
            else if(strSwellingType.equals("+")) builder.addPart("edema", new StringBody("1", Charset.forName("UTF-8")));
            else if(strSwellingType.equals("++")) builder.addPart("edema", new StringBody("2", Charset.forName("UTF-8")));
            else builder.addPart("edema", new StringBody("", Charset.forName("UTF-8")));

            if(strProteinuriaType == null) builder.addPart("albumin", new StringBody("", Charset.forName("UTF-8")));
            else if(strProteinuriaType.equals("-")) builder.addPart("albumin", new StringBody("0", Charset.forName("UTF-8")));
            else if(strProteinuriaType.equals("+")) builder.addPart("albumin", new StringBody("1", Charset.forName("UTF-8")));
            else if(strProteinuriaType.equals("++")) builder.addPart("albumin", new StringBody("2", Charset.forName("UTF-8")));
            else builder.addPart("albumin", new StringBody("", Charset.forName("UTF-8")));

            if(strUrinarySugarType == null) builder.addPart("urine", new StringBody("", Charset.forName("UTF-8")));
            else if(strUrinarySugarType.equals("-")) builder.addPart("urine", new StringBody("0", Charset.forName("UTF-8")));
            else if(strUrinarySugarType.equals("+")) builder.addPart("urine", new StringBody("1", Charset.forName("UTF-8")));
            else if(strUrinarySugarType.equals("++")) builder.addPart("urine", new StringBody("2", Charset.forName("UTF-8")));
            else builder.addPart("urine", new StringBody("", Charset.forName("UTF-8")));

            builder.addPart("weight", new StringBody(strWeight, Charset.forName("UTF-8")));

            builder.addPart("other", new StringBody(strCheckupMemo, Charset.forName("UTF-8")));

            // Attached only when the save task wrote a temp file for a newly picked image.
            if (file!=null) {
                builder.addPart("echoImage", new FileBody(file));
            }

            CheckBox cbDeleteImage = findViewById(R.id.cbDeleteImage);
            // The part is sent only when the box is checked; otherwise it is absent, not "0".
            if (cbDeleteImage.isChecked()) {
                builder.addPart("imageDelete", new StringBody("1", Charset.forName("UTF-8")));
            }

            // email,hashedPasswordのロード
            SharedPreferences sharedPrefs = getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);
            // Credentials come from the app's private preferences and default to "" when not
            // stored.
            String email = sharedPrefs.getString(getText(R.string.email).toString(), "");
            String hashedPassword = sharedPrefs.getString(getText(R.string.hashedPassword).toString(), "");

            builder.addPart("email", new StringBody(email, Charset.forName("UTF-8")));
            builder.addPart("hashedPassword", new StringBody(hashedPassword, Charset.forName("UTF-8")));

            // Sent as a decimal string, e.g. 0 when the screen was opened without a page.
            builder.addPart("page", new StringBody(Integer.toString(page), Charset.forName("UTF-8")));

            httpPost.setEntity(builder.build());

            HttpResponse httpResponse = httpClient.execute(httpPost);
            int responseStatusCode = httpResponse.getStatusLine().getStatusCode();
            // Any status other than 200 is reported as null, the same as an exception.
            if(responseStatusCode != 200){
                return null;
            }

            return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

        } catch (Exception e){
            return null;
        }
    }

    /**
     * Same request as doInsert sent to the update endpoint, with mamaCheckupId added from
     * resultMap. The three marks are compared without a null check because the save listener
     * always sets them to at least "" before this runs.
     */
    public String doUpdate(File file){
        try{
            EditText etWeight = findViewById(R.id.etWeight);
            String strWeight = etWeight.getText().toString();

            HttpClient httpClient = HttpClients.createDefault();
            HttpPost httpPost = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/updateMamaCheckup.htm");
            httpPost.setHeader("ClientName", "myojiAndroid");

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();

            // If MAMACHECKUPID is missing, toString throws and the catch below returns null.
            builder.addPart("mamaCheckupId", new StringBody(resultMap.get("MAMACHECKUPID").toString(), Charset.forName("UTF-8")));

            builder.addPart("checkupDate", new StringBody(strCheckupDate, Charset.forName("UTF-8")));
            builder.addPart("week", new StringBody(strWeeks, Charset.forName("UTF-8")));
            builder.addPart("wombLength", new StringBody(strLength, Charset.forName("UTF-8")));
            builder.addPart("abdominalGirth", new StringBody(strAbdomenLength, Charset.forName("UTF-8")));
            builder.addPart("bloodPressureLow", new StringBody(strBloodLowPressure, Charset.forName("UTF-8")));
            builder.addPart("bloodPressureHigh", new StringBody(strBloodHighPressure, Charset.forName("UTF-8")));

            // "-", "+" and "++" become 0, 1 and 2; "" from an unchecked group sends an empty code.
            if(strSwellingType.equals("-")) builder.addPart("edema", new StringBody("0", Charset.forName("UTF-8")));
            else if(strSwellingType.equals("+")) builder.addPart("edema", new StringBody("1", Charset.forName("UTF-8")));
            else if(strSwellingType.equals("++")) builder.addPart("edema", new StringBody("2", Charset.forName("UTF-8")));
            else builder.addPart("edema", new StringBody("", Charset.forName("UTF-8")));

            if(strProteinuriaType.equals("-")) builder.addPart("albumin", new StringBody("0", Charset.forName("UTF-8")));
            else if(strProteinuriaType.equals("+")) builder.addPart("albumin", new StringBody("1", Charset.forName("UTF-8")));
            else if(strProteinuriaType.equals("++")) builder.addPart("albumin", new StringBody("2", Charset.forName("UTF-8")));
            else builder.addPart("albumin", new StringBody("", Charset.forName("UTF-8")));

            if(strUrinarySugarType.equals("-")) builder.addPart("urine", new StringBody("0", Charset.forName("UTF-8")));
            else if(strUrinarySugarType.equals("+")) builder.addPart("urine", new StringBody("1", Charset.forName("UTF-8")));
            else if(strUrinarySugarType.equals("++")) builder.addPart("urine", new StringBody("2", Charset.forName("UTF-8")));
            else builder.addPart("urine", new StringBody("", Charset.forName("UTF-8")));

            builder.addPart("weight", new StringBody(strWeight, Charset.forName("UTF-8")));

            builder.addPart("other", new StringBody(strCheckupMemo, Charset.forName("UTF-8")));

            if (file!=null) {
                builder.addPart("echoImage", new FileBody(file));
            }

            CheckBox cbDeleteImage = findViewById(R.id.cbDeleteImage);
            if (cbDeleteImage.isChecked()) {
                builder.addPart("imageDelete", new StringBody("1", Charset.forName("UTF-8")));
            }

            // email,hashedPasswordのロード
            SharedPreferences sharedPrefs = getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);
            String email = sharedPrefs.getString(getText(R.string.email).toString(), "");
            String hashedPassword = sharedPrefs.getString(getText(R.string.hashedPassword).toString(), "");

            builder.addPart("email", new StringBody(email, Charset.forName("UTF-8")));
            builder.addPart("hashedPassword", new StringBody(hashedPassword, Charset.forName("UTF-8")));

            builder.addPart("page", new StringBody(Integer.toString(page), Charset.forName("UTF-8")));

            httpPost.setEntity(builder.build());

            HttpResponse httpResponse = httpClient.execute(httpPost);
            int responseStatusCode = httpResponse.getStatusLine().getStatusCode();
            if(responseStatusCode != 200){
                return null;
            }

            return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

        } catch (Exception e){
            return null;
        }
    }

    /**
     * Builds advice from the three marks in order swelling, protein, sugar; an empty mark adds
     * nothing. When no mark was set the screen closes at once; otherwise the advice dialog is
     * shown and closing it finishes the activity.
     */
    DialogInterface.OnClickListener adviseListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int whichButton) {
            String message = "";
            if(strSwellingType != null) {
                if (strSwellingType.equals("-")) {
                    message += "浮腫が―の方：\n問題ありません。\n\n";
                } else if (strSwellingType.equals("+")) {
                    message += "浮腫が＋の方：\n少し塩分を控えましょう。\n\n";
                } else if (strSwellingType.equals("++")) {
                    message += "浮腫が＋＋の方：\n無理をするとむくみがひどくなります。休養も摂るようにしましょう。\n\n";
                }
            }

            if(strProteinuriaType != null) {
                if (strProteinuriaType.equals("-")) {
                    message += "尿蛋白が―の方：\n問題ありません。\n\n";
                } else if (strProteinuriaType.equals("+")) {
                    message += "尿蛋白が＋の方：\n膀胱炎などないか、調べてみましょう。\n\n";
                } else if (strProteinuriaType.equals("++")) {
                    message += "尿蛋白が＋＋の方：\n病院で相談してみましょう。\n\n";
                }
            }

            if(strUrinarySugarType != null) {
                if (strUrinarySugarType.equals("-")) {
                    message += "尿糖が―の方：\n問題ありません。\n\n";
                } else if (strUrinarySugarType.equals("+")) {
                    message += "尿糖が＋の方：\n2-3回続くようなら血液検査を受けましょう。\n\n";
                } else if (strUrinarySugarType.equals("++")) {
                    message += "尿糖が＋＋の方：\n病院で食べ物についての注意を聞いてみましょう。\n\n";
                }
            }

            if(message.length() != 0) {
                // A credit line is appended only when there is some advice to show.
                message += "\n【監修:産婦人科医 山田 太郎先生】";

                AlertDialog.Builder dialog = new AlertDialog.Builder(MamaCheckupEditActivity.this);
                dialog.setMessage(message);
                // Closing the advice dialog finishes the activity through
                // CheckDialogFinishClickListener.
                dialog.setPositiveButton("閉じる",new CheckDialogFinishClickListener());
                dialog.show();
            }else{
                // 終了
                finish();
            }
        }
    };

    /**
     * Ends the screen when the advice dialog is closed.
     */
    class CheckDialogFinishClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            //AlertDialogから呼び出されるメソッド。
            finish();
        }
    }

    // カメラ＆ギャラリー
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                uri -> {
                    // A null uri means the picker was closed without a choice, and bm and the view
                    // are left as they were.
                    if (uri != null){
                        try {
                            ParcelFileDescriptor  pfDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                            // The full image is decoded first, then replaced by a 640-wide copy;
                            // EXIF rotation is not applied on this path.
                            bm = BitmapFactory.decodeFileDescriptor(pfDescriptor.getFileDescriptor());

                            pfDescriptor.close();

                            ImageView imageView = findViewById(R.id.imageView);

                            // Keeps the ratio by integer division, e.g. 4000x3000 gives
                            // 3000*640/4000 = 480 high.
                            Bitmap bmIn = bm; // 保存画像を保持
                            // 画像を縮小 width = 640
                            bm = Bitmap.createScaledBitmap(
                                    bm,
                                    640,
                                    bmIn.getHeight() * 640 / bmIn.getWidth(),
                                    false);

                            imageView.setImageBitmap(bm);

                        } catch (Exception e) {
                            // Failures are printed; bm keeps whatever was assigned before the
                            // failure.
                            e.printStackTrace();
                        }
                    }
                });

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result is handled; its data is expected to carry the image uri.
        if (resultCode == RESULT_OK) {
            //レスポンスデータをContentResolver経由でInputStreamに変換

            try{
                InputStream in = getContentResolver().openInputStream(data.getData());

                //InputStreamをBitmapに
                bm = BitmapFactory.decodeStream(in);
                in.close();

                ContentResolver cr = getContentResolver();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor c = null;
                // A provider without a file path column refuses the query; the image is then not turned.
                try {
                    c = cr.query(data.getData(), filePathColumn, null, null, null);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // A provider may give no cursor or no file path; the image is then not rotated.
                String path = c != null && c.moveToFirst() ? c.getString(0) : null;
                if(c != null) c.close();

                UrlImageView imageView = findViewById(R.id.imageView);
                // Rotation in degrees taken from the EXIF tag; it stays 0 for normal, undefined or
                // any other value.
                int orientation = 0;

                // 画像の向き　取得
                ExifInterface ei = path == null ? null : new ExifInterface(path);
                int exifOrientation = ei == null ? ExifInterface.ORIENTATION_UNDEFINED : ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (exifOrientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        orientation = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        orientation = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        orientation = 270;
                        break;

                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                }

                Matrix mat = new Matrix();
                // A rotation of 0 leaves the matrix as identity, so the bitmap below is only
                // copied.
                mat.postRotate(orientation);

                //BitmapをImageViewに設定（画像の回転を考慮）
                Bitmap bmIn = bm; // 保存画像を保持
                // 画像を縮小 width = 320
                bmIn = Bitmap.createScaledBitmap(
                        bmIn,
                        320,
                        bm.getHeight() * 320 / bm.getWidth(),
                        false);
                bm = bmIn;
                // The rotated copy replaces bm, with filtering on for the turned pixels.
                bm = Bitmap.createBitmap(bmIn, 0, 0, bmIn.getWidth(), bm.getHeight(), mat, true);
                imageView.setImageBitmap(bm);
            } catch (FileNotFoundException e){
                e.printStackTrace();
            } catch (IOException e){
                e.printStackTrace();
            }
        }


    }

    /**
     * Opens the shared date dialog; its callback writes the chosen date onto the button.
     */
    class SetInputMonthDay implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //ダイアログを表示
            dpdDateInput.show();
        }
    }

}
