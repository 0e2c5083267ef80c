/*
 * Shows one week's birth record read-only, with a banner ad and an edit button. Each resume starts
 * a fetch unless one is still running: run() calls doGet() on a worker thread and the handler
 * turns the JSON codes into text labels. The edit button opens BabyBirthWeekEditActivity for the
 * same page. When the user comes back, onResume fetches again. The ad view is paused, resumed and
 * destroyed along with the activity.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class BabyBirthWeekLookActivity extends TemplateActivity implements
		Runnable {

	private ProgressDialog progressDialog;

	String responseJson;
	/**
	 * 0 unless the intent carries a nonzero "page" extra; it is sent in the request and passed on
	 * to the edit screen.
	 */
	int page;
	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 画面の強制スクロールの抑止
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.baby_birth_week_look);
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().getInt("page") != 0)
			page = getIntent().getExtras().getInt("page");



		Button button = (Button) findViewById(R.id.editButton);
		button.setOnClickListener(editListener);

		// AdMob
		adView = (AdView) findViewById(R.id.adView);
		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder().build();
		// The AdView from the layout is swapped for one made in code in the same parent, so the ad
		// unit and the size from getAdSize() are set before loadAd.
		ViewGroup adParent = (ViewGroup) adView.getParent();
		adParent.removeView(adView);
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdSize adSize = getAdSize();
		adView.setAdSize(adSize);
		adParent.addView(adView);
		adView.loadAd(adRequest);
	}

	@Override
	public void onStart() {
		super.onStart();

	}// onStart()

	@Override
	public void onStop() {
		super.onStop();

	}

	// 表示のたびにデータを取得する
	public void onResume() {
		super.onResume();
		// adView is always set in onCreate, so it is never null here.
		adView.resume();

		// 前回の取得がまだ終わっていなければ、その取得にダイアログを閉じさせる
		if (progressDialog != null && progressDialog.isShowing())
			return;
		// プログレスダイアログ表示
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("通信中");
		progressDialog.setMessage("データ取得中・・・");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();

		// Each allowed resume starts a new thread that reuses the responseJson field and the
		// handler.
		new Thread(this).start();

	}

	// 処理
	public void run() {
		// Runs on the worker thread; the handler then reads responseJson on the main thread.
		responseJson = doGet();
		handler.sendEmptyMessage(0);
	}

	// 処理2
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Skips view updates and the dismiss once the activity is finishing or destroyed.
			if (isFinishing() || isDestroyed())
				return;
			// 取得結果判断（解析できない応答も取得失敗と同じ）
			Map<String, String> map;
			// The map is assigned only if the earlier checks pass; on failure the views keep their
			// previous text.
			if (responseJson == null || responseJson.length() == 0
					|| responseJson.equals("fail")
					// ▼▼▼電文解析▼▼▼
					|| (map = parseJSON(responseJson)) == null) {
			} else {

				// 月齢(日数)
				TextView ageInDays = (TextView) findViewById(R.id.ageInDays);
				String strAgeInDays = map.get("DAYS").toString();
				// A weight of "0" is shown blank. SUCK "0"/"1" and JAUNDICE "0"/"1"/"2" become
				// fixed labels, and any other code leaves the previous text.
				ageInDays.setText(strAgeInDays);
				// 体重
				if (map.get("WEIGHT").toString().equals("0"))
					((TextView) findViewById(R.id.weight)).setText("");
				else
					((TextView) findViewById(R.id.weight)).setText(map.get(
							"WEIGHT").toString());
				// 吸飲力
				if (map.get("SUCK").toString().equals("0")) {
					((TextView) findViewById(R.id.suck)).setText("弱");
				} else if (map.get("SUCK").toString().equals("1")) {
					((TextView) findViewById(R.id.suck)).setText("普通");
				}

				// 黄疸
				if (map.get("JAUNDICE").toString().equals("0")) {
					((TextView) findViewById(R.id.jaundice)).setText("無し");
				} else if (map.get("JAUNDICE").toString().equals("1")) {
					((TextView) findViewById(R.id.jaundice)).setText("普通");
				} else if (map.get("JAUNDICE").toString().equals("2")) {
					((TextView) findViewById(R.id.jaundice)).setText("強");
				}
			}
			// Dismissed on both paths, so isShowing() becomes false and the next onResume may
			// fetch again.
			progressDialog.dismiss();
		}
	};

	// 電文解析用
	public Map<String, String> parseJSON(String jsonString) {
		// Same parsing as the edit screen: a missing key gives null, and values are stored as
		// strings.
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
	 * Posts the stored credentials and page to babyBirthWeekJSON.htm and returns the UTF-8 body,
	 * or null on any error or non-200 status.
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

	// 編集ボタンリスナ
	View.OnClickListener editListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 編集画面呼び出し
			Intent intent = new Intent(BabyBirthWeekLookActivity.this,
					BabyBirthWeekEditActivity.class);
			// Passing the same page makes the edit screen load and save the record shown here.
			intent.putExtra("page", page);
			startActivity(intent);
		}
	};

	/** Called when leaving the activity */
	@Override
	public void onPause() {
		// The ad is paused before super.onPause, the reverse of the resume order.
		adView.pause();
		super.onPause();
	}

	/** Called before the activity is destroyed */
	@Override
	public void onDestroy() {
		// Releases the ad view before the activity is torn down.
		adView.destroy();
		super.onDestroy();
	}
}
