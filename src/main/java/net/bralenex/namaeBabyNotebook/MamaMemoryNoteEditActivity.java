/*
 * Lets the user write or replace one memory note for one child and save it to the server. onCreate
 * reads page, row and an optional note map from the intent, pre-fills the text box and picks the
 * heading by row. Tapping save asks for confirmation. On yes, the text is copied into strNote, and
 * an AsyncTask shows a spinner, calls doRegist in the background and reports success or failure on
 * the UI thread. Dismissing the success dialog finishes the activity.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class MamaMemoryNoteEditActivity extends TemplateActivity {

    int page;
    int row;
    /**
     * Note passed in by the viewer, holding "NOTEKIND" and "NOTE"; null when the intent has none.
     */
    HashMap resultMap;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the keyboard hidden when the screen opens, even though it holds a text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.mama_memory_note_edit);
        // row and resultMap are read only when page is nonzero; otherwise row stays 0 and the
        // first heading is shown.
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt("page") != 0) {
            page = getIntent().getExtras().getInt("page");
            row = getIntent().getExtras().getInt("row");
            if (getIntent().getSerializableExtra("resultMap") != null) {
                // The stored text pre-fills the editor, so saving without changes sends the same
                // text back.
                resultMap = (HashMap) getIntent().getSerializableExtra("resultMap");

                ((EditText) findViewById(R.id.message)).setText(resultMap.get("NOTE").toString());
            }
        }

        TextView title = findViewById(R.id.title);
        title.setText(title.getText() + "（" + page + "人目）");

        TextView message = findViewById(R.id.tvMessage);
        // A row outside 0 to 3 leaves the heading text from the layout.
        if (row == 0) {
            message.setText("妊娠が分かった時のパパの気持ち");
        } else if (row == 1) {
            message.setText("妊娠が分かった時のママの気持ち");
        } else if (row == 2) {
            message.setText("どんな家族になりたいか、パパから赤ちゃんへのメッセージ");
        } else if (row == 3) {
            message.setText("どんな家族になりたいか、ママから赤ちゃんへのメッセージ");
        }

        Button saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new SaveData());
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
     * Posts the note, page and noteKind with the stored email and hashed password. Returns the
     * body on HTTP 200, and null on any other status or any exception. It reads strNote, so it
     * must run after the confirm handler has set it.
     */
    public String doRegist() {
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));
            params.add(new BasicNameValuePair("page", Integer.toString(page)));
            params.add(new BasicNameValuePair("note", strNote));
            // noteKind は 1 始まり
            params.add(new BasicNameValuePair("noteKind", Integer.toString(row + 1)));

            HttpPost httpPost = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/saveMemoryNote.htm");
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
     * Text captured when the user confirms, so the background thread never reads the EditText
     * itself.
     */
    private String strNote;
    /**
     * Opens a yes/no dialog; only "はい" saves, and "いいえ" just closes the dialog.
     */
    class SaveData implements View.OnClickListener {

        public void onClick(View view) {
            AlertDialog.Builder checkDlg = new AlertDialog.Builder(MamaMemoryNoteEditActivity.this);
            checkDlg.setTitle("確認");
            checkDlg.setMessage("保存しますか？");
            checkDlg.setPositiveButton("はい", new CheckDialogOKClickListener());
            checkDlg.setNegativeButton("いいえ", null)
                    .show();
        }

        class CheckDialogOKClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText message = findViewById(R.id.message);
                // Read on the UI thread at confirmation; typing after this point is not sent.
                strNote = message.getText().toString();
                // executeOnExecutor with the thread pool lets this task run alongside other
                // AsyncTasks instead of waiting in the serial default queue.
                new AsyncTask<Void, Void, Void>() {

                    // Starts empty and becomes null when doRegist fails.
                    String result = "";

                    @Override
                    protected void onPreExecute() {
                        progressDialog = new ProgressDialog(MamaMemoryNoteEditActivity.this);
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
                        } catch(Exception e) {
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void unused) {
                        // If the activity closed during the save, nothing is shown and the spinner
                        // is left as is.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        progressDialog.dismiss();
                        // Only null, an empty body or exactly {"result":"fail"} counts as failure;
                        // any other body, including other JSON, is taken as saved.
                        if (result == null || result.length() == 0 || result.equals("{\"result\":\"fail\"}")) {
                            AlertDialog.Builder checkOKDlg = new AlertDialog.Builder(MamaMemoryNoteEditActivity.this);
                            checkOKDlg.setMessage("完了できませんでした。")
                                    .setPositiveButton("OK", null)
                                    .show();
                        } else {
                            // Only the success dialog finishes the activity, so after a failure
                            // the text stays in the editor for another try.
                            AlertDialog.Builder checkOKDlg = new AlertDialog.Builder(MamaMemoryNoteEditActivity.this);
                            checkOKDlg.setMessage("完了しました。")
                                    .setPositiveButton("OK", new CheckDialogFinishClickListener())
                                    .show();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Closes the editor when OK is tapped on the success dialog, returning to the screen
     * underneath.
     */
    class CheckDialogFinishClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    }

}
