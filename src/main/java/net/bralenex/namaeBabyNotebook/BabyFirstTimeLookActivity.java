/*
 * Shows one saved first-time record passed in from another screen and lets the user edit it,
 * delete it on the server, or pick a local image to preview. onCreate fills the views from the
 * resultMap extra and builds the banner ad. The edit button hands page and resultMap to the edit
 * screen and closes this one. Deleting goes through a confirm dialog and then an AsyncTask: its
 * worker thread calls doDelete, and its UI-thread callback reads the response text and either
 * reports failure or shows a success dialog that finishes the activity. The page and resultMap
 * fields set in onCreate are read later by the edit listener and by doDelete.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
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
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.sharakova.android.urlimageview.UrlImageView;

public class BabyFirstTimeLookActivity extends TemplateActivity {

    private AdView adView;

    /**
     * Page number from the launching intent. It stays 0 when the extra is missing or 0, and it is
     * sent to the server and to the edit screen.
     */
    int page;

    /**
     * Record shown on this screen, taken from the resultMap extra. It stays null unless page was
     * non-zero and the extra was present, and both doDelete and the edit screen rely on it.
     */
    HashMap resultMap;

    /**
     * Latest image picked in onActivityResult, after scaling and rotation. It is only put into the
     * image view.
     */
    private Bitmap bitmap = null;

    /**
     * Created in onPreExecute and dismissed in onPostExecute of the delete task, so it links those
     * two callbacks.
     */
    private ProgressDialog progressDialog;

    static final int REQUEST_CODE = 1;

    View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), BabyFirstTimeEditActivity.class);
            intent.putExtra("page", page);
            intent.putExtra("resultMap", resultMap);
            // Finishing before starting the edit screen keeps this screen off the back stack, so
            // backing out of the edit screen does not return to this copy of the record.
            finish();
            startActivity(intent);
        }
    };

    View.OnClickListener imageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Lets any app that can pick an image answer. The chosen image comes back through
            // onActivityResult.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE);

        }
    };


    View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // ダイアログを表示
            AlertDialog.Builder ad = new AlertDialog.Builder(BabyFirstTimeLookActivity.this);
            ad.setTitle("確認");
            ad.setMessage("削除しますか？");
            // Only the positive button starts the delete; the negative button just closes the
            // dialog.
            ad.setPositiveButton("はい", new CheckDialogOKClickListener());
            ad.setNegativeButton("いいえ", null).show();
        }

        class CheckDialogOKClickListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs doDelete off the UI thread. executeOnExecutor with the thread pool lets it
                // run alongside other AsyncTasks instead of queuing behind them on the default
                // serial executor.
                new AsyncTask<Void, Void, Void>() {
                    // Holds the response text from doDelete, because doInBackground returns
                    // nothing. The onPostExecute parameter of the same name is the Void value,
                    // always null, so the check there reads this.result.
                    String result = "";
                    @Override
                    protected void onPreExecute() {
                        // 通信開始前にプログレスダイアログを表示する
                        progressDialog = new ProgressDialog(BabyFirstTimeLookActivity.this);
                        progressDialog.setTitle("通信中");
                        progressDialog.setMessage("保存中・・・");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        // doDelete already turns errors into null, which leaves result null and
                        // leads to the failure message.
                        try {
                            result = doDelete();
                        } catch (Exception e) {
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // The activity may have closed while the request ran, so dialogs are not
                        // shown on a finishing or destroyed activity.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        progressDialog.dismiss();
                        // Failure covers a null response (network error or non-200 status), an
                        // empty body, or a body exactly equal to the fail JSON. Any other body,
                        // including other JSON, counts as success.
                        if (this.result == null || this.result.length() == 0 || this.result.equals("{\"result\":\"fail\"}")) {
                            new AlertDialog.Builder(BabyFirstTimeLookActivity.this).setMessage("完了できませんでした。")
                                    .setPositiveButton("OK", null)
                                    .show();
                        } else {
                            new AlertDialog.Builder(BabyFirstTimeLookActivity.this).setMessage("完了しました。")
                                    .setPositiveButton("OK", new DeletedListener())
                                    .show();
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }

        }
    };

    /**
     * OK handler of the success dialog: it closes this screen once the record has been deleted.
     */
    public class DeletedListener implements DialogInterface.OnClickListener {

        /**
         * リスナーメソッド
         */
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    }

    /** アクティビティ初回起動 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //キーボードをあらわさない
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.baby_first_time_look);

        // Views are filled only when a non-zero page extra came in. Otherwise the layout keeps its
        // defaults and resultMap stays null.
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt("page") != 0) {
            page = getIntent().getExtras().getInt("page");

            if (getIntent().getSerializableExtra("resultMap") != null) {
                resultMap = (HashMap)getIntent().getSerializableExtra("resultMap");

                // Each get(...).toString() in this block needs its key present in the map:
                // FIRSTTIMEDATE, FIRSTTIME, COMMENT and FIRSTTIMEIMAGE.
                TextView tvDateMessage = (TextView)findViewById(R.id.tvDateMessage);

                // An empty date or the literal text null shows a blank date line.
                if (resultMap.get("FIRSTTIMEDATE").toString().length() == 0
                        || resultMap.get("FIRSTTIMEDATE").toString().equals("null")) {
                    tvDateMessage.setText("");
                } else {
                    tvDateMessage.setText(resultMap.get("FIRSTTIMEDATE").toString());
                }


                ((TextView)findViewById(R.id.firstDone)).setText(resultMap.get("FIRSTTIME").toString());
                ((TextView)findViewById(R.id.memo)).setText(resultMap.get("COMMENT").toString());

                Calendar now = Calendar.getInstance();
                long nowMillis = now.getTimeInMillis();

                // 画像表示
                UrlImageView imageView = ((UrlImageView)findViewById(R.id.imageView));

                Log.v("aaaaaaaa", resultMap.get("FIRSTTIMEIMAGE").toString());
                // An empty image name hides the image view.
                if (resultMap.get("FIRSTTIMEIMAGE").toString().equals("")) {
                    imageView.setVisibility(UrlImageView.GONE);
                } else {

                    // The URL is the scheme and host from string resources, plus the upload folder
                    // and file name, plus a query of the current time divided by 120000 ms.
                    // Integer division makes the query change every two minutes: 1,000,000 ms
                    // gives 8 and 1,200,000 ms gives 10. A reload within the same two-minute
                    // window therefore uses the same URL.
                    imageView.setImageUrl(
                            getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/babyNotebook/uploadImages/" + resultMap.get("FIRSTTIMEIMAGE").toString() + "?" + nowMillis / 120000);
                }


            }
        }

        // ボタン
        ((Button)findViewById(R.id.deleteButton)).setOnClickListener(deleteListener);
        ((Button)findViewById(R.id.editButton)).setOnClickListener(editListener);

        // ★★バナーADMOB
        adView = (AdView)findViewById(R.id.adView);
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad view from the layout only serves to find its parent. It is removed and replaced
        // by a new AdView built in code with the unit id and getAdSize(). addView appends the new
        // view at the end of the parent, not at the old position.
        ViewGroup parent = (ViewGroup) adView.getParent();
        parent.removeView(adView);
        adView = new AdView(this);
        // 上で振られた広告ユニットIDを入力します。
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        parent.addView(adView);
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
     * Asks the server to delete the record identified by FIRSTTIMEID, sending the stored login
     * credentials and page as a UTF-8 form POST. The credentials default to empty strings when
     * none are saved. Returns the response body, or null on any exception or any status other than
     * 200. It is called from the delete task's doInBackground, off the UI thread.
     */
    public String doDelete() {
        String result = null;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // パラメータをセットします。
            SharedPreferences prefs =
                    getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            params.add(new BasicNameValuePair("email",
                    prefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword",
                    prefs.getString(getText(R.string.hashedPassword).toString(), "")));
            params.add(new BasicNameValuePair("page",
                    Integer.toString(page)));
            params.add(new BasicNameValuePair("firstTimeId",
                    resultMap.get("FIRSTTIMEID").toString()));

            // URLオブジェクトを作成します。
            String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/deleteBabyFirstTime.htm";

            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            httpPost.setHeader("ClientName", "myojiAndroid");

            // Responseオブジェクトを実行します。
            HttpResponse response = HttpClients.createDefault().execute(httpPost);

            final int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                // A non-200 status is routed into the catch below, so it returns null just like a
                // network error.
                throw new Exception("");
            }

            // 実行結果でテキストを取得します。
            result = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            return null;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any RESULT_OK result is handled as an image pick. A cancelled picker leaves the current
        // image unchanged.
        if (resultCode == Activity.RESULT_OK) {
            try {
                InputStream is = this.getContentResolver().openInputStream(data.getData());
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
                Uri uri = data.getData();
                ContentResolver cr = getContentResolver();
                String[] columns = { MediaStore.Images.ImageColumns.DATA };
                // Looks up the file path of the picked content through the MediaStore DATA column,
                // because ExifInterface is opened here by path. Only the first row is used.
                Cursor c = cr.query(uri, columns, null, null, null);
                c.moveToFirst();
                String filePath = c.getString(0);
                UrlImageView imageView = (UrlImageView)findViewById(R.id.imageView);
                // 画像回転用メソッド
                ExifInterface exif = new ExifInterface(filePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
                int rotate = 0;
                // Only the three plain rotation tags set an angle. Undefined, normal and flipped
                // orientations leave rotate at 0.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                }
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);

                // Scales to width 320 while keeping the aspect ratio, then rotates. For example, a
                // 4000x3000 photo becomes 320x240, and a 90 degree rotation then gives 240x320.
                // The height uses integer math, so it rounds down.
                bitmap = Bitmap.createScaledBitmap(bitmap, 320,
                        320 * bitmap.getHeight() / bitmap.getWidth(), false);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                imageView.setImageBitmap(bitmap);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        // The ad view follows the activity lifecycle: it is paused before super.onPause, resumed
        // after super.onResume and destroyed before super.onDestroy.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }
}
