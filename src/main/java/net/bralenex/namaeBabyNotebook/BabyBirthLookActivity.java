/*
 * Shows one birth record of the baby notebook. Each time the screen resumes, it shows a spinner
 * dialog and fetches the user's record list from the server on a worker thread. It then hands the
 * reply to a main-thread Handler, which picks the record whose PAGE equals position + 1 and fills
 * the sex, height, weight, chest and head fields and the birth image. The reply travels through
 * the responseText field: run writes it, and the handler reads it after run sends its message. The
 * edit button passes page and the chosen record on to BabyBirthEditActivity. The class also scales
 * and rotates an image returned to onActivityResult, and can post a multipart save request
 * carrying the credentials stored in shared preferences.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.sharakova.android.urlimageview.UrlImageView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implementing Runnable lets the activity itself be the body of the fetch thread started in
 * onResume.
 */
public class BabyBirthLookActivity extends TemplateActivity implements Runnable{
    private AdView adView;
    /**
     * strImageFileName starts empty, so the handler hides the image view unless a selected record
     * supplies a BABYBIRTHIMAGE value.
     */
    private String strImageFileName = "", strWeight, strHeight, strSexType;
    private Bitmap bitmap = null;
    private ProgressDialog progressDialog;
    /**
     * Written by run on the worker thread and read by the handler once the message arrives; null
     * means the request failed.
     */
    String responseText;
    List<HashMap<String, String>> result;
    /**
     * page and position stay 0 unless the launching intent carries a non-zero page; the handler
     * matches position + 1 against each record's PAGE.
     */
    int page, position;
    HashMap resultMap;
    /**
     * The record whose PAGE matched. It is never cleared between fetches, so a reply with no match
     * keeps the earlier record. This is also what the edit button sends on.
     */
    HashMap<String, String> selectedRecord;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.baby_birth_look);
        // A page of 0 counts as absent, so position is read only when page is non-zero. For
        // example, extras with page 0 and position 3 leave both fields at 0.
        if (getIntent().getExtras()!=null && getIntent().getExtras().getInt("page")!=0){
            page = getIntent().getExtras().getInt("page");
            position = getIntent().getExtras().getInt("position");
        }
        Button editButton  = (Button)findViewById(R.id.editButton);
        editButton.setOnClickListener(editListener);
        // バナー表示処理
        adView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The AdView from the layout is removed and a new AdView goes into the same parent. Its ad
        // unit and size are set before loadAd is called.
        ViewGroup adViewContainer = (ViewGroup) adView.getParent();
        adViewContainer.removeView(adView);
        adView = new AdView(this);
        // バナーのID指定
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdSize adSize = getAdSize();
        // バナーサイズの指定
        adView.setAdSize(adSize);
        adViewContainer.addView(adView);
        // 広告読み込み
        adView.loadAd(adRequest);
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
    public void onResume(){
        super.onResume();
        adView.resume();
        // 前回の取得がまだ終わっていなければ、その取得にダイアログを閉じさせる
        if (progressDialog != null && progressDialog.isShowing()) return;
        // プログレスダイアログ表示
        progressDialog = new ProgressDialog(BabyBirthLookActivity.this);
        // タイトル
        progressDialog.setTitle("通信中");
        // メッセージ
        progressDialog.setMessage("データ取得中・・・");
        // スタイル：スピナー
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // 確定（false）：不確定（true）
        progressDialog.setIndeterminate(false);
        // Reaching this point means no earlier fetch is still open. Each such resume starts one
        // new thread, and the handler dismisses this dialog when that thread's reply is processed.
        progressDialog.show();
        // 別スレッドで通信処理を行う
        Thread thread = new Thread(this);
        thread.start();
    }

    @Override
    public void onPause(){
        adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy(){
        adView.destroy();
        super.onDestroy();
    }

    // 通信処理
    public void run(){
        // 通信処理（Webサーバからデータを取得）
        responseText = doGet();
        // The empty message only signals completion; the handler reads the reply from
        // responseText, which is assigned before this send.
        handler.sendEmptyMessage(0);
    }

    private Handler handler = new Handler(){
        public void handleMessage(Message msg){
            // A reply that arrives while the activity is finishing or destroyed is dropped without
            // touching any view, and the dialog is not dismissed.
            if (isFinishing() || isDestroyed()) return;
            String ERROR = "fail";
            // Null from a failed request, empty text and the literal fail all skip parsing; the
            // dialog is still dismissed at the end.
            if(responseText != null && responseText.length() != 0 && !responseText.equals(ERROR)){
                // 通信成功
                result = parseJSON(responseText);
                try{
                    // result.get(position) throws when position is not below the list size, and
                    // the empty catch then skips all display. For example, position 2 with a
                    // two-record list goes straight to the dismiss.
                    if (result.get(position) != null && result.size() != 0){
                        if (result != null && result.size() != 0) {
                            for (HashMap<String, String> record : result) {
                                // PAGE is 1-based while position is 0-based, so position 0 selects
                                // the record whose PAGE is 1. If several records match, the last
                                // one wins.
                                if (record.get("PAGE").equals(Integer.toString(position + 1))) {
                                    selectedRecord = record;
                                }
                            }
                        }
                        if (selectedRecord != null && selectedRecord.size() != 0){
                            strImageFileName = selectedRecord.get("BABYBIRTHIMAGE").toString();
                            // A SEX of 0 and 1 each pick one of the two labels; any other value
                            // blanks the field.
                            if (selectedRecord.get("SEX").equals("0"))
                                ((TextView)findViewById(R.id.sex)).setText("男の子");
                            else if (selectedRecord.get("SEX").equals("1"))
                                ((TextView)findViewById(R.id.sex)).setText("女の子");
                            else
                                ((TextView)findViewById(R.id.sex)).setText("");
                            // parseJSON stores a JSON null as the text null, and that leaves the
                            // field's current text untouched, while a stored 0.0 clears the field.
                            // The same rule repeats for weight, chest and head.
                            if (selectedRecord.get("HEIGHT") != null && !selectedRecord.get("HEIGHT").toString().equals("null")) {
                                if (selectedRecord.get("HEIGHT").toString().equals("0.0"))
                                    ((TextView)findViewById(R.id.height)).setText("");
                                else
                                    ((TextView)findViewById(R.id.height)).setText(selectedRecord.get("HEIGHT").toString());
                            }
                            if (selectedRecord.get("WEIGHT") != null && !selectedRecord.get("WEIGHT").toString().equals("null")) {
                                if (selectedRecord.get("WEIGHT").toString().equals("0.0"))
                                    ((TextView)findViewById(R.id.weight)).setText("");
                                else
                                    ((TextView)findViewById(R.id.weight)).setText(selectedRecord.get("WEIGHT").toString());
                            }
                            if (selectedRecord.get("CHEST") != null && !selectedRecord.get("CHEST").toString().equals("null")) {
                                if (selectedRecord.get("CHEST").toString().equals("0.0"))
                                    ((TextView)findViewById(R.id.chest)).setText("");
                                else
                                    ((TextView)findViewById(R.id.chest)).setText(selectedRecord.get("CHEST").toString());
                            }
                            if (selectedRecord.get("HEAD") != null && !selectedRecord.get("HEAD").toString().equals("null")) {
                                if (selectedRecord.get("HEAD").toString().equals("0.0"))
                                    ((TextView) findViewById(R.id.head)).setText("");
                                else
                                    ((TextView) findViewById(R.id.head)).setText(selectedRecord.get("HEAD").toString());
                            }
                        }
                        // 画像表示処理
                        if (strImageFileName.equals("")){
                            // 画像が無い場合は非表示
                            ((UrlImageView)findViewById(R.id.imageView)).setVisibility(View.GONE);
                        }else{
                            // Dividing milliseconds by 120000 gives a number that rises once every
                            // two minutes; for example, 240000 ms gives 2. Appended as a query
                            // string, it keeps the image URL the same within each two-minute
                            // window and changes it after.
                            long time= Calendar.getInstance().getTimeInMillis()/(1000*60*2);
                            ((UrlImageView)findViewById(R.id.imageView)).setImageUrl(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/babyNotebook/uploadImages/"+strImageFileName+"?"+time);
                            ((UrlImageView)findViewById(R.id.imageView)).setVisibility(View.VISIBLE);
                        }
                    }
                }catch(Exception e){
                }
            }
            // Reached on every path once the activity is still alive, including failed replies and
            // exceptions swallowed by the catch above.
            progressDialog.dismiss();
        }
    };

    /**
     * Sends page and the current selectedRecord, which is null if no reply has matched a record
     * yet.
     */
    OnClickListener editListener = new OnClickListener(){
        public void onClick(View v) {
            Intent intent = new Intent(BabyBirthLookActivity.this, BabyBirthEditActivity.class);
            intent.putExtra("page", page);
            intent.putExtra("resultMap", selectedRecord);
            startActivity(intent);
        }
    };

    // 通信処理（POST）
    public String doGet(){
        try{
            ArrayList<NameValuePair> params = new ArrayList<>();
            SharedPreferences data = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
            // Missing preferences fall back to empty strings, so the request is still sent without
            // stored credentials.
            params.add(new BasicNameValuePair("email", data.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", data.getString(getText(R.string.hashedPassword).toString(), "")));
            HttpPost request = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/babyTopJSON.htm");
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            request.setHeader("ClientName", "myojiAndroid");
            HttpResponse response = HttpClients.createDefault().execute(request);
            // This exception is caught by the handler below, so a non-200 status returns null just
            // like a network error.
            if(response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK){
                throw new Exception("");
            }
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (IOException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each array element becomes a map of the nine listed keys, with each value turned into a
     * string. A JSONException stops the loop and keeps the records built so far: a missing key in
     * element 3 keeps elements 0 to 2, and text that is not an array gives an empty list.
     */
    public List<HashMap<String,String>> parseJSON(String jsonString) {
        List<HashMap<String,String>> resultList = new ArrayList<HashMap<String,String>>();
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String,String> map = new HashMap<String,String>();
                map.put("PAGE", jsonArray.getJSONObject(i).get("PAGE").toString());
                map.put("BABYNAME",jsonArray.getJSONObject(i).get("BABYNAME").toString());
                map.put("BABYIMAGE", jsonArray.getJSONObject(i).get("BABYIMAGE").toString());
                map.put("HEIGHT", jsonArray.getJSONObject(i).get("HEIGHT").toString());
                map.put("WEIGHT", jsonArray.getJSONObject(i).get("WEIGHT").toString());
                map.put("CHEST", jsonArray.getJSONObject(i).get("CHEST").toString());
                map.put("HEAD", jsonArray.getJSONObject(i).get("HEAD").toString());
                map.put("SEX", jsonArray.getJSONObject(i).get("SEX").toString());
                map.put("BABYBIRTHIMAGE", jsonArray.getJSONObject(i).get("BABYBIRTHIMAGE").toString());
                resultList.add(map);
            }
        } catch (JSONException e) {
        }
        return resultList;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 選択画像をビットマップとして取得
        InputStream imageIs = null;
        // Only RESULT_OK is handled; requestCode is not checked, so any successful result carrying
        // a data URI goes through this path.
        if (resultCode==RESULT_OK) {
            try {
                imageIs = getContentResolver().openInputStream(data.getData());
                // 選択画像を BitmapFactory で読み込む。読み込んだデータは bitmap に保存される。
                bitmap = BitmapFactory.decodeStream(imageIs);
                imageIs.close();
                //画像を回転させるための処理

                //選択した画像の情報を取得するためのContentResolverインスタンス生成
                ContentResolver contentResolver = getContentResolver();
                //DBに問い合わせする列を指定
                String[] columns = {
                        MediaStore.Images.Media.DATA
                };
                //画像の情報を取得するクエリ発行
                Cursor cursor =contentResolver.query(data.getData(), columns, null, null, null);

                //データを取得するカーソルを一番最初に設定（パスが取れないときはnull）
                String path = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;

                UrlImageView view=(UrlImageView)findViewById(R.id.imageView);
                //画像のパスを元にExifInterfaceのインスタンス生成
                ExifInterface exifInterface = path == null ? null : new ExifInterface(path);

                //画像の回転情報を取得（パスが無ければ回転しない）
                int orientation = exifInterface == null ? ExifInterface.ORIENTATION_UNDEFINED : exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
                // 画像の回転角度
                int degrees = 0;
                // Only the three plain rotations map to an angle; any other orientation value,
                // including flipped ones, leaves degrees at 0.
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90){
                    degrees = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180){
                    degrees = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270){
                    degrees = 270;
                }

                //320幅に縮小しておく
                int width=320;
                // Keeps the aspect ratio at width 320. For example, a 1280x960 image gives
                // 960*320/1280 = 240. Multiplying before dividing avoids losing the fraction
                // early.
                int height=bitmap.getHeight()*width/bitmap.getWidth();

                // matrixを作り、回転をセット
                Matrix matrix = new Matrix();
                matrix.postRotate( degrees );

                // 縮小後、準備したmatrixを使い回転後の画像を作成する。
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
                view.setImageBitmap(bitmap);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a multipart POST to the save endpoint from page, strHeight, strWeight, the chest and
     * head edit fields, strSexType, the optional image and the delete flag, plus the stored
     * credentials. Returns the body on status 200 and null on any other status or exception.
     */
    public String doRegist(File uploadFile){
        String responseText;
        try{
            final Charset UTF8 = Charset.forName("UTF-8");
            HttpClient httpClient = HttpClients.createDefault();
            HttpPost request = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/saveBabyBirth.htm");
            request.setHeader("ClientName", "myojiAndroid");
            // 送信データを追加します。
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            StringBody sbPage = new StringBody(Integer.toString(page), UTF8);
            builder.addPart("page", sbPage);
            StringBody sbHeight= new StringBody(strHeight, UTF8);
            builder.addPart("height", sbHeight);
            StringBody sbWeight = new StringBody(strWeight, UTF8);
            builder.addPart("weight", sbWeight);
            StringBody sbEditChest = new StringBody(((EditText) findViewById(R.id.editChest)).getText().toString(), UTF8);
            builder.addPart("chest", sbEditChest);
            StringBody sbEditHead = new StringBody(((EditText) findViewById(R.id.editHead)).getText().toString(), UTF8);
            builder.addPart("head", sbEditHead);
            StringBody sbSexType = new StringBody(strSexType, UTF8);
            builder.addPart("sex", sbSexType);
            // The file part is added only when a file is given, and imageDelete only when the
            // checkbox is ticked; the two can be sent together.
            if (uploadFile != null)
                builder.addPart("babyBirthImage", new FileBody(uploadFile));
            if (((CheckBox)findViewById(R.id.cbDeleteImage)).isChecked()){
                StringBody sbDeleteImage = new StringBody("1", UTF8);
                builder.addPart("imageDelete", sbDeleteImage);
            }

            SharedPreferences data = getSharedPreferences(getText(R.string.prefs_name).toString(),
                    Activity.MODE_PRIVATE);
            // Missing email or hashedPassword preferences are sent as empty parts rather than left
            // out.
            StringBody sbEmail = new StringBody(data.getString(getText(R.string.email).toString(),
                    ""), UTF8);
            builder.addPart("email", sbEmail);
            StringBody sbPassword = new StringBody(data.getString(getText(R.string.hashedPassword).toString(),
                    ""), UTF8);
            builder.addPart("hashedPassword", sbPassword);
            HttpEntity entity = builder.build();

            request.setEntity(entity);

            HttpResponse response = httpClient.execute(request);
            // Only status 200 yields a body; other statuses and the exceptions below return null,
            // with no detail of the cause.
            if(response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK){
                responseText = EntityUtils.toString(response.getEntity(), "UTF-8");
            } else {
                responseText = null;
            }
        } catch (IOException e) {
            responseText = null;
        } catch (Exception e) {
            responseText = null;
        }
        return responseText;
    }

}
