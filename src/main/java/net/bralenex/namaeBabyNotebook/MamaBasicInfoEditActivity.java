/*
 * Lets the user view and edit a height, weight, blood type and photo record for the `page` passed
 * in the launch intent, loading current values from the server and posting changes back. When the
 * intent carries a nonzero page, onCreate shows a progress dialog and starts a thread on run. That
 * thread calls doGet, stores the body in jsonData and signals handler, which parses it with
 * parseJSON, fills the form or shows a placeholder, and dismisses the dialog. Tapping the image
 * opens the photo picker, whose callback keeps a scaled picture in `bitmap`. Tapping save asks for
 * confirmation, copies the radio group into strBloodType, and runs an AsyncTask that writes
 * `bitmap` to a temporary JPEG and calls doPost with it. Both requests send the email and
 * hashedPassword from shared preferences, and progressDialog is shared by the loading and saving
 * paths.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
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
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;
import cz.msebera.android.httpclient.entity.mime.content.StringBody;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so the activity itself is the body of the loading thread started in
 * onCreate; run does blocking HTTP and must stay off the main thread.
 */
public class MamaBasicInfoEditActivity extends TemplateActivity implements Runnable {

    // イメージ選択画面の呼び出し時に使う定数
    static final int REQUEST_CODE = 1;
    /**
     * Last picture chosen by the user, already scaled; while it is null, a save sends no image
     * part.
     */
    private Bitmap bitmap = null;
    /**
     * Reassigned by the loading path and by every save, so each dismiss call acts on whichever
     * dialog was created most recently.
     */
    private ProgressDialog progressDialog;
    /**
     * Written by the background thread before the handler message is sent and read only inside
     * handleMessage on the main thread; it is null when doGet failed.
     */
    private String jsonData;
    private EditText etHeight, etWeight;
    // 何人目の子供か
    private int page;
    // 血液型
    private String strBloodType = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ダイアログ表示時にソフトキーボードが自動的に出てしまうのを抑止する
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // レイアウトの設定
        setContentView(R.layout.mama_basic_edit);

        // getInt returns 0 when the key is absent, so a missing or zero page skips the load
        // entirely; page then stays 0, which is also what the title shows and what a later save
        // sends.
        if(this.getIntent().getExtras() != null && this.getIntent().getExtras().getInt("page") != 0) {
            // ママの基本情報取得
            page = this.getIntent().getExtras().getInt("page");
            progressDialog = new ProgressDialog(MamaBasicInfoEditActivity.this);
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            // The thread runs this activity's run method, and the result returns to the main
            // thread through handler.
            Thread thread = new Thread(this);
            thread.start();
        }
        TextView textView = findViewById(R.id.title);
        // Appends the page number in full-width parentheses to the layout's title text, so page 2
        // gives the title followed by （2人目）.
        textView.setText(textView.getText() + "（" + page + "人目）");

        ((UrlImageView)findViewById(R.id.imageView)).setOnClickListener(imageListener);
        ((Button)findViewById(R.id.saveButton)).setOnClickListener(saveListener);

        // Cached for handleMessage; doPost looks the same views up again by id.
        etHeight = (EditText) findViewById(R.id.editHeight);
        etWeight = (EditText) findViewById(R.id.editWeight);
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
    public void run() {
        // doGet blocks here on the network; sendEmptyMessage then hands control to handler, which
        // runs on the main thread where views may be touched.
        jsonData = doGet();
        handler.sendEmptyMessage(0);
    }

    /**
     * A Handler built with the no-argument constructor binds to the looper of the thread that
     * creates the activity, which is the main thread, so handleMessage may update views.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            // The activity may have been closed while the request ran; in that case no view or
            // dialog is touched.
            if(isFinishing() || isDestroyed()) return;
            // A null body (network error or non-200 status), an empty body, or the literal text
            // fail all fall through to the placeholder branch at the bottom; any other body goes
            // to parseJSON.
            if (jsonData != null && jsonData.length() != 0 && !jsonData.equals("fail")) {
                Map<String, String> map = parseJSON(jsonData);
                // null means the body was not a JSON object or lacked one of the keys. A value
                // of "0.0" for height or weight is treated as unset and leaves the field blank.
                if(map != null && map.size() != 0) {
                    // JSONデータを使用した処理
                    if(!map.get("HEIGHT").equals("0.0"))
                        etHeight.setText(map.get("HEIGHT"));
                    // Same rule as height: a stored 0.0 leaves the field empty so the hint shows
                    // instead of a zero.
                    if(!map.get("WEIGHT").equals("0.0"))
                        etWeight.setText(map.get("WEIGHT"));

                    // MAMAIMAGE decides the image source. After that, BLOODTYPE checks one of four
                    // radio buttons, and any other value, including an empty one, leaves the group
                    // as the layout set it.
                    UrlImageView imageView = (UrlImageView) findViewById(R.id.imageView);
                    // A non-empty file name is loaded from the server's upload folder. The current
                    // time in milliseconds is appended as a query string, so each load requests a
                    // URL that differs from any earlier one.
                    if (map.get("MAMAIMAGE") != null && map.get("MAMAIMAGE").toString().length() != 0) {
                        Calendar cal = Calendar.getInstance();
                        long time = cal.getTimeInMillis();
                        imageView.setImageUrl(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/babyNotebook/uploadImages/" + map.get("MAMAIMAGE").toString() + "?" + time);
                    } else {
                        // Placeholder path: the noimage drawable is scaled to 240 px wide, keeping
                        // its aspect ratio, so a 480x360 source becomes 240x180 (360*240/480). The
                        // identity matrix in createBitmap leaves the image unrotated. The same
                        // block is repeated in both failure branches below.
                        imageView.setImageResource(R.drawable.noimage);
                        Matrix matrix = new Matrix();
                        Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
                        image = Bitmap.createScaledBitmap(image, 240, image.getHeight() * 240 / image.getWidth(), false);
                        image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                        imageView.setImageBitmap(image);
                    }

                    // 血液型の取得
                    if(map.get("BLOODTYPE").equals("A")) {
                        ((RadioButton) findViewById(R.id.rbBloodTypeA)).setChecked(true);
                    } else if(map.get("BLOODTYPE").equals("B")) {
                        ((RadioButton) findViewById(R.id.rbBloodTypeB)).setChecked(true);
                    } else if(map.get("BLOODTYPE").equals("AB")) {
                        ((RadioButton) findViewById(R.id.rbBloodTypeAB)).setChecked(true);
                    } else if(map.get("BLOODTYPE").equals("O")) {
                        ((RadioButton) findViewById(R.id.rbBloodTypeO)).setChecked(true);
                    }
                }else{
                    // 取得に失敗した場合
                    UrlImageView imageView = (UrlImageView) MamaBasicInfoEditActivity.this.findViewById(R.id.imageView);
                    // Reached when parseJSON returned null; it shows the same placeholder as
                    // above.
                    imageView.setImageResource(R.drawable.noimage);
                    Matrix matrix = new Matrix();
                    Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
                    image = Bitmap.createScaledBitmap(image, 240, image.getHeight() * 240 / image.getWidth(), false);
                    image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                    imageView.setImageBitmap(image);

                }
            } else {
                // 取得に失敗した場合
                UrlImageView imageView = (UrlImageView) MamaBasicInfoEditActivity.this.findViewById(R.id.imageView);
                imageView.setImageResource(R.drawable.noimage);
                Matrix matrix = new Matrix();
                Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
                image = Bitmap.createScaledBitmap(image, 240, image.getHeight() * 240 / image.getWidth(), false);
                image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                imageView.setImageBitmap(image);

            }
            // Every branch that gets past the isFinishing check ends here, so the loading dialog
            // from onCreate is dismissed on both success and failure.
            progressDialog.dismiss();
        }
    };

    /**
     * Values are stored via toString, so numbers come back as text such as "155.0". On a
     * JSONException (not a JSON object, or a key missing) it returns null.
     */
    public Map<String, String> parseJSON(String jsonData) {
        Map<String, String> map = new HashMap<>();
        //jsonデータを解析する
        try {
            JSONObject rootObject = new JSONObject(jsonData);
            // JSONObject.get throws for a missing key, so a body lacking any one of the four keys
            // yields null rather than a partial map.
            map.put("MAMAIMAGE", rootObject.get("MAMAIMAGE").toString());
            map.put("HEIGHT", rootObject.get("HEIGHT").toString());
            map.put("WEIGHT", rootObject.get("WEIGHT").toString());
            map.put("BLOODTYPE", rootObject.get("BLOODTYPE").toString());
        } catch (JSONException e) {
            return null;
        }
        return map;
    }

    /**
     * Posts email, hashedPassword and page as a UTF-8 form, with empty strings for credentials
     * absent from preferences, and returns the response body. A non-200 status is turned into an
     * exception at the throw, so it ends in the same null return as a network error.
     */
    public String doGet() {
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));
            params.add(new BasicNameValuePair("page", Integer.toString(page)));
            String URL = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/mamaBasicInfoJSON.htm";
            HttpPost request = new HttpPost(URL);
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            // The same ClientName header is sent with the save request in doPost.
            request.setHeader("ClientName", "myojiAndroid");
            // A new client is created on every call, so nothing is shared between a load and a
            // save.
            HttpClient httpClient = HttpClients.createDefault();
            HttpResponse response = httpClient.execute(request);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new Exception("");
            }
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    View.OnClickListener imageListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Opens the system photo picker limited to images; the chosen item arrives in the
            // pickMedia callback, not in onActivityResult.
            pickMedia.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        }
    };

    View.OnClickListener saveListener = new View.OnClickListener() {
        public void onClick(View v) {
            // 保存確認ダイアログ
            AlertDialog.Builder dialog = new AlertDialog.Builder(MamaBasicInfoEditActivity.this);
            dialog.setTitle("確認");
            dialog.setMessage("保存しますか？");
            // Only the positive button continues to the save; the negative button has no listener,
            // so it just closes the dialog.
            dialog.setPositiveButton("はい", new CheckDialogOKClickListener());
            dialog.setNegativeButton("いいえ", null);
            dialog.show();
        }
        class CheckDialogOKClickListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int which) {
                // 選択した血液型を取得する
                RadioGroup rgBloodType = ((RadioGroup) findViewById(R.id.rgBloodType));
                // Four independent checks. If no button is checked, strBloodType keeps its
                // previous value, which is initially an empty string.
                if(rgBloodType.getCheckedRadioButtonId() == R.id.rbBloodTypeA) {
                    strBloodType = "A";
                }
                if(rgBloodType.getCheckedRadioButtonId() == R.id.rbBloodTypeB) {
                    strBloodType = "B";
                }
                if(rgBloodType.getCheckedRadioButtonId() == R.id.rbBloodTypeAB) {
                    strBloodType = "AB";
                }
                if(rgBloodType.getCheckedRadioButtonId() == R.id.rbBloodTypeO) {
                    strBloodType = "O";
                }
                // 非同期処理を行う
                new AsyncTask<Void, Void, Void>() {
                    // Set by doInBackground on the worker thread and read in onPostExecute, which
                    // AsyncTask runs after it on the main thread. The empty default counts as
                    // failure if an exception occurs before doPost returns. The task is started on
                    // the thread pool executor, so it does not wait behind other AsyncTasks on the
                    // default serial executor.
                    String result = "";

                    @Override
                    protected void onPreExecute() {
                        // Created on the main thread before the background work starts; it
                        // replaces whatever dialog the field held before.
                        progressDialog = new ProgressDialog(MamaBasicInfoEditActivity.this);
                        progressDialog.setTitle("通信中");
                        progressDialog.setMessage("保存中・・・");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // file stays null when no picture was chosen, and doPost then omits
                            // the image part. The picked bitmap, already 640 wide, is reduced to
                            // 320 wide with its aspect ratio kept, so 640x480 becomes 320x240
                            // (480*320/640).
                            File file = null;
                            // 画像があれば受け取る
                            if (bitmap != null) {
                                // 320pxまで縮小する
                                Bitmap image = Bitmap.createScaledBitmap(bitmap, 320, bitmap.getHeight() * 320 / bitmap.getWidth(), false);
                                try {
                                    // 保存するファイルを作る
                                    file = File.createTempFile("temp", ".jpg", getFilesDir());
                                    // The JPEG is first compressed into memory at quality 60 and
                                    // then written in one call. The file is in the app's private
                                    // files directory, under a unique name generated from the temp
                                    // prefix and .jpg suffix.
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    // 画質60%で保存する
                                    image.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                                    FileOutputStream fos = new FileOutputStream(file);
                                    // 内部ストレージに保存する
                                    fos.write(baos.toByteArray(), 0, (baos.toByteArray()).length);
                                    fos.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // 画像送信処理
                            result = doPost(file);
                        } catch (Exception e) {
                        }
                        // The return value is unused; the outcome reaches onPostExecute only
                        // through result.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void param) {
                        // If the activity is closing, neither the dialog nor the result alert is
                        // touched.
                        if(isFinishing() || isDestroyed()) return;
                        progressDialog.dismiss();
                        // Success means a non-empty body other than the exact text
                        // {"result":"fail"}. Any other body counts as success, including JSON with
                        // a different spacing.
                        if (result != null && result.length() != 0 && !result.equals("{\"result\":\"fail\"}")) {
                            // On success, OK ends the activity through
                            // CheckDialogFinishClickListener; on failure, the user stays on the
                            // filled form and can save again.
                            new AlertDialog.Builder(MamaBasicInfoEditActivity.this)
                                    .setMessage("完了しました。")
                                    .setPositiveButton("OK", new MamaBasicInfoEditActivity.CheckDialogFinishClickListener()).show();
                        } else {
                            new AlertDialog.Builder(MamaBasicInfoEditActivity.this)
                                    .setMessage("完了できませんでした。")
                                    .setPositiveButton("OK", null).show();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    // DialogInterfaceを実装したリスナ
    class CheckDialogFinishClickListener implements DialogInterface.OnClickListener {
        /**
         * Ends this activity once the user has acknowledged a successful save.
         */
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    }

    /**
     * Runs on the AsyncTask worker thread and reads the EditTexts and check box there. Height and
     * weight are sent exactly as typed, including empty text. It returns the body, or null on a
     * non-200 status or any exception.
     */
    public String doPost(File file) {
        try {
            // 身長
            String height = ((EditText) findViewById(R.id.editHeight)).getText().toString();
            // 体重
            String weight = ((EditText) findViewById(R.id.editWeight)).getText().toString();
            // 血液型
            String bloodType = strBloodType;

            HttpClient httpClient = HttpClients.createDefault();
            HttpPost request = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/saveMamaBasicInfo.htm");
            request.setHeader("ClientName", "myojiAndroid");

            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.addPart("height", new StringBody(height, Charset.forName("UTF-8")));
            multipartEntityBuilder.addPart("weight", new StringBody(weight, Charset.forName("UTF-8")));
            multipartEntityBuilder.addPart("bloodType", new StringBody(bloodType, Charset.forName("UTF-8")));

            // The mamaImage part is added only when doInBackground managed to create a file.
            if(file != null) {
                // INPUT FILE からのファイル
                multipartEntityBuilder.addPart("mamaImage", new FileBody(file));
            }

            // 画像を削除するかどうか
            if(((CheckBox)findViewById(R.id.cbDeleteImage)).isChecked()){
                // The imageDelete flag is added only when the box is checked, and it does not
                // depend on whether a new image is attached, so one request can carry both.
                multipartEntityBuilder.addPart("imageDelete", new StringBody("1", Charset.forName("UTF-8")));
            }

            SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            multipartEntityBuilder.addPart("email", new StringBody(prefs.getString(getText(R.string.email).toString(), ""), Charset.forName("UTF-8")));
            multipartEntityBuilder.addPart("hashedPassword", new StringBody(prefs.getString(getText(R.string.hashedPassword).toString(), ""), Charset.forName("UTF-8")));
            // Sends the same page value that doGet used, so the save targets the record that was
            // loaded.
            multipartEntityBuilder.addPart("page", new StringBody(Integer.toString(page)));

            request.setEntity(multipartEntityBuilder.build());

            HttpResponse response = httpClient.execute(request);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any successful result whose data holds a content URI is
        // handled as an image.
        if (resultCode == RESULT_OK) {
            InputStream inputStream;
            try {
                // bitmapを取得する。
                inputStream = getContentResolver().openInputStream(data.getData());
                // The full-size image is decoded first; the file path is looked up afterwards only
                // to read its EXIF orientation.
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();

                // 画像のパスを取り出す。
                String path;
                ContentResolver resolver = getContentResolver();
                String[] columns = {MediaStore.Images.Media.DATA};
                Cursor cursor = null;
                // A provider without a file path column refuses the query; the image is then not turned.
                try {
                    cursor = resolver.query(data.getData(), columns, null, null, null);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // A provider may give no cursor or no file path; the picture is then not rotated.
                path = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
                if (cursor != null) cursor.close();

                // imageViewにbitmapを表示する。
                UrlImageView imageView = (UrlImageView) findViewById(R.id.imageView);

                // 撮影時の画像方向を変換する
                ExifInterface exifInterface = path == null ? null : new ExifInterface(path);
                // With no path, the orientation stays undefined and no rotation is applied.
                int orientation = exifInterface == null ? ExifInterface.ORIENTATION_UNDEFINED : exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                int rotateAngle = 0;
                // Only the three plain rotations map to angles. Flipped, transposed and undefined
                // orientations leave 0, and postRotate(0) is the identity.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: rotateAngle = 90; break;//右に90°
                    case ExifInterface.ORIENTATION_ROTATE_180: rotateAngle = 180; break;//180°
                    case ExifInterface.ORIENTATION_ROTATE_270: rotateAngle = 270; break;//左に90°
                }
                //画像の回転情報を作成
                Matrix matrix = new Matrix();
                // Scaling happens before rotation, so a 4000x3000 photo tagged 90° becomes 320x240
                // and then 240x320 after turning.
                matrix.postRotate(rotateAngle);

                // WIDTH=320に合わせて縮小する
                bitmap = Bitmap.createScaledBitmap(bitmap, 320, bitmap.getHeight() * 320 / bitmap.getWidth(), false);
                // 撮影時の向きに合わせて回転する
                bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        matrix,
                        true);
                // The rotated bitmap also stays in the field, so a later save uploads this
                // version.
                imageView.setImageBitmap(bitmap);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // PhotoPicker ActivityResultLauncher
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                // Callback is invoked after the user selects a media item or closes the
                // photo picker.
                if (uri != null) {
                    // The picture is read through a file descriptor from the content resolver, and
                    // no EXIF rotation is applied on this path.
                    try {
                        // 選択された画像を取得する
                        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        // If the data cannot be decoded, the result is null; the scaling below
                        // then throws, the catch prints it, and the field stays null.
                        bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                        parcelFileDescriptor.close();
                        ImageView imageView = (ImageView)findViewById(R.id.imageView);
                        // 横幅640pxで表示
                        bitmap = Bitmap.createScaledBitmap(bitmap, 640, bitmap.getHeight() * 640 / bitmap.getWidth(), false);
                        // Scaled to 640 px wide with its aspect ratio kept, so 1280x960 becomes
                        // 640x480; a save later halves it to 320 wide before upload.
                        imageView.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
}
