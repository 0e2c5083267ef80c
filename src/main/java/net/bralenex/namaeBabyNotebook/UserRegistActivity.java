/*
 * Collects a member-registration form (email typed twice, nickname, age band, sex, job and
 * baby-age choices) and sends it to the server as one HTTP GET. When the user taps register,
 * registListener validates the input and copies it into the instance fields; run() then calls
 * doRegist() on a new thread and posts to handler, which shows a dialog based on the server's
 * reply. On success the user is sent to PreferenceActivity with the login view requested.
 * Separately, the privacy and terms buttons each fetch a text file with an AsyncTask and show it
 * in a dialog; all three flows share the progressDialog field.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.protocol.HTTP;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class UserRegistActivity extends TemplateActivity implements Runnable {
	/**
	 * Form values sent as query parameters; written by registListener on the UI thread before the
	 * worker thread starts, then read by doRegist() on that thread.
	 */
	String email = "";
	String nickname = "";
	String age = "";
	String sex = "";
	String job = "";
	String babyAge = "";

	/**
	 * Spinner labels; the selected position, not the label, becomes the value sent, so reordering
	 * or inserting entries changes the codes sent to the server.
	 */
	private String[] ageStrings = { "~9歳", "10代", "20代", "30代", "40代", "50代", "60代", "70代", "80代", "90代~" };
	private String[] jobStrings = { "会社役員・団体役員", "会社員・団体職員", "自営業", "専門職", "教職員", "派遣社員", "アルバイト・パート", "大学・大学院生", "小・中・高校生", "主婦・主夫", "無職", "その他" };
	private String[] babyAgeStrings = { "妊娠していない", "妊娠1ヶ月", "妊娠2ヶ月", "妊娠3ヶ月", "妊娠4ヶ月", "妊娠5ヶ月", "妊娠6ヶ月", "妊娠7ヶ月", "妊娠8ヶ月", "妊娠9ヶ月", "妊娠10ヶ月", "0ヶ月", "1ヶ月", "2ヶ月", "3ヶ月", "4ヶ月", "5ヶ月", "6ヶ月", "7ヶ月〜11ヶ月", "1歳", "2歳", "3歳〜" };
	/**
	 * Passed in by the launching screen and forwarded to PreferenceActivity after a successful
	 * registration.
	 */
	boolean isPremium = false;

	/**
	 * Raw reply from doRegist(), handed from the worker thread to handler; null means the request
	 * failed.
	 */
	String registResult;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_regist);

		Spinner age_spinner = (Spinner) findViewById(R.id.age_spinner);
		ArrayAdapter<String> age_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, ageStrings);
		age_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		age_spinner.setAdapter(age_adapter);
		Spinner job_Spinner = (Spinner) findViewById(R.id.job_spinner);
		ArrayAdapter<String> job_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, jobStrings);
		job_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		job_Spinner.setAdapter(job_adapter);
		Spinner baby_age_spinner = (Spinner) findViewById(R.id.baby_age_spinner);
		ArrayAdapter<String> baby_age_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, babyAgeStrings);
		baby_age_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		baby_age_spinner.setAdapter(baby_age_adapter);

		// isPremium is only overwritten when the extra is present and true; otherwise it keeps its
		// default of false.
		if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("isPremium")) {
			isPremium = getIntent().getExtras().getBoolean("isPremium");
		}

		Button regist = (Button) findViewById(R.id.registButton);
		regist.setOnClickListener(registListener);

		Button privacyButton = (Button) findViewById(R.id.privacyButton);
		privacyButton.setOnClickListener(privacyListener);

		Button termsButton = (Button) findViewById(R.id.termsButton);
		termsButton.setOnClickListener(termsListener);

		// If the preferences already hold both an email and a hashed password, the user is treated
		// as registered: the dialog's OK button closes this screen.
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		String haveEmail = prefs.getString(getText(R.string.email).toString(), "");
		String havePass = prefs.getString(getText(R.string.hashedPassword).toString(), "");

		if (haveEmail.length() != 0 && havePass.length() != 0) {
			new AlertDialog.Builder(this).setTitle("会員登録").setMessage("すでに会員登録されています。そのままご利用ください。").setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).show();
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

	@Override
	public void run() {
		registResult = doRegist();
		handler.sendEmptyMessage(0);
	}

	/**
	 * Appends the URL-encoded parameters to the query string, for example
	 * "email=a%40b.jp&nickname=...". Any non-200 status is turned into an exception, so every
	 * failure, including network errors, ends in a null return.
	 */
	public String doRegist() {
		String resultString;
		String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/userRegist.htm?";
		try {
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("nickname", nickname));
			params.add(new BasicNameValuePair("age", age));
			params.add(new BasicNameValuePair("sex", sex));
			params.add(new BasicNameValuePair("job", job));
			params.add(new BasicNameValuePair("babyAge", babyAge));

			url = url + URLEncodedUtils.format(params, HTTP.UTF_8);

			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("ClientName", "myojiAndroid");
			HttpClient httpClient = HttpClients.createDefault();
			HttpResponse httpResponse = httpClient.execute(httpGet);
			int status = httpResponse.getStatusLine().getStatusCode();

			if (status != HttpStatus.SC_OK) {
				throw new Exception("");
			}
			resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} catch (Exception e) {
			resultString = null;
		}
		return resultString;
	}

	/**
	 * The handler is created with the activity, so handleMessage runs on the main thread, where
	 * dialogs can be shown.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The reply can arrive after the user has left the screen; a dialog cannot be shown on
			// a finishing or destroyed activity.
			if (isFinishing() || isDestroyed()) return;
			progressDialog.dismiss();
			// Null, an empty body and "fail" all count as failure; "mailaddress-error" means the
			// address is already registered; any other body is taken as success.
			if (registResult == null || registResult.length() == 0 || registResult.equals("fail")) {
				new AlertDialog.Builder(UserRegistActivity.this).setTitle("お知らせ").setMessage("会員登録できませんでした。再度お試しください。").setNeutralButton("OK", null).show();
			} else {
				if (registResult.equals("mailaddress-error")) {
					new AlertDialog.Builder(UserRegistActivity.this).setTitle("お知らせ").setMessage("このメールアドレスはすでに登録されています。赤ちゃん名づけ・赤ちゃん家系図・陣痛ナビをご利用の方は、同じメールアドレスとパスワードでお使いいただけます。").setNeutralButton("OK", null).show();
				} else {
					new AlertDialog.Builder(UserRegistActivity.this).setTitle("会員登録完了").setMessage("ご登録のアドレスにメールを送信いたしました。メールに記載のパスワードは仮パスワードですので、ログイン後すぐにマイページよりパスワードをご変更ください。").setNeutralButton("OK", new CompletedListener()).show();
				}
			}
		}
	};

	/**
	 * Only the neutral OK button of the completion dialog acts: it opens PreferenceActivity with
	 * showLogin set and passes isPremium along.
	 */
	public class CompletedListener implements AlertDialog.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_NEUTRAL:
					Intent intent = new Intent(UserRegistActivity.this, PreferenceActivity.class);
					intent.putExtra("showLogin", true);
					intent.putExtra("isPremium", isPremium);
					startActivity(intent);
					break;
			}
		}
	}

	/**
	 * Every field is read before validation, so the instance fields hold the latest input even
	 * when validation then stops the request.
	 */
	OnClickListener registListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			EditText emailText = (EditText) findViewById(R.id.emailText);
			email = emailText.getText().toString();
			String emailConfirm = ((EditText) findViewById(R.id.emailConfirmText)).getText().toString();
			EditText nicknameText = (EditText) findViewById(R.id.nicknameText);
			nickname = nicknameText.getText().toString();
			Spinner age_spinner = (Spinner) findViewById(R.id.age_spinner);
			int age_num = age_spinner.getSelectedItemPosition();
			// The spinner position becomes a decade, for example position 3 ("30代") gives "30" and
			// position 0 gives "0".
			age = Integer.toString(age_num * 10);
			RadioGroup sexRadioGroup = (RadioGroup) findViewById(R.id.sexRadioGroup);
			int rBtnId = sexRadioGroup.getCheckedRadioButtonId();

			// Any checked button other than radio0, including no selection at all (-1), is sent as
			// "1".
			if (rBtnId == R.id.radio0) {
				sex = "0";
			} else {
				sex = "1";
			}

			Spinner job_spinner = (Spinner) findViewById(R.id.job_spinner);
			// Positions are shifted to 1-based codes and padded to two digits, for example
			// position 0 gives "01" and position 11 ("その他") gives 12, then 99 and "99".
			int job_num = job_spinner.getSelectedItemPosition() + 1;
			// 「その他」はコード99で送る
			if (job_num == 12) {
				job_num = 99;
			}
			job = String.format("%1$02d", job_num);
			Spinner baby_age_spinner = (Spinner) findViewById(R.id.baby_age_spinner);
			int baby_age_num = baby_age_spinner.getSelectedItemPosition();
			// The baby-age position is sent unchanged, for example "妊娠していない" at position 0 gives
			// "0".
			babyAge = Integer.toString(baby_age_num);

			// The checks run in this order: a non-empty nickname, then matching email entries,
			// then an "@" in the email. The first one that fails shows its own message and nothing
			// is sent.
			if (nickname.length() != 0) {
				if (email.equals(emailConfirm)) {
					if (email.indexOf("@") != -1) {
						// The dialog is stored in the field so handler can dismiss it when the
						// reply arrives.
						progressDialog = new ProgressDialog(UserRegistActivity.this);
						progressDialog.setTitle("通信中"); //タイトル
						progressDialog.setMessage("登録中・・・"); //プログレスダイアログのメッセージ
						progressDialog.setIndeterminate(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); //プログレスダイアログのスタイル
						progressDialog.show();
						new Thread(UserRegistActivity.this).start();
					} else {
						new AlertDialog.Builder(UserRegistActivity.this).setTitle("お知らせ").setMessage("メールアドレスが正しくありません。再度ご確認ください。").setNeutralButton("OK", null).show();
					}
				} else {
					new AlertDialog.Builder(UserRegistActivity.this).setTitle("お知らせ").setMessage("メールアドレスとメールアドレス(再入力)には同じ文字を入力してください。").setNeutralButton("OK", null).show();
				}
			} else {
				new AlertDialog.Builder(UserRegistActivity.this).setTitle("お知らせ").setMessage("ニックネームを入力してください").setNeutralButton("OK", null).show();
			}
		}
	};

	OnClickListener privacyListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showPrivacyDialog();

		}

	};

	OnClickListener termsListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showTermsDialog();

		}

	};

	/**
	 * Downloads privacy.txt from the server on a pool thread and shows it in a dialog, or shows an
	 * error dialog when nothing was read.
	 */
	private void showPrivacyDialog() {
		AsyncTask<String, Integer, String> taskPrivacy = new AsyncTask<String, Integer, String>() {

			/* バックグラウンドの処理開始前に呼び出される */
			@Override
			protected void onPreExecute() {
				try {
					progressDialog = new ProgressDialog(UserRegistActivity.this);
					progressDialog.setTitle("読み込み中。"); //タイトル
					progressDialog.setMessage("しばらくお待ち下さい…"); //プログレスダイアログのメッセージ
					progressDialog.setIndeterminate(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); //プログレスダイアログのスタイル
					progressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			/* バックグラウンドの処理 */
			@Override
			protected String doInBackground(String... params) {
				String str = null;
				HttpURLConnection con = null;
				try {
					String urlStr = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/privacy.txt";
					// A non-200 response skips the read and falls through to return null; the
					// finally block disconnects on every path, including the early return.
					con = (HttpURLConnection) new URL(urlStr).openConnection();
					if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = con.getInputStream();
						// No charset is given, so the bytes are decoded with the platform default
						// charset.
						InputStreamReader inReader = new InputStreamReader(in);
						try (BufferedReader bufReader = new BufferedReader(inReader)) {
							StringBuilder sb = new StringBuilder();

							char[] cbuf = new char[1024];
							int numRead = -1;
							// read returns -1 at end of stream; each chunk of up to 1024 chars is
							// appended, so a body of any length is kept whole.
							while ((numRead = bufReader.read(cbuf)) >= 0) {
								sb.append(cbuf, 0, numRead);
							}
							str = sb.toString();
							return str;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (con != null) con.disconnect();
				}
				return null;
			}

			/* バックグラウンドの処理が終わると呼び出される */
			@Override
			protected void onPostExecute(String str) {
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					if (str != null) {
						// Tapping outside does not close the text; only the OK button does.
						new AlertDialog.Builder(UserRegistActivity.this).setTitle("個人情報保護に関する方針").setMessage(str).setNeutralButton("OK", null).show().setCanceledOnTouchOutside(false);
					} else {
						new AlertDialog.Builder(UserRegistActivity.this).setTitle("お知らせ").setMessage("読み込みできませんでした。再度お試しください。").setNeutralButton("OK", null).show().setCanceledOnTouchOutside(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		//AsyncTaskの実行
		taskPrivacy.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);// 並列

	}

	/**
	 * Same download-and-show flow as showPrivacyDialog but for the terms file. str stays null on a
	 * non-200 response or an exception, which triggers the error dialog.
	 */
	private void showTermsDialog() {
		AsyncTask<String, Integer, String> taskTerms = new AsyncTask<String, Integer, String>() {

			/* バックグラウンドの処理開始前に呼び出される */
			@Override
			protected void onPreExecute() {
				try {
					progressDialog = new ProgressDialog(UserRegistActivity.this);
					progressDialog.setTitle("読み込み中。"); //タイトル
					progressDialog.setMessage("しばらくお待ち下さい…"); //プログレスダイアログのメッセージ
					progressDialog.setIndeterminate(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); //プログレスダイアログのスタイル
					progressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			/* バックグラウンドの処理 */
			@Override
			protected String doInBackground(String... params) {
				String str = null;
				HttpURLConnection con = null;
				try {
					String urlStr = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/android/namaeBabyNotebook/terms.txt";
					con = (HttpURLConnection) new URL(urlStr).openConnection();
					if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = con.getInputStream();
						InputStreamReader inReader = new InputStreamReader(in);
						try (BufferedReader bufReader = new BufferedReader(inReader)) {
							StringBuilder sb = new StringBuilder();
							char[] cbuf = new char[1024];
							int numRead = -1;
							while ((numRead = bufReader.read(cbuf)) >= 0) {
								sb.append(cbuf, 0, numRead);
							}
							str = sb.toString();
						}
						// The "&appName" placeholder in the downloaded terms is replaced with this
						// app's display name.
						str = str.replace("&appName", "母子手帳＋パパ");
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (con != null) con.disconnect();
				}
				return str;
			}

			/* バックグラウンドの処理が終わると呼び出される */
			@Override
			protected void onPostExecute(String str) {
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					if (str != null) {
						new AlertDialog.Builder(UserRegistActivity.this).setTitle("利用規約").setMessage(str).setNeutralButton("OK", null).show().setCanceledOnTouchOutside(false);
					} else {
						new AlertDialog.Builder(UserRegistActivity.this).setTitle("お知らせ").setMessage("読み込みできませんでした。再度お試しください。").setNeutralButton("OK", null).show().setCanceledOnTouchOutside(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		//AsyncTaskの実行
		taskTerms.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);// 並列

	}
}
