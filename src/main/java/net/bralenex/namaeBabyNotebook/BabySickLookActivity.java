/*
 * Displays one saved sickness record handed over in the launching intent, and lets the user edit
 * it or delete it on the server. onCreate copies the intent's page and resultMap into fields. The
 * edit listener forwards both values unchanged to BabySickEditActivity. The delete listener asks
 * for confirmation, then runs doDelete on an AsyncTask worker thread using page and the map's
 * SICKID, and the returned string decides which result dialog appears. The banner ad view is
 * rebuilt in onCreate and follows the activity's pause, resume and destroy calls.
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

public class BabySickLookActivity extends TemplateActivity {
    /**
     * Created anew in each delete task's onPreExecute and dismissed in that task's onPostExecute.
     */
    private ProgressDialog progressDialog;

    /**
     * Raw-typed record from the intent, read by keys DATEFROM, DATETO, SICK, DRUG and SICKID; read
     * on the UI thread by onCreate and the edit listener, and on the worker thread by doDelete.
     */
    HashMap resultMap;
    private AdView adView;

    /**
     * Slot number from the intent's "page" extra; sent to the server on delete and passed on to
     * the edit screen.
     */
    int page;

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.baby_sick_look);

        // Fields are filled on every create (also after a rotation) when the intent has a nonzero
        // "page" extra. Otherwise page stays 0 and resultMap stays null, and edit and delete use
        // those values.
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt("page") != 0) {

            page = getIntent().getExtras().getInt("page");

            if(getIntent().getSerializableExtra("resultMap") != null) {
                resultMap = (HashMap<String, String>) getIntent().getSerializableExtra("resultMap");
                if (resultMap != null && resultMap.size() != 0) {
                    TextView tvDateMessage = findViewById(R.id.tvDateMessage);
                    // A date is shown only when it is non-empty and not the literal text "null";
                    // e.g. DATEFROM "null" leaves tvDateMessage with the layout's own text.
                    if (resultMap.get("DATEFROM").toString().length() != 0 && !resultMap.get("DATEFROM").toString().equals("null")) {
                        tvDateMessage.setText(resultMap.get("DATEFROM").toString());
                    }
                    TextView tvRecoveryDateMessage = findViewById(R.id.tvRecoveryDateMessage);
                    if (resultMap.get("DATETO").toString().length() != 0 && !resultMap.get("DATETO").toString().equals("null")) {
                        tvRecoveryDateMessage.setText(resultMap.get("DATETO").toString());
                    }
                    TextView tvSick = findViewById(R.id.sick);
                    // SICK and DRUG get no "null" check, so whatever text the map holds is shown
                    // as is.
                    tvSick.setText(resultMap.get("SICK").toString());
                    TextView tvDrug = findViewById(R.id.medicine);
                    tvDrug.setText(resultMap.get("DRUG").toString());
                }
            }
        }

        Button deleteBtn = (Button)findViewById(R.id.deleteButton);
        deleteBtn.setOnClickListener(deleteListener);

        Button editBtn = (Button)findViewById(R.id.editButton);
        editBtn.setOnClickListener(editListener);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The AdView from the layout is used only to find its parent; it is replaced by a new
        // AdView that gets its unit id and the size from getAdSize before loading.
        ViewGroup viewGroup = (ViewGroup) adView.getParent();
        viewGroup.removeView(adView);
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        // addView without an index appends the new ad view as the parent's last child.
        viewGroup.addView(adView);

        // 広告の読み込み
        adView.loadAd(adRequest);
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    public void onStop(){
        super.onStop();
    }

    /**
     * Opens the edit screen on the same record by passing this screen's page and resultMap;
     * finish() takes this screen off the back stack, so Back from the edit screen does not return
     * here.
     */
    View.OnClickListener editListener = new View.OnClickListener(){
        @Override
        public void onClick(View arg0) {
            Intent intent =new Intent(getApplicationContext(), BabySickEditActivity.class);
            intent.putExtra("page", page);
            intent.putExtra("resultMap", resultMap);

            finish();
            startActivity(intent);
        }
    };

    /**
     * Deletion starts only from the confirmation's positive button; the negative button has a null
     * listener and just closes the dialog.
     */
    View.OnClickListener deleteListener = new View.OnClickListener(){
        @Override
        public void onClick(View arg0) {
            AlertDialog.Builder check = new AlertDialog.Builder(BabySickLookActivity.this);
            check.setTitle("確認");
            check.setMessage("削除しますか？");
            check.setPositiveButton("はい", new CheckDialogOKClickListener());
            check.setNegativeButton("いいえ", null);
            check.show();
        }

        class CheckDialogOKClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    // Stays "" if doDelete throws, and becomes null when doDelete reports failure;
                    // onPostExecute treats both as failure.
                    String result = "";

                    protected void onPreExecute() {
                        progressDialog = new ProgressDialog(BabySickLookActivity.this);
                        progressDialog.setTitle("通信中");
                        progressDialog.setMessage("保存中・・・");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... v) {
                        try {
                            // doDelete does blocking network I/O, which is why it runs here off
                            // the UI thread.
                            result = doDelete();
                        } catch (Exception e){}
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v){
                        // The task can end after the screen has closed; returning here skips the
                        // dismiss and both result dialogs for a finishing or destroyed activity.
                        if(isFinishing() || isDestroyed()) {
                            return;
                        }
                        progressDialog.dismiss();

                        // Failure means a null or empty body or exactly the text
                        // {"result":"fail"}; any other 200 body, e.g. {"result":"ok"}, counts as
                        // success.
                        if(result == null || result.length() == 0 || result.equals("{\"result\":\"fail\"}")) {
                            AlertDialog.Builder check = new AlertDialog.Builder(BabySickLookActivity.this);
                            check.setMessage("完了できませんでした。").setPositiveButton("OK", null);
                            check.show();
                        }else {
                            AlertDialog.Builder check = new AlertDialog.Builder(BabySickLookActivity.this);
                            // Only this success dialog's OK closes the screen, through
                            // DeletedListener.
                            check.setMessage("完了しました。").setPositiveButton("OK", new DeletedListener());
                            check.show();
                        }
                    }
                };

                // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
                // waiting behind them on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    };

    /**
     * Finishes the outer activity whichever button index is passed.
     */
    public class DeletedListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            BabySickLookActivity.this.finish();
        }
    }

    /**
     * Runs on a background thread. It sends stored credentials (empty strings if none are saved),
     * page and SICKID in a form POST body. It returns the body on status 200 and null on any other
     * status or any exception, including a null resultMap or a missing SICKID.
     */
    public String doDelete(){
        String responseText;
        try{
            // The endpoint is the two string resources joined with a fixed path.
            String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/deleteBabySick.htm";
            List<NameValuePair> param = new ArrayList<NameValuePair>();

            SharedPreferences prefs = this.getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            param.add(new BasicNameValuePair("email",
                    prefs.getString(getText(R.string.email).toString(), "")
            ));
            param.add(new BasicNameValuePair("hashedPassword",
                    prefs.getString(getText(R.string.hashedPassword).toString(), "")
            ));
            param.add(new BasicNameValuePair("page",
                    Integer.toString(page)
            ));
            param.add(new BasicNameValuePair("sickId",
                    resultMap.get("SICKID").toString()
            ));

            HttpPost method = new HttpPost(url);
            method.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
            method.setHeader("ClientName", "myojiAndroid");
            HttpClient httpClient = HttpClients.createDefault();

            HttpResponse response = httpClient.execute(method);
            int status = response.getStatusLine().getStatusCode();

            if(status == HttpStatus.SC_OK){
                responseText = EntityUtils.toString(response.getEntity(), "UTF-8");
            } else {
                // Throwing here routes every non-200 status into the same catch as network errors,
                // so the caller sees null for both.
                throw new Exception("");
            }
        }catch(Exception e){
            return null;
        }
        return responseText;
    }

    @Override
    public void onPause() {
        // The ad is paused before the activity pauses and resumed after it resumes.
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
        // Releases the ad view before the activity is torn down.
        adView.destroy();
        super.onDestroy();
    }
}
