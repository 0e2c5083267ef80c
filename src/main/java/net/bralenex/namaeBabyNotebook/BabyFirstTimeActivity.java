/*
 * Shows a paged list of "first time" entries fetched from a server, with one button per entry that
 * opens a detail screen and a register button that opens an edit screen. Every onResume shows a
 * progress dialog and starts a thread on run(), which posts the saved email, hashed password and
 * page through doGet and stores the body in jsonResponse. It then messages the handler, which on
 * the main thread parses the body with parseJSON, rebuilds the buttons and dismisses the dialog.
 * The ad view from the layout is replaced once in onCreate, then paused, resumed and destroyed
 * with the lifecycle.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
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

import org.json.JSONArray;
import org.json.JSONException;

public class BabyFirstTimeActivity extends TemplateActivity implements Runnable {

	LinearLayout linearLayoutBabyFirstTime;
	/**
	 * Page number sent to the server and forwarded to both the detail and edit screens.
	 */
	int page;

	/** 通信中ダイアログ */
	private ProgressDialog progressDialog;
	/** 非同期処理ハンドラ */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Stops before touching any view once the activity is finishing or destroyed.
			if (isFinishing() || isDestroyed()) {
				return;
			}

			// A null body (doGet failed), an empty body or the text "fail" leaves the current
			// buttons as they are; only the dialog is dismissed.
			if (jsonResponse != null && jsonResponse.length() != 0) {

				if (!jsonResponse.equals("fail")) {

					result = parseJSON(jsonResponse);

					((TextView) findViewById(R.id.NoResistTextView)).setVisibility(View.GONE);

					LinearLayout baseLayout = (LinearLayout) findViewById(R.id.linearLayoutBabyFirstTime);

					// The list reloads on every resume, so old buttons must be cleared or each
					// return from a child screen would add duplicates.
					baseLayout.removeAllViews();

					if (result != null && result.size() != 0) {

						for (final HashMap<String, String> resultMap : result) {

							Button addButton = new Button(BabyFirstTimeActivity.this);

							addButton.setBackgroundResource(R.drawable.button_normal_list_pink);
							addButton.setTextAppearance(BabyFirstTimeActivity.this, android.R.style.TextAppearance_Small);

							// まずは日付無し対応
							if (resultMap.get("FIRSTTIMEDATE").equals("null")) {
								// parseJSON turns a JSON null into the text "null", so an entry
								// without a date shows FIRSTTIME alone, or a placeholder if that
								// is empty; with date X and FIRSTTIME Y the label is "X Y".
								if (resultMap.get("FIRSTTIME").equals("")) {
									addButton.setText("日付未入力");
								}
								else {
									addButton.setText(resultMap.get("FIRSTTIME"));
								}
							}
							else {
								addButton.setText(resultMap.get("FIRSTTIMEDATE") + " " + resultMap.get("FIRSTTIME"));
							}

							addButton.setOnClickListener(new View.OnClickListener() {
							    public void onClick(View v) {
									Intent intent = new Intent(getApplication(), BabyFirstTimeLookActivity.class);
									intent.putExtra("page", page);
									// The whole parsed map travels as a Serializable extra, so the
									// detail screen needs no second request.
									intent.putExtra("resultMap", resultMap);
									startActivity(intent);
							    }
							});

							baseLayout.addView(addButton);
						}
					}
					else {
						((TextView) findViewById(R.id.NoResistTextView)).setVisibility(View.VISIBLE);
					}
				}
			}

			// ダイアログが出ている場合は破棄します。
			progressDialog.dismiss();
		}
	};

	/**
	 * Opens the edit screen with only the current page and no entry map.
	 */
	View.OnClickListener firstTimeRegistListener = new View.OnClickListener() {

		public void onClick(View v) {

			Intent intent = new Intent(getApplication(), BabyFirstTimeEditActivity.class);
			intent.putExtra("page", page);
			startActivity(intent);
		}
	};

	/** 通信用 */
	String jsonResponse;
	List <HashMap<String, String>> result;

	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baby_first_time);

		// page keeps its default 0 unless the starting intent carries a non-zero value. It is
		// read on every create, so a rotation keeps it.
		if (getIntent().getExtras() != null && getIntent().getExtras().getInt("page") != 0) {
			page = getIntent().getExtras().getInt("page");
		}

		linearLayoutBabyFirstTime = (LinearLayout) findViewById(R.id.linearLayoutBabyFirstTime);

		Button registButton = (Button) findViewById(R.id.firstTimeRegistButton);
		registButton.setOnClickListener(firstTimeRegistListener);

		adView = (AdView) this.findViewById(R.id.adView);

		// 広告を受け取るリクエストを作成
		AdRequest adRequest = new AdRequest.Builder().build();

		// レイアウト上の広告ビューを新しいものに差し替える
		ViewGroup parent = (ViewGroup) adView.getParent();
		// The layout's ad view is swapped for one built in code so its unit id and size can be set
		// before loading; the saved parent puts it back in the same container.
		parent.removeView(adView);
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		// 広告サイズを設定
		AdSize adSize = getAdSize();
	    adView.setAdSize(adSize);
		parent.addView(adView);

		// 広告の表示処理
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

		adView.resume();

		// ダイアログを表示します。
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("通信中");
		progressDialog.setMessage("データ取得中・・・");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();

		// 通信用スレッドを起動します。
		new Thread(this).start();
	}

	/** 非同期で実行されます。 */
	public void run() {
		// jsonResponse is written on this worker thread and read by the handler only after the
		// message below is sent.
		jsonResponse = doGet();
		// 通信終了後ハンドラにメッセージを送信します。
		handler.sendEmptyMessage(0);
	}

	/**
	 * JSONデータをパースします。
	 *
	 * @return パース後のデータ
	 */
	public List<HashMap<String, String>> parseJSON(String jsonData) {

		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		try {
			// Expects a top-level array of objects that each carry all five keys; a bad body or a
			// missing key throws, and the entries read before it are kept, so an array whose third
			// object lacks COMMENT yields two maps.
			JSONArray json = new JSONArray(jsonData);
			for (int i = 0; i < json.length(); i++) {
				HashMap<String, String> data = new HashMap<String, String>();

				data.put("FIRSTTIMEDATE", json.getJSONObject(i).get("FIRSTTIMEDATE").toString());
				data.put("FIRSTTIME", json.getJSONObject(i).get("FIRSTTIME").toString());
				data.put("COMMENT", json.getJSONObject(i).get("COMMENT").toString());
				data.put("FIRSTTIMEIMAGE", json.getJSONObject(i).get("FIRSTTIMEIMAGE").toString());
				data.put("FIRSTTIMEID", json.getJSONObject(i).get("FIRSTTIMEID").toString());

				list.add(data);
			}

		} catch (JSONException e) {
			return list;
		}

		return list;
	}

	/*****************************************************************
	 *
	 * @return Jsonデータを返す
	 ***************************************************************************/
	public String doGet() {
		try {

			// パラメータ
			ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();

			// Missing credentials are sent as empty strings rather than skipping the request.
			SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

			param.add(new BasicNameValuePair("email", pref.getString(getText(R.string.email).toString(), "")));
			param.add(new BasicNameValuePair("hashedPassword", pref.getString(getText(R.string.hashedPassword).toString(), "")));
			param.add(new BasicNameValuePair("page", Integer.toString(page)));

		    // POSTメソッド
		    HttpPost httpPost = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/babyFirstTimeJSON.htm");
		    // Parameters go as a UTF-8 form-encoded body.
		    httpPost.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
		    // ヘッダーにクライアント名をセット
		    httpPost.setHeader("ClientName", "myojiAndroid");
		    // Client
		    HttpClient httpClient = HttpClients.createDefault();
		    // リクエスト
		    HttpResponse response = httpClient.execute(httpPost);

		    // ステータスコード200のとき
		    if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
		        // レスポンスを返す
		        return EntityUtils.toString(response.getEntity(), "UTF-8");
		    }
		    else {
		    	// A non-200 status is turned into an exception so that it, like any network error,
		    	// ends in the single catch and returns null.
		    	throw new Exception("");
		    }

	    } catch (Exception e) {
	        return null;
	    }
	}

	@Override
	public void onPause() {
		// The ad is paused before the superclass pause and destroyed before the superclass
		// destroy.
		adView.pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}

}
