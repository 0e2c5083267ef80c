/*
 * Shows one record's date and comment taken from intent extras, with edit and delete buttons and
 * an ad banner. Edit passes the same page and resultMap to BabyHospitalizedEditActivity and
 * finishes this screen. Delete asks for confirmation, then an AsyncTask runs doDelete off the main
 * thread, and the response picks the result dialog. Success closes the screen. The AdView replaced
 * in onCreate is paused, resumed and destroyed along with the activity lifecycle.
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
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//病院
public class BabyHospitalizedLookActivity extends TemplateActivity {

    /**
     * Copied from the extras and reused unchanged for both the edit intent and the delete request.
     */
    int page;
    HashMap resultMap;

    HashMap<String, String> map;
    List<HashMap<String, String>> result;

    String text;
    int position;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.baby_hospitalized_look);


        // A missing page extra reads as 0 and skips the prefill, leaving resultMap null. Delete
        // then throws inside doDelete's try and reports failure.
        if(getIntent().getExtras() == null || getIntent().getExtras().getInt("page") == 0){
            //ページ指定がない場合
        }else{
            page = getIntent().getExtras().getInt("page");
            position = getIntent().getExtras().getInt("position");

            if(getIntent().getSerializableExtra("resultMap") != null) {
                resultMap = (HashMap)getIntent().getSerializableExtra("resultMap");
                TextView tvDateMessage = (TextView)findViewById(R.id.tvDateMessage);
                // The date is shown only when present and its text is not "null"; otherwise
                // tvDateMessage keeps its layout text.
                if (resultMap.get("RECORDDATE") != null && !resultMap.get("RECORDDATE").toString().equals("null")) {
                    tvDateMessage.setText(resultMap.get("RECORDDATE").toString());
                }
                ((TextView) findViewById(R.id.comment)).setText(resultMap.get("COMMENT").toString());
            }
        }

        ((Button) findViewById(R.id.editButton)).setOnClickListener(editListener);
        ((Button) findViewById(R.id.deleteButton)).setOnClickListener(deleteListener);



        //==========GoogleAdmob
        adView = (AdView)findViewById(R.id.adView);
        // Built once and loaded into the new view at the end of onCreate.
        AdRequest adRequest = new AdRequest.Builder().build();

        // レイアウト上の広告ビューを新しいAdViewに差し替える
        ViewGroup viewGroup = (ViewGroup)adView.getParent();
        // The layout's AdView is removed, and a new one takes its place in the same parent. Its
        // unit id and size are set in code before loadAd.
        viewGroup.removeView(adView);

        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // The size is set before the view is added and the ad is loaded.
        AdSize adSize = this.getAdSize();
        adView.setAdSize(adSize);
        viewGroup.addView(adView);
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
     * Passes this screen's record on as the editor's starting data.
     */
    View.OnClickListener editListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(BabyHospitalizedLookActivity.this,  BabyHospitalizedEditActivity.class);

            intent.putExtra("page", page);
            intent.putExtra("resultMap", resultMap);

            // finish only marks the activity to close, so startActivity below still runs; Back
            // from the editor then skips this view.
            BabyHospitalizedLookActivity.this.finish();

            // 遷移先画面の呼び出し
            BabyHospitalizedLookActivity.this.startActivity(intent);

        }
    };

    /**
     * Shows a yes/no dialog, and only "はい" starts the delete request.
     */
    View.OnClickListener deleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            //AlertDialog.Builderクラスを使ってアラートダイアログを作成
            AlertDialog.Builder ad = new AlertDialog.Builder(BabyHospitalizedLookActivity.this);

            //ダイアログの設定
            ad.setTitle("確認");   //タイトル
            ad.setMessage("削除しますか？");   //内容
            ad.setPositiveButton("はい", new CheckDialogOKClickListener()); //OK(肯定的な)ボタンとリスナ登録
            ad.setNegativeButton("いいえ", null);
            ad.show();  //表示

        }

        class CheckDialogOKClickListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int which) {

                // result starts empty and is set to null by a failed doDelete; onPostExecute
                // treats both as failure.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    String result = "";

                    @Override
                    protected void onPreExecute() {
                        progressDialog = new ProgressDialog(BabyHospitalizedLookActivity.this);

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
                            result = doDelete();

                        }catch(Exception e){

                        }

                        return null;

                    }

                    @Override
                    protected void onPostExecute(Void param) {
                        // Does nothing if the activity is closing, so no dialog is shown on a
                        // closing window.
                        if(isFinishing() || isDestroyed()){
                            return;
                        }
                        progressDialog.dismiss();


                        //エラーの場合「{"result":"fail"}」が返ってくる。
                        if(result == null || result.length() == 0 || result.equals("{\"result\":\"fail\"}")){
                            new AlertDialog.Builder(BabyHospitalizedLookActivity.this)
                                    .setMessage("完了できませんでした。")
                                    .setPositiveButton("OK", null)
                                    .show();

                        }else{
                            new AlertDialog.Builder(BabyHospitalizedLookActivity.this)
                                    .setMessage("完了しました。")
                                    .setPositiveButton("OK", new DeletedListener())
                                    .show();
                        }

                    }
                };
                // Runs on the shared thread pool rather than the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }

    };




    /**
     * Blocking call made from doInBackground. It posts the credentials, page and record id to the
     * delete path, and returns the body on HTTP 200 or null otherwise.
     */
    public String doDelete() {

        String strRet = null;
        try {
            // リクエストパラメータの設定
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // Missing preference keys fall back to empty strings.
            SharedPreferences sPref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            String strEmail = sPref.getString(getText(R.string.email).toString(), "");
            String hashedPassword = sPref.getString(getText(R.string.hashedPassword).toString(), "");
            params.add(new BasicNameValuePair("email", strEmail));
            params.add(new BasicNameValuePair("hashedPassword", hashedPassword));
            params.add(new BasicNameValuePair("page", Integer.toString(page)));
            // Needs resultMap with a BABYHOSPITALIZEDID entry; without one, toString throws inside
            // the try and null is returned.
            params.add(new BasicNameValuePair("babyHospitalizedId", resultMap.get("BABYHOSPITALIZEDID").toString()));
            HttpPost httpPost = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/deleteBabyHospitalized.htm");
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            httpPost.setHeader("ClientName", "myojiAndroid");


            // Client生成
            HttpClient httpClient = HttpClients.createDefault();

            // リクエスト送信
            HttpResponse response = httpClient.execute(httpPost);


            //レスポンスの確認
            int status = response.getStatusLine().getStatusCode();
            // A non-200 status throws into the empty catch, so the method returns null.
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
     * Closes the view once the user acknowledges a successful delete.
     */
    public class DeletedListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            BabyHospitalizedLookActivity.this.finish();

        }
    }


    /**
     * Set in onCreate and used by the lifecycle methods below, which depend on onCreate having
     * run.
     */
    private AdView adView;

    //==========Onpause　Resume Destroyを作る。忘れるとリークする
    @Override
    public void onPause(){
        // The ad is paused before super.onPause, resumed after super.onResume, and destroyed
        // before super.onDestroy.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        adView.resume();
    }

    @Override
    public void onDestroy(){
        adView.destroy();
        super.onDestroy();
    }


}
