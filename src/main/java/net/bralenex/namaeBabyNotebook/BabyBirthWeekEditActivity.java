/*
 * Lets the user edit one week's birth record for a page: age in days, weight, suckling strength
 * and jaundice level. On the first resume, run() calls doGet() on a worker thread and the handler
 * fills the form from the JSON reply. The save button asks for confirmation, then copies the form
 * into fields that an AsyncTask sends through doRegist(). Both requests send the stored email,
 * hashed password and page. The shared progressDialog also serves as a marker: once it is set by a
 * fetch or a save, later resumes do not fetch again.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BabyBirthWeekEditActivity extends TemplateActivity implements
		Runnable {

	private ProgressDialog progressDialog;

	/**
	 * Written by run() on the worker thread and read by the handler on the main thread;
	 * sendEmptyMessage is called after the assignment, so the handler sees the new value.
	 */
	String responseJson;

	/**
	 * These four fields are filled in the OK click and read by doRegist() on a background thread;
	 * if a radio group has no checked button, its field keeps its earlier value, which is null
	 * before the first save.
	 */
	private String strAgeInDays;// 月齢(日数)
	private String strWeight;// 体重
	private String strSucklingPowerType;// 吸飲力
	private String strJaundiceType;// 黄疸
	/**
	 * Stays 0 unless the intent carries a nonzero "page" extra; both requests send it to choose
	 * the record.
	 */
	int page;
	HashMap resultMap;

	// 保存ボタンリスナ
	View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 確認ダイアログ呼び出し
			AlertDialog.Builder dialog = new AlertDialog.Builder(
					BabyBirthWeekEditActivity.this);
			dialog.setTitle("確認");
			dialog.setMessage("保存しますか？");
			// The "いいえ" button has no listener, so it only closes the dialog and nothing is saved.
			dialog.setPositiveButton("はい", new CheckDialogOKClickListener());
			dialog.setNegativeButton("いいえ", null);
			dialog.show();

		}

		// OKクリック時
		class CheckDialogOKClickListener implements
				DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int whichButton) {
				// フォームから値を取得
				EditText etAgeInDays = (EditText) findViewById(R.id.etAgeInDays);
				// The form is read when OK is pressed, not when the save button is pressed, so
				// edits made while the dialog is open are included.
				strAgeInDays = etAgeInDays.getText().toString();
				EditText editWeight = (EditText) findViewById(R.id.editWeight);
				strWeight = editWeight.getText().toString();

				// 吸飲力取得
				RadioGroup rgSucklingPowerType = (RadioGroup) findViewById(R.id.rgSucklingPowerType);
				// Suckling codes are "0" for weak and "1" for normal, the same codes the handler
				// turns back into radio selections.
				if (rgSucklingPowerType.getCheckedRadioButtonId() == R.id.rbSucklingPowerTypeWeak) {
					strSucklingPowerType = "0";
				}
				if (rgSucklingPowerType.getCheckedRadioButtonId() == R.id.rbSucklingPowerTypeNormal) {
					strSucklingPowerType = "1";
				}

				// 黄疸取得
				RadioGroup rgJaundiceType = (RadioGroup) findViewById(R.id.rgJaundiceType);
				// Jaundice codes are "0" none, "1" normal and "2" strong, matching the handler's
				// mapping.
				if (rgJaundiceType.getCheckedRadioButtonId() == R.id.rbJaundiceTypeNon) {
					strJaundiceType = "0";
				}
				if (rgJaundiceType.getCheckedRadioButtonId() == R.id.rbJaundiceTypeNormal) {
					strJaundiceType = "1";
				}
				if (rgJaundiceType.getCheckedRadioButtonId() == R.id.rbJaundiceTypeStrong) {
					strJaundiceType = "2";
				}

				// 登録処理
				new AsyncTask<Void, Void, Void>() {
					// Starts as ""; doRegist() returns null for a network error or a non-200
					// status, and both "" and null lead to the failure message.
					String result = "";

					@Override
					protected void onPreExecute() {
						progressDialog = new ProgressDialog(
								BabyBirthWeekEditActivity.this);
						progressDialog.setTitle("通信中");
						progressDialog.setMessage("保存中・・・");
						progressDialog.setIndeterminate(false);
						progressDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.show();
					}

					@Override
					protected Void doInBackground(Void... arg0) {
						try {
							result = doRegist();
						} catch (Exception e) {
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// If the activity is finishing or destroyed, it skips the dialog dismiss
						// and the result dialog.
						if (isFinishing() || isDestroyed())
							return;
						progressDialog.dismiss();
						// Only an empty or null body or exactly {"result":"fail"} counts as
						// failure; any other body, such as {"result":"ok"} or an HTML page, shows
						// the success dialog.
						if (this.result == null || this.result.length() == 0
								|| this.result.equals("{\"result\":\"fail\"}")) {
							new AlertDialog.Builder(
									BabyBirthWeekEditActivity.this)
									.setMessage("完了できませんでした。")
									.setPositiveButton("OK", null).show();
						} else {
							// ダイアログを表示
							new AlertDialog.Builder(
									BabyBirthWeekEditActivity.this)
									.setMessage("完了しました。")
									.setPositiveButton("OK",
											new CheckDialogFinishClickListener())
									.show();
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};

	// OKクリック時
	class CheckDialogFinishClickListener implements
			DialogInterface.OnClickListener {
		/**
		 * Closing this screen returns to the caller; BabyBirthWeekLookActivity fetches again in
		 * onResume and so shows the saved values.
		 */
		public void onClick(DialogInterface dialog, int whichButton) {
			// 画面終了
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 画面の強制スクロールの抑止
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.baby_birth_week_edit);
		// getInt returns 0 when the key is absent, so a missing or zero extra leaves page at 0.
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().getInt("page") != 0)
			page = getIntent().getExtras().getInt("page");

		Button button = (Button) findViewById(R.id.saveButton);
		button.setOnClickListener(saveListener);
		
	}

	@Override
	public void onStart() {
		super.onStart();

	}// onStart()

	@Override
	public void onStop() {
		super.onStop();

	}

	// 最初の表示でデータを取得する（再開のたびに取り直すと入力中の値を上書きする）
	public void onResume() {
		super.onResume();
		// onResume also runs after dialogs close or the app returns to the foreground; a non-null
		// progressDialog means a fetch already started or a save ran, so it does not fetch again.
		if (progressDialog != null)
			return;

		// プログレスダイアログ表示
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("通信中");
		progressDialog.setMessage("データ取得中・・・");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();

		// The activity itself is the Runnable, so the HTTP request in run() stays off the main
		// thread.
		new Thread(this).start();

	}

	// 登録処理
	public String doRegist() {
		// Posts the credentials, page and the four saved form fields to saveBabyBirthWeek.htm and
		// returns the body as UTF-8; any exception, including a non-200 status, gives null.
		try {
			// データを準備
			List<BasicNameValuePair> inList = new ArrayList<BasicNameValuePair>();
			// Credentials come from the app's private preferences; a missing key is sent as an
			// empty string.
			SharedPreferences prefs = getSharedPreferences(getText(
					R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			inList.add(new BasicNameValuePair("email", prefs.getString(
					getText(R.string.email).toString(), "")));
			inList.add(new BasicNameValuePair("hashedPassword", prefs
					.getString(
							getText(R.string.hashedPassword)
									.toString(), "")));
			inList.add(new BasicNameValuePair("page", Integer.toString(page)));
			inList.add(new BasicNameValuePair("days", strAgeInDays));
			inList.add(new BasicNameValuePair("weight", strWeight));
			inList.add(new BasicNameValuePair("suck", strSucklingPowerType));
			inList.add(new BasicNameValuePair("jaundice", strJaundiceType));

			// HTTP接続
			HttpPost httpPost = new HttpPost(
					getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/saveBabyBirthWeek.htm");
			httpPost.setEntity(new UrlEncodedFormEntity(inList, "UTF-8"));
			httpPost.setHeader("ClientName", "myojiAndroid");

			HttpResponse response;
			HttpClient httpClient = HttpClients.createDefault();

			response = httpClient.execute(httpPost);
			StatusLine status = response.getStatusLine();
			// A status other than 200 throws into the catch below, so the caller gets null instead
			// of an error page.
			if (status.getStatusCode() == HttpStatus.SC_OK) {
			} else {
				throw new Exception("");
			}
			// データを取り出す
			return EntityUtils.toString(
					response.getEntity(), "UTF-8");

		} catch (Exception e) {
			return null;
		}
	}


	// 処理
	public void run() {
		// After responseJson is stored, an empty message goes to the handler, which was created on
		// the main thread and so runs there.
		responseJson = doGet();
		handler.sendEmptyMessage(0);
	}

	// 処理2
	private Handler handler = new Handler() {
		// The condition uses short-circuit evaluation, so map is assigned only when the body is
		// non-empty and not "fail". If parsing fails, the form keeps its contents.
		public void handleMessage(Message msg) {
			if (isFinishing() || isDestroyed())
				return;
			// 取得結果判断（解析できない応答も取得失敗と同じ）
			Map<String, String> map;
			if (responseJson == null || responseJson.length() == 0
					|| responseJson.equals("fail")
					// ▼▼▼電文解析▼▼▼
					|| (map = parseJSON(responseJson)) == null) {
			} else {

				// 月齢(日数)
				EditText etAgeInDays = (EditText) findViewById(R.id.etAgeInDays);
				String strAgeInDays = map.get("DAYS").toString();
				etAgeInDays.setText(strAgeInDays);
				// 体重
				EditText editWeight = (EditText) findViewById(R.id.editWeight);
				// A stored weight of "0" is shown as an empty field.
				if (map.get("WEIGHT").toString().equals("0"))
					editWeight.setText("");
				else
					editWeight.setText(map.get("WEIGHT").toString());
				// 吸飲力
				if (map.get("SUCK").toString().equals("0")) {
					RadioButton rbSucklingPowerType;
					rbSucklingPowerType = (RadioButton) findViewById(R.id.rbSucklingPowerTypeWeak);
					rbSucklingPowerType.setChecked(true);
				} else if (map.get("SUCK").toString().equals("1")) {
					RadioButton rbSucklingPowerType;
					rbSucklingPowerType = (RadioButton) findViewById(R.id.rbSucklingPowerTypeNormal);
					rbSucklingPowerType.setChecked(true);
				}

				// 黄疸
				if (map.get("JAUNDICE").toString().equals("0")) {
					RadioButton rbJaundiceType;
					rbJaundiceType = (RadioButton) findViewById(R.id.rbJaundiceTypeNon);
					rbJaundiceType.setChecked(true);
				} else if (map.get("JAUNDICE").toString().equals("1")) {
					RadioButton rbJaundiceType;
					rbJaundiceType = (RadioButton) findViewById(R.id.rbJaundiceTypeNormal);
					rbJaundiceType.setChecked(true);
				} else if (map.get("JAUNDICE").toString().equals("2")) {
					RadioButton rbJaundiceType;
					rbJaundiceType = (RadioButton) findViewById(R.id.rbJaundiceTypeStrong);
					rbJaundiceType.setChecked(true);
				}
			}
			// Dismissed on both success and failure; progressDialog stays non-null afterwards,
			// which stops onResume from fetching again.
			progressDialog.dismiss();
		}
	};

	// 電文解析用
	public Map<String, String> parseJSON(String jsonString) {
		// A missing key makes JSONObject.get throw JSONException, so the result is null. Values
		// are converted with toString, so both the number 0 and the string "0" become "0".
		Map<String, String> map = new HashMap<String, String>();

		try {
			JSONObject rootObject = new JSONObject(jsonString);
			map.put("DAYS", rootObject.get("DAYS").toString());
			map.put("WEIGHT", rootObject.get("WEIGHT").toString());
			map.put("SUCK", rootObject.get("SUCK").toString());
			map.put("JAUNDICE", rootObject.get("JAUNDICE").toString());

		} catch (JSONException e) {
			// JSONでない応答や項目の欠けた応答は解析失敗
			return null;
		}
		return map;
	}

	/**
	 * Same request pattern as doRegist(), but it sends only the credentials and page to
	 * babyBirthWeekJSON.htm; it returns the body, or null on any error or non-200 status.
	 */
	public String doGet() {
		try {
			// データを準備
			List<BasicNameValuePair> inList = new ArrayList<BasicNameValuePair>();
			SharedPreferences prefs = getSharedPreferences(getText(
					R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			inList.add(new BasicNameValuePair("email", prefs.getString(
					getText(R.string.email).toString(), "")));
			inList.add(new BasicNameValuePair("hashedPassword", prefs
					.getString(
							getText(R.string.hashedPassword)
									.toString(), "")));
			inList.add(new BasicNameValuePair("page", Integer.toString(page)));

			// HTTP接続
			HttpPost httpPost = new HttpPost(
					getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/babyBirthWeekJSON.htm");
			httpPost.setEntity(new UrlEncodedFormEntity(inList, "UTF-8"));
			httpPost.setHeader("ClientName", "myojiAndroid");

			HttpResponse response;
			HttpClient httpClient = HttpClients.createDefault();

			response = httpClient.execute(httpPost);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() == HttpStatus.SC_OK) {
			} else {
				throw new Exception("");
			}
			// データを取り出す
			return EntityUtils.toString(
					response.getEntity(), "UTF-8");

		} catch (Exception e) {
			return null;
		}
	}

}
