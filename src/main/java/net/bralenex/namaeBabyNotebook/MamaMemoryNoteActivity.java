/*
 * Shows the four memory-note buttons for one child and fetches that child's notes from the server
 * on every resume, so each button can hand its note to the viewer screen. onResume shows a spinner
 * and starts a worker thread. run calls doGet, keeps the raw body in notesJson and posts to
 * handler, which parses it on the UI thread into result and closes the spinner. Each click
 * listener picks from result the entry whose NOTEKIND matches its button and starts
 * MamaMemoryNoteLookActivity with that entry, its row index and page. The ad view is rebuilt in
 * onCreate and follows the activity's pause, resume and destroy.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MamaMemoryNoteActivity extends TemplateActivity implements Runnable {

    /**
     * Child number sent to the server and shown in the title; it stays 0 unless the launching
     * intent carries a nonzero "page" extra.
     */
    int page;
    /**
     * Raw response body, written by the worker thread in run and read in handler; null when doGet
     * failed.
     */
    String notesJson;
    private ProgressDialog progressDialog;
    private AdView adView;
    /**
     * One map per note with "NOTEKIND" and "NOTE" keys; null until the first successful fetch, and
     * an empty list if the body was not a JSON array.
     */
    List<HashMap<String, String>> result;

    // 取得結果をUIスレッドで解析し、ダイアログを閉じる
    private Handler handler = new Handler() {
        // Runs on the thread that built the activity, because the Handler takes that thread's
        // looper when the field is set. Both an empty body and the text "fail" count as failure,
        // and result then keeps whatever an earlier fetch left.
        public void handleMessage(Message msg) {
            // Skipped while the activity is closing, so no dialog is shown on or dismissed from a
            // window that is going away.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (notesJson != null && notesJson.length() != 0 && !notesJson.equals("fail")) {
                result = parseJSON(notesJson);
            } else {
                // 取得できなかったことを伝える（空のメモと思って保存し、登録済みのメモを上書きしないように）
                new AlertDialog.Builder(MamaMemoryNoteActivity.this)
                        .setMessage("完了できませんでした。")
                        .setPositiveButton("OK", null)
                        .show();
            }
            progressDialog.dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mama_memory_note);
        // getInt returns 0 for a missing key, so a missing "page" and a zero "page" both leave
        // page at 0, and the title reads "（0人目）".
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt("page") != 0) {
            page = getIntent().getExtras().getInt("page");
        }

        TextView title = findViewById(R.id.title);
        title.setText(title.getText() + "（" + page + "人目）");

        Button papaFeeling = findViewById(R.id.papaFeelingButton);
        papaFeeling.setOnClickListener(papaFeelingListener);
        Button mamaFeeling = findViewById(R.id.mamaFeelingButton);
        mamaFeeling.setOnClickListener(mamaFeelingListener);
        Button papaMessage = findViewById(R.id.papaMessageButton);
        papaMessage.setOnClickListener(papaMessageListener);
        Button mamaMessage = findViewById(R.id.mamaMessageButton);
        mamaMessage.setOnClickListener(mamaMessageListener);

        adView = findViewById(R.id.adView);

        // 本番広告の場合
        AdRequest adRequest  = new AdRequest.Builder().build();

        // 現在の表示をいったんリセット
        ViewGroup parent = (ViewGroup)adView.getParent();
        // The AdView from the layout is swapped for one built in code; addView appends, so the new
        // view becomes the parent's last child.
        parent.removeView(adView);

        adView = new AdView(this);
        // 広告ユニットIDを設定
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // 新しいAdViewのサイズを設定
        AdSize size = getAdSize();
        adView.setAdSize(size);
        // 新しいAdViewを表示
        parent.addView(adView);
        // AdRequestをAdViewに設定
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

    @Override
    public void onResume() {
        super.onResume();
        // 広告のResume処理を呼び出す
        adView.resume();

        // A new dialog and fetch start on every resume, so returning from the viewer or the editor
        // reloads the notes.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("通信中");
        progressDialog.setMessage("データ取得中・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        new Thread(this).start();
    }

    @Override
    public void run() {
        notesJson = doGet();
        handler.sendEmptyMessage(0);
    }

    /**
     * Turns an array such as [{"NOTEKIND":1,"NOTE":"…"}] into string maps, so NOTEKIND 1 becomes
     * "1". A JSONException, from a body that is not an array or an item missing a key, stops the
     * loop and returns the items parsed so far.
     */
    public List<HashMap<String, String>> parseJSON(String str) {
        List<HashMap<String, String>> rtnresult = new ArrayList<HashMap<String, String>>();
        try {
            JSONArray jsonArray = new JSONArray(str);
            HashMap<String, String> map;
            for (int i = 0; i < jsonArray.length(); i++) {
                map = new HashMap<String, String>();
                map.put("NOTEKIND", jsonArray.getJSONObject(i).get("NOTEKIND").toString());
                map.put("NOTE", jsonArray.getJSONObject(i).get("NOTE").toString());
                rtnresult.add(map);
            }
        } catch(JSONException e) {
        }

        return rtnresult;
    }

    /**
     * Sends a form-encoded POST with the stored email, hashed password (empty string when not
     * saved) and page. Returns the UTF-8 body on HTTP 200, and null on any other status or any
     * exception.
     */
    public String doGet() {
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));
            params.add(new BasicNameValuePair("page", Integer.toString(page)));

            HttpPost httpPost = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/mamaMemoryNoteJSON.htm");
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            httpPost.setHeader("ClientName", "myojiAndroid");
            HttpResponse response = HttpClients.createDefault().execute(httpPost);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            } else {
                throw new Exception("");
            }
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Buttons use row 0 to 3 and NOTEKIND "1" to "4", which is row plus one; the viewer uses row
     * for its heading and to find its note.
     */
    View.OnClickListener papaFeelingListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(getApplication(), MamaMemoryNoteLookActivity.class);
            intent.putExtra("row", 0);
            intent.putExtra("page", page);

            if (result != null && result.size() != 0) {
                // The loop does not stop at a match, so if two notes share a kind the last one is
                // sent; with no match or no result the intent has no "resultMap" extra.
                for (HashMap<String, String> n : result) {
                    if (n.get("NOTEKIND").equals("1")) {
                        intent.putExtra("resultMap", n);
                    }
                }
            }

            startActivity(intent);
        }
    };

    /**
     * Same as the papa-feeling listener, with row 1 and NOTEKIND "2".
     */
    View.OnClickListener mamaFeelingListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(getApplication(), MamaMemoryNoteLookActivity.class);
            intent.putExtra("row", 1);
            intent.putExtra("page", page);

            if (result != null && result.size() != 0) {
                for (HashMap<String, String> n : result) {
                    if (n.get("NOTEKIND").equals("2")) {
                        intent.putExtra("resultMap", n);
                    }
                }
            }

            startActivity(intent);
        }
    };

    /**
     * Same pattern, with row 2 and NOTEKIND "3".
     */
    View.OnClickListener papaMessageListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(getApplication(), MamaMemoryNoteLookActivity.class);
            intent.putExtra("row", 2);
            intent.putExtra("page", page);

            if (result != null && result.size() != 0) {
                for (HashMap<String, String> n : result) {
                    if (n.get("NOTEKIND").equals("3")) {
                        intent.putExtra("resultMap", n);
                    }
                }
            }

            startActivity(intent);
        }
    };

    /**
     * Same pattern, with row 3 and NOTEKIND "4".
     */
    View.OnClickListener mamaMessageListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(getApplication(), MamaMemoryNoteLookActivity.class);
            intent.putExtra("row", 3);
            intent.putExtra("page", page);

            if (result != null && result.size() != 0) {
                for (HashMap<String, String> n : result) {
                    if (n.get("NOTEKIND").equals("4")) {
                        intent.putExtra("resultMap", n);
                    }
                }
            }

            startActivity(intent);
        }
    };

    @Override
    public void onPause() {
        // 広告のPause処理を呼び出す
        adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // 広告のDestroy処理を呼び出す
        adView.destroy();
        super.onDestroy();
    }

}
