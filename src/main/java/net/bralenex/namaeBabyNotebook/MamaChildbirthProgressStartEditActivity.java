/*
 * Lets the user view and edit three dates for one numbered child, and loads and saves them through
 * form-encoded HTTP posts to a server. Each resume shows a spinner and starts a worker thread. The
 * thread's fetch result lands in progressJson and it then signals the main-thread handler, which
 * parses the result, labels the three buttons and rebuilds the three date pickers around the
 * stored dates. Picking a date only rewrites a button label, and those labels are what gets saved.
 * Saving asks for confirmation, posts the labels from an AsyncTask, and finishes the activity once
 * the user acknowledges success.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MamaChildbirthProgressStartEditActivity extends TemplateActivity implements Runnable {

	private DatePickerDialog dpdBathDay;
	private DatePickerDialog dpdHousework;
	private DatePickerDialog dpdMenstruation;
	private String strYear;
	private String strMonth;
	private String strDay;
	/**
	 * Child number sent with every request and shown in the title; it keeps its default 0 when the
	 * intent has no "page" extra or the extra is 0.
	 */
	int page;
	/**
	 * Last parsed fetch result, keyed BATHDATE, HOUSEWORKDATE and PERIODDATE; any of these keys
	 * may be absent.
	 */
	Map<String, String> resultMap;
	private ProgressDialog progressDialog;
	private String strBathDateInput;
	private String strHouseworkDateInput;
	private String strMenstruationDateInput;
	/**
	 * Raw response body from doGet, written by the worker thread before it signals the handler;
	 * null when the request failed.
	 */
	String progressJson;

	/**
	 * Created when the activity is constructed on the main thread, so it binds to the main looper
	 * and handleMessage runs where views may be touched. It runs once directly from onCreate while
	 * progressJson is still null, and again after every fetch.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A fetch can finish after the user has left, and building dialogs for a finishing
			// window is pointless, so the message is dropped.
			if (isFinishing() || isDestroyed()) {
				return;
			}
			// Each calendar starts at the current time and keeps it unless a stored date parses,
			// so a picker with no stored date opens on today.
			Calendar calBathDate = Calendar.getInstance();
			Calendar calHouseworkDate = Calendar.getInstance();
			Calendar calMenstruationDate = Calendar.getInstance();

			// With no usable response all three buttons get their placeholder labels, which
			// doRegist later turns into empty values.
			if (progressJson == null || progressJson.length() == 0 || progressJson.equals("fail")) {
				((Button) findViewById(R.id.btnChildBathDay)).setText("産後初入浴日を入力");
				((Button) findViewById(R.id.btnChildHouseworkDay)).setText("家事開始日を入力");
				((Button) findViewById(R.id.btnMenstruationStart)).setText("月経再開日を入力");
			} else {
				resultMap = parseJSON(progressJson);
				String strBathDate = resultMap.get("BATHDATE");
				String strHouseworkDate = resultMap.get("HOUSEWORKDATE");
				String strMenstruationDate = resultMap.get("PERIODDATE");
				// An absent or empty value leaves the button's current label as it is.
				if (strBathDate == null || strBathDate.length() == 0) {
				} else {
					// org.json renders a JSON null as the text "null", so this is how an unset
					// date arrives.
					if (strBathDate.equals("null")) {
						(
							(Button) findViewById(R.id.btnChildBathDay)
						).setText("産後初入浴日を入力");
					} else {
						(
							(Button) findViewById(R.id.btnChildBathDay)
						).setText(strBathDate);

						// Uses the same unpadded year/month/day form the pickers write. If parsing
						// fails the button still shows the raw text, but the calendar stays on
						// today.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
						try {
							calBathDate.setTime(sdf.parse(strBathDate));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if (strHouseworkDate == null || strHouseworkDate.length() == 0) {
				} else {
					if (strHouseworkDate.equals("null")) {
						(
							(Button) findViewById(R.id.btnChildHouseworkDay)
						).setText("家事開始日を入力");
					} else {
						(
							(Button) findViewById(R.id.btnChildHouseworkDay)
						).setText(strHouseworkDate);

						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
						try {
							calHouseworkDate.setTime(sdf.parse(strHouseworkDate));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if (strMenstruationDate == null || strMenstruationDate.length() == 0) {
				} else {
					if (strMenstruationDate.equals("null")) {
						(
							(Button) findViewById(R.id.btnMenstruationStart)
						).setText("月経再開日を入力");
					} else {
						(
							(Button) findViewById(R.id.btnMenstruationStart)
						).setText(strMenstruationDate);

						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
						try {
							calMenstruationDate.setTime(sdf.parse(strMenstruationDate));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			// Calendar.MONTH is zero-based, the same convention DatePickerDialog expects, so these
			// values pass straight through.
			int mYearBathDate = calBathDate.get(Calendar.YEAR);
			int mMonthBathDate = calBathDate.get(Calendar.MONTH);
			int mDayBathDate = calBathDate.get(Calendar.DAY_OF_MONTH);
			int mYearHouseworkDate = calHouseworkDate.get(Calendar.YEAR);
			int mMonthHouseworkDate = calHouseworkDate.get(Calendar.MONTH);
			int mDayHouseworkDate = calHouseworkDate.get(Calendar.DAY_OF_MONTH);
			int mYearMenstruationDate = calMenstruationDate.get(Calendar.YEAR);
			int mMonthMenstruationDate = calMenstruationDate.get(Calendar.MONTH);
			int mDayMenstruationDate = calMenstruationDate.get(Calendar.DAY_OF_MONTH);
			// The pickers are rebuilt on every handler run so each one opens on the latest stored
			// date. The click listeners look up the current picker only when clicked.
			dpdBathDay = new DatePickerDialog(
				MamaChildbirthProgressStartEditActivity.this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// strYear, strMonth and strDay are shared by all three listeners and
						// overwritten on each pick. The picker month is zero-based, so index 2
						// becomes "3", giving a label in the unpadded form the fetch parser reads
						// back.
						strYear = String.valueOf(year);
						strMonth = String.valueOf(month + 1);
						strDay = String.valueOf(day);
						strBathDateInput = strYear + "/" + strMonth + "/" + strDay;
						Button btn = (Button) findViewById(R.id.btnChildBathDay);
						btn.setText(strBathDateInput);
					}
				},
				mYearBathDate, mMonthBathDate, mDayBathDate
			);
			dpdHousework = new DatePickerDialog(
				MamaChildbirthProgressStartEditActivity.this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						strYear = String.valueOf(year);
						strMonth = String.valueOf(month + 1);
						strDay = String.valueOf(day);
						strHouseworkDateInput = strYear + "/" + strMonth + "/" + strDay;
						Button btn = (Button) findViewById(R.id.btnChildHouseworkDay);
						btn.setText(strHouseworkDateInput);
					}
				},
				mYearHouseworkDate, mMonthHouseworkDate, mDayHouseworkDate
			);
			dpdMenstruation = new DatePickerDialog(
				MamaChildbirthProgressStartEditActivity.this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						strYear = String.valueOf(year);
						strMonth = String.valueOf(month + 1);
						strDay = String.valueOf(day);
						strMenstruationDateInput = strYear + "/" + strMonth + "/" + strDay;
						Button btn = (Button) findViewById(R.id.btnMenstruationStart);
						btn.setText(strMenstruationDateInput);
					}
				},
				mYearMenstruationDate, mMonthMenstruationDate, mDayMenstruationDate
			);

			// The dialog is still null on the direct call from onCreate, because onResume has not
			// created it yet.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mama_child_birth_progress_start_edit);

        // インテントでページ番号を取得
		if (
			getIntent().getExtras() != null
			&&
			getIntent().getExtras().getInt("page") != 0
		) {
			page = getIntent().getExtras().getInt("page");
		}

		// Appends the child number in full-width parentheses to the layout's title text, so page 2
		// shows as "（2人目）" after the title.
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(
				title.getText() + "（" + page + "人目）"
		);

		((Button) findViewById(R.id.btnChildBathDay)).setOnClickListener(
			new SetChildBathDay()
		);
		((Button) findViewById(R.id.btnChildHouseworkDay)).setOnClickListener(
			new SetChildHouseworkDay()
		);
		((Button) findViewById(R.id.btnMenstruationStart)).setOnClickListener(
			new SetMenstruationStart()
		);
		((Button) findViewById(R.id.saveButton)).setOnClickListener(new SaveData());

		// 取得を待たずに日付ダイアログを使えるよう、今日の日付で作っておく（取得後は記録の日付で作り直す）
		handler.handleMessage(new Message());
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

		// Runs on every resume, so returning to the screen refetches. Where the server sends a
		// value, that value replaces any unsaved pick on the matching button.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("通信中");
		progressDialog.setMessage("データ取得中・・・");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		// The activity itself is the Runnable, so run executes on this new thread.
		new Thread(this).start();
	}

	/**
	 * The network call has to stay off the main thread; the empty message is what hands control
	 * back to it.
	 */
	public void run() {
		// 別スレッドで通信処理を行う
		progressJson = doGet();

		// 通信終了をハンドラに伝える
		handler.sendEmptyMessage(0);
	}

	// JSON のパース処理
	public Map<String, String> parseJSON(String strJSON) {
		// 結果を格納するコンテナ作成
		Map<String, String> map = new HashMap<String, String>();

		// JSONObject.get throws on a missing key, which ends the block early. Keys stored before
		// that point stay in the map and the rest are absent, and a body that cannot be parsed
		// yields an empty map. The handler treats an absent key as "leave the label".
		try {
			// JSONObject のインスタンス作成
			JSONObject jsonObject = new JSONObject(strJSON);

			// JSONObject から各日付の情報を取得
			map.put("BATHDATE", jsonObject.get("BATHDATE").toString());
			map.put("HOUSEWORKDATE", jsonObject.get("HOUSEWORKDATE").toString());
			map.put("PERIODDATE", jsonObject.get("PERIODDATE").toString());

		} catch (JSONException e) {
		}

		return map;
	}

	/**
	 * 保存処理の結果を取得する
	 *
	 * @return 応答本文、失敗時は null
	 */
	public String doRegist() {
		// Credentials come from the app's private preferences and default to empty strings when
		// they were never stored. Any exception is swallowed and reported as null.
		try {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			SharedPreferences prefs = getSharedPreferences(
					getText(R.string.prefs_name).toString(),
					Context.MODE_PRIVATE
			);
			paramList.add(new BasicNameValuePair(
					"email",
					prefs.getString(getText(R.string.email).toString(), "")
			));
			paramList.add(new BasicNameValuePair(
					"hashedPassword",
					prefs.getString(getText(R.string.hashedPassword).toString(), "")
			));
			paramList.add(new BasicNameValuePair("page", Integer.toString(page)));

			Button btnChildBathDay = (Button) findViewById(R.id.btnChildBathDay);
			// A button still showing its placeholder means no date was chosen or stored, so an
			// empty value is sent instead of the label text.
			if (btnChildBathDay.getText().equals("産後初入浴日を入力")) {
				paramList.add(new BasicNameValuePair("bathDate", ""));
			} else {
				paramList.add(new BasicNameValuePair("bathDate", btnChildBathDay.getText().toString()));
			}

			Button btnChildHouseworkDay = (Button) findViewById(R.id.btnChildHouseworkDay);
			if (btnChildHouseworkDay.getText().equals("家事開始日を入力")) {
				paramList.add(new BasicNameValuePair("houseworkDate", ""));
			} else {
				paramList.add(new BasicNameValuePair("houseworkDate", btnChildHouseworkDay.getText().toString()));
			}

			Button btnMenstruationStart = (Button) findViewById(R.id.btnMenstruationStart);
			if (btnMenstruationStart.getText().equals("月経再開日を入力")) {
				paramList.add(new BasicNameValuePair("periodDate", ""));
			} else {
				paramList.add(new BasicNameValuePair("periodDate", btnMenstruationStart.getText().toString()));
			}

			HttpPost httpPost = new HttpPost(
					getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/saveMamaChildbirthProgressInfo.htm"
			);
			httpPost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
			httpPost.setHeader("ClientName", "myojiAndroid");

			HttpClient client = HttpClients.createDefault();
			HttpResponse httpResponse = client.execute(httpPost);
			final int status = httpResponse.getStatusLine().getStatusCode();
			// A non-200 status is raised as an exception so it reaches the same catch and returns
			// null.
			if (status != HttpStatus.SC_OK) {
				throw new Exception("");
			} else {
				return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 登録済みの日付データを取得する
	 *
	 * @return 応答本文、失敗時は null
	 */
	public String doGet() {

		// Posts the same credentials and page as doRegist but no dates, to the endpoint that
		// returns the stored dates as JSON. A non-200 status or any exception yields null, which
		// the handler shows as placeholders.
		try {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			SharedPreferences prefs = getSharedPreferences(
					getText(R.string.prefs_name).toString(),
					Context.MODE_PRIVATE
			);
			paramList.add(new BasicNameValuePair(
					"email",
					prefs.getString(getText(R.string.email).toString(), "")
			));
			paramList.add(new BasicNameValuePair(
					"hashedPassword",
					prefs.getString(getText(R.string.hashedPassword).toString(), "")
			));
			paramList.add(new BasicNameValuePair("page", Integer.toString(page)));

			HttpPost httpPost = new HttpPost(
					getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/mamaChildbirthProgressJSON.htm"
			);
			httpPost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
			httpPost.setHeader("ClientName", "myojiAndroid");

			HttpClient client = HttpClients.createDefault();
			HttpResponse httpResponse = client.execute(httpPost);
			final int status = httpResponse.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				throw new Exception("");
			} else {
				return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Shows whichever picker is current at click time. A picker always exists from onCreate onward
	 * because the handler first runs there.
	 */
	class SetChildBathDay implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			dpdBathDay.show();
		}
	}

	class SetChildHouseworkDay implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			dpdHousework.show();
		}
	}

	class SetMenstruationStart implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			dpdMenstruation.show();
		}
	}
	
	/**
	 * Asks for confirmation first; only the positive button starts the save, and the negative
	 * button just closes the dialog.
	 */
	class SaveData implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder alertDlg = new AlertDialog.Builder(MamaChildbirthProgressStartEditActivity.this);
			alertDlg.setTitle("確認");
			alertDlg.setMessage("保存しますか？");
			alertDlg.setPositiveButton(
					"はい",
					new CheckDialogOKClickListener()
			);

			alertDlg.setNegativeButton(
					"いいえ",
					null
			).show();

		}

		class CheckDialogOKClickListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Runs doRegist on the shared thread-pool executor instead of AsyncTask's default
				// serial one.
				new AsyncTask<Void, Void, Void>() {
					// Starts empty, so if doRegist never assigns it, onPostExecute still sees a
					// failure.
					String result = "";

					@Override
					protected void onPreExecute() {
						// プログレスダイアログを表示
						progressDialog = new ProgressDialog(MamaChildbirthProgressStartEditActivity.this);
						progressDialog.setTitle("通信中");
						progressDialog.setMessage("保存中・・・");
						progressDialog.setIndeterminate(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.show();
					}

					@Override
					protected Void doInBackground(Void... args) {
						try {
							result = doRegist();
						} catch (Exception e) {
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void args) {
						// Same guard as the handler: no dialogs are shown on a finishing or
						// destroyed activity.
						if (isFinishing() || isDestroyed()) {
							return;
						}
						progressDialog.dismiss();
						// Only these three outcomes count as failure; any other body is treated as
						// success.
						if (
								result == null
								||
								result.length() == 0
								||
								result.equals("{\"result\":\"fail\"}")
						) {
							// 保存失敗ダイアログ
							new AlertDialog.Builder(MamaChildbirthProgressStartEditActivity.this)
									.setMessage("完了できませんでした。")
									.setPositiveButton("OK", null)
									.show();
						} else {
							// 保存完了ダイアログ
							new AlertDialog.Builder(MamaChildbirthProgressStartEditActivity.this)
									.setMessage("完了しました。")
									.setPositiveButton("OK", new CheckDialogFinishClickListener())
									.show();
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Closes the screen after the success dialog is acknowledged.
	 */
	class CheckDialogFinishClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// アクティビティを破棄
			finish();
		}
	}
}
