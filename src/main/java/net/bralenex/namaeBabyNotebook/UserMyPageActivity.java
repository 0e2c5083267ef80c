/*
 * Lets a logged-in user see the saved email and set a new password. The button handler checks the
 * two entries on the UI thread. changePassword then hashes the new password in the background and
 * sends the saved email, the saved hash and the new hash to the server. Only on a "success" reply
 * does it overwrite the saved hash, so later requests log in with the new one.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import net.myoji_yurai.util.network.NetworkUtil;
import net.myoji_yurai.util.string.StringUtil;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * マイページ：ログイン中のメールアドレスを表示し、パスワードを変更する
 */
public class UserMyPageActivity extends TemplateActivity {
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_my_page);

        SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        ((TextView) findViewById(R.id.emailTextView)).setText(pref.getString(getText(R.string.email).toString(), ""));
        // changeListener is already set here because field initialisers run before onCreate.
        findViewById(R.id.changePasswordButton).setOnClickListener(changeListener);
    }

    OnClickListener changeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String password = ((EditText) findViewById(R.id.passwordText)).getText().toString();
            String passwordConfirm = ((EditText) findViewById(R.id.passwordConfirmText)).getText().toString();
            // The checks run in order: an empty password is reported before a mismatch, so an
            // empty pair never reaches the server. For example, "abc" and "abd" give the mismatch
            // message and leave the saved hash untouched.
            if (password.length() == 0) {
                new AlertDialog.Builder(UserMyPageActivity.this).setTitle("お知らせ").setMessage("新しいパスワードを入力してください").setNeutralButton("OK", null).show();
            } else if (!password.equals(passwordConfirm)) {
                new AlertDialog.Builder(UserMyPageActivity.this).setTitle("お知らせ").setMessage("新しいパスワードと新しいパスワード(再入力)には同じ文字を入力してください。").setNeutralButton("OK", null).show();
            } else {
                changePassword(password);
            }
        }
    };

    private void changePassword(final String password) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            // These are the same private preferences as onCreate uses: the old credentials are
            // read from them and the new hash is written back to them.
            SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            // It is computed in doInBackground and read in onPostExecute, which runs afterwards on
            // the UI thread.
            String newHashedPassword;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(UserMyPageActivity.this);
                progressDialog.setTitle("通信中");
                progressDialog.setMessage("変更中・・・");
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // The new password leaves the device only as its SHA-256 hex digest, the same
                    // form that is kept in preferences and sent at login.
                    newHashedPassword = StringUtil.encryptionPassword(password);
                    List<NameValuePair> list = new ArrayList<>();
                    list.add(new BasicNameValuePair("email", pref.getString(getText(R.string.email).toString(), "")));
                    // The current saved hash authenticates the request; it is replaced locally
                    // only after the server accepts the change.
                    list.add(new BasicNameValuePair("hashedPassword", pref.getString(getText(R.string.hashedPassword).toString(), "")));
                    list.add(new BasicNameValuePair("newHashedPassword", newHashedPassword));
                    String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/userPasswordChange.htm";
                    return new NetworkUtil().doGetHttp(url, list);
                } catch (Exception e) {
                    // Any failure, from hashing or from the network, becomes null, which
                    // onPostExecute treats like a refusal.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                progressDialog.dismiss();
                if ("success".equals(result)) {
                    // commit writes synchronously, so the new hash is stored before the success
                    // dialog appears.
                    pref.edit().putString(getText(R.string.hashedPassword).toString(), newHashedPassword).commit();
                    new AlertDialog.Builder(UserMyPageActivity.this).setTitle("パスワード変更完了").setMessage("パスワードを変更しました。").setNeutralButton("OK", null).show();
                } else {
                    new AlertDialog.Builder(UserMyPageActivity.this).setTitle("お知らせ").setMessage("パスワードを変更できませんでした。再度お試しください。").setNeutralButton("OK", null).show();
                }
            }
        };
        // It runs on the thread pool rather than the default serial executor, so it is not queued
        // behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
