/*
 * Shows one child's post-birth schedule (first bath, start of housework and expected start of
 * periods) and a list with one button per post-birth progress record, plus a banner ad. The "page"
 * extra picks the child, and every request and screen change receives it. On each onResume a
 * spinner is shown and a worker thread is started. Its run method calls doGet and then
 * doGetHistory, stores both bodies in fields, and messages handler. On the main thread, handler
 * parses them with parseJSON and parseHistoryJSON, rebuilds the list, fills in the dates and
 * closes the spinner.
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MamaChildbirthProgressActivity extends TemplateActivity
											implements Runnable{
	/**
	 * The child index from the "page" extra, 0 when missing or 0. Both buttons are wired whether
	 * or not it was given.
	 */
	int page;
	private ProgressDialog progressDialog;
	private AdView adView;
	/**
	 * This and historyJsonText are written by the worker thread before it messages handler. Each
	 * is null when its request failed.
	 */
	String jsonText;
	String historyJsonText;
	/**
	 * The most recent schedule map parsed by handler.
	 */
	Map<String, String> resultMap;

	/**
	 * Opens the screen for editing the start values for this child.
	 */
	View.OnClickListener mamaChildbirthProgressStartEditListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(),MamaChildbirthProgressStartEditActivity.class);
			intent.putExtra("page", page);
			startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mama_child_birth_progress);

		// 遷移元番号を取得
		if(this.getIntent().getExtras() == null || this.getIntent().getExtras().getInt("page") == 0){
			// Intentの引数がnullの場合はデフォルトのページを指定
		}else{
			this.page = this.getIntent().getExtras().getInt("page");
		}

		TextView title = (TextView)findViewById(R.id.title);
		title.setText(title.getText() + "（" + page + "人目）");

		// 新規登録ボタンのイベントリスナーを設定
		((Button)findViewById(R.id.btnSignUp)).setOnClickListener(new SignUpClick());

		// 経過ボタンのオンクリックイベントを登録
        Button editButton = (Button)findViewById(R.id.editButton);
        editButton.setOnClickListener(mamaChildbirthProgressStartEditListener);

		// 広告の取得
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        // アダプティブバナー広告のためバナーサイズの設定とアドビューの作成
        ViewGroup adContainer = (ViewGroup) adView.getParent();
        // The layout's AdView is replaced by one built in code, so the unit id and the size from
        // getAdSize are set before loadAd. The new view is added to the same parent.
        adContainer.removeView(adView);
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // 広告サイズの取得
        AdSize adsize = getAdSize();
        adView.setAdSize(adsize);    // 広告サイズの設定
        adContainer.addView(adView);
        adView.loadAd(adRequest);    // 広告の読み込み
	}

	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	public void onResume(){
		super.onResume();
		// Fetching again on every resume lets the list and dates show changes saved on the edit
		// screens.
		adView.resume();
		// ダイアログを表示して待機
		progressDialog = new ProgressDialog(this);
        // タイトルを設定
		progressDialog.setTitle("通信中");
        // メッセージを設定
		progressDialog.setMessage("データ取得中・・・");
        // 円スタイル（回るタイプ）に設定
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // ダイアログを表示
		progressDialog.show();

		// データ取得用のスレッドを開始
        Thread thread = new Thread(this);
        // Both requests run one after the other on this thread, so the dialog stays up until both
        // have returned.
        thread.start();
    }

	/**
	 * 別スレッドを実行
	 */
	@Override
	public void run(){
		// jsonの取得
		jsonText = this.doGet();
		// jsonHistoryの取得
		historyJsonText = this.doGetHistory();

		// コントロールを表示
		handler.sendEmptyMessage(0);
	}

	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			// If the activity is closing, the message is dropped and no view is touched.
			if(isFinishing() || isDestroyed()){
				return;
			}
			/*--------------------------------------------
			 * 経過一覧部分
			 *--------------------------------------------*/
			// jsonが取得できた場合のデータ反映処理
			if(historyJsonText != null && historyJsonText.length() != 0 && !historyJsonText.equals("fail")){
				// jsonの展開
				List<HashMap<String, String>> resultList = parseHistoryJSON(historyJsonText);

				((TextView)findViewById(R.id.NoResistTextView)).setVisibility(View.GONE);
				((LinearLayout)findViewById(R.id.linearLayoutChildbirthProgress)).removeAllViews();

				// An empty list also covers a body that parseHistoryJSON could not read as an
				// array.
				if(resultList != null && resultList.size() != 0){
					// 産後経過記録情報をループして追加
					for(final HashMap<String, String> result : resultList){
						// Each button's listener captures its own record. For example, a record
						// with POSTPURTUMMONTH 1 and POSTPURTUMDAY 3 is labelled "産後 1 ヶ月 3 日" and
						// opens the look screen with that record.
						Button btnChildBirthProgress = new Button(MamaChildbirthProgressActivity.this);

						// 日付け設定
						String btnText = "産後 " +
								result.get("POSTPURTUMMONTH") +
								" ヶ月 " +
								result.get("POSTPURTUMDAY") +
								" 日";
						btnChildBirthProgress.setText(btnText);

						// 背景設定
						btnChildBirthProgress.setBackgroundResource(R.drawable.button_normal_list_pink);
						// テキストフォント設定
						btnChildBirthProgress.setTextAppearance(MamaChildbirthProgressActivity.this, android.R.style.TextAppearance_Small);
						// リスナー
						btnChildBirthProgress.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// 産後経過記録の閲覧画面へ遷移
								Intent intent = new Intent(getApplication(),MamaChildbirthProgressLookActivity.class);
								intent.putExtra("page", page);
								// HashMap is Serializable, so the whole record is put into the
								// intent as it is.
								intent.putExtra("resultMap", result);
								startActivity(intent);

							}
						});
						// ViewGroupにボタンを追加する
						((LinearLayout)findViewById(R.id.linearLayoutChildbirthProgress)).addView(btnChildBirthProgress);
					}
				}else{
					((TextView)findViewById(R.id.NoResistTextView)).setVisibility(View.VISIBLE);
				}
			}else{
				// テキストを表示
				((TextView)findViewById(R.id.NoResistTextView)).setVisibility(View.VISIBLE);
			}

			/*--------------------------------------------
			 * 上段部分
			 *--------------------------------------------*/
			// 初浴予定日　/家事開始予定日　/生理開始予想日
			TextView childBathDayTextView;
			TextView childHouseworkDayTextView;
			TextView menstruationStartTextView;
			childBathDayTextView = (TextView)findViewById(R.id.tvChildBathDayMessage);
			childHouseworkDayTextView = (TextView)findViewById(R.id.tvChildHouseworkDayMessage);
			menstruationStartTextView = (TextView)findViewById(R.id.tvMenstruationStartMessage);

			// The three dates are updated only from a usable body. Otherwise the views keep their
			// text.
			if(jsonText != null && jsonText.length() != 0 && !jsonText.equals("fail")){
				// jsonの展開
				resultMap = parseJSON(jsonText);
				// A key that is missing from the map gives null here, and the checks below then
				// leave that view unchanged. An empty string also leaves it unchanged.
				String childBathDate = resultMap.get("BATHDATE"); // 初浴予定日
				String childHouseworkDate = resultMap.get("HOUSEWORKDATE"); // 家事開始予定日
				String menstruationStartDate = resultMap.get("PERIODDATE"); // 生理開始予想日

				// 初浴予定日を表示
				if(childBathDate != null && childBathDate.length() != 0){
					// A JSON null arrives as the text "null" and is shown as blank.
					if(childBathDate.equals("null")){
						childBathDayTextView.setText("");
					}else{
						childBathDayTextView.setText(childBathDate);
					}
				}

				// 家事開始予定日を表示
				if(childHouseworkDate != null && childHouseworkDate.length() != 0){
					if(childHouseworkDate.equals("null")){
						childHouseworkDayTextView.setText("");
					}else{
						childHouseworkDayTextView.setText(childHouseworkDate);
					}
				}

				// 生理開始予想日を表示
				if(menstruationStartDate != null && menstruationStartDate.length() != 0){
					if(menstruationStartDate.equals("null")){
						menstruationStartTextView.setText("");
					}else{
						menstruationStartTextView.setText(menstruationStartDate);
					}
				}
			}

			// プログレスダイアログを閉じる
			progressDialog.dismiss();
		}
	};

	/**
	 * Opens the screen for adding a new progress record for this child.
	 */
	class SignUpClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// 経過編集画面に遷移
			Intent intent = new Intent(getApplication(),MamaChildbirthProgressEditActivity.class);
			intent.putExtra("page", page);
			startActivity(intent);
		}
	}

	/**
	 * JSONパース
	 */
	public Map<String,String> parseJSON(String jsonText){
		// A JSONException is swallowed, so the map keeps only the keys put before the failure. For
		// example, if HOUSEWORKDATE is missing, only BATHDATE is present. Unreadable text gives an
		// empty map, never null.
		Map<String,String> result = new HashMap<String, String>();

		try{
			JSONObject json = new JSONObject(jsonText);

			result.put("BATHDATE", json.get("BATHDATE").toString());
			result.put("HOUSEWORKDATE", json.get("HOUSEWORKDATE").toString());
			result.put("PERIODDATE", json.get("PERIODDATE").toString());

		}catch(JSONException e){

		}

		return result;
	}

	/**
	 * 産後経過情報JSONパース
	 */
	public List<HashMap<String,String>> parseHistoryJSON(String jsonText){
		// Each array element becomes one map of eleven string fields, kept in array order. On a
		// JSONException, parsing stops: elements finished before it are kept and the failing one
		// is dropped. For example, if the third element lacks WEIGHT, the list has two entries.
		// Text that is not an array gives an empty list.
		List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		try{
			JSONArray json = new JSONArray(jsonText);
			for(int i = 0; i < json.length(); i++){
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("POSTPURTUMMONTH", json.getJSONObject(i).get("POSTPURTUMMONTH").toString()); // 経過月
				map.put("POSTPURTUMDAY", json.getJSONObject(i).get("POSTPURTUMDAY").toString()); // 経過日
				map.put("WOMB", json.getJSONObject(i).get("WOMB").toString()); // 子宮状態
				map.put("LOCHA", json.getJSONObject(i).get("LOCHA").toString()); // 悪露
				map.put("BUST", json.getJSONObject(i).get("BUST").toString()); // 乳房
				map.put("BLOODPRESSURELOW", json.getJSONObject(i).get("BLOODPRESSURELOW").toString()); // 最低血圧
				map.put("BLOODPRESSUREHIGH", json.getJSONObject(i).get("BLOODPRESSUREHIGH").toString()); // 最高血圧
				map.put("URICPROTEIN", json.getJSONObject(i).get("URICPROTEIN").toString()); // 尿蛋白
				map.put("URINE", json.getJSONObject(i).get("URINE").toString()); // 尿
				map.put("WEIGHT", json.getJSONObject(i).get("WEIGHT").toString()); // 体重
				map.put("MAMACHILDBIRTHPROGRESSID", json.getJSONObject(i).get("MAMACHILDBIRTHPROGRESSID").toString()); // 産後主キー

				result.add(map);
			}
		}catch(JSONException e){

		}
		return result;
	}

	/**
	 * HttpPostデータ取得
	 * @return HttpPostデータ取得
	 */
	public String doGet(){
		// Sends the stored email and hashed password (empty if none are saved) plus the child
		// index as a UTF-8 form body, with a ClientName header. On HTTP 200 it returns the body
		// decoded as UTF-8. Any other status is thrown, so that case, like any network failure,
		// ends in null.
		try{
			// リクエストパラメータを設定
			List<NameValuePair> dataList = new ArrayList<NameValuePair>();

			// Preferenceの取得
			SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			String prefEmail = pref.getString(getText(R.string.email).toString(), "");
			String prefhashedPassword = pref.getString(getText(R.string.hashedPassword).toString(), "");

			dataList.add(new BasicNameValuePair("email", prefEmail));
			dataList.add(new BasicNameValuePair("hashedPassword", prefhashedPassword));
			dataList.add(new BasicNameValuePair("page", Integer.toString(page)));

			// URLを取得し、パラメータは本文で送る
			HttpPost httpPost = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/mamaChildbirthProgressJSON.htm");
			httpPost.setEntity(new UrlEncodedFormEntity(dataList, "UTF-8"));

			// ヘッダーをつける
			httpPost.setHeader("ClientName", "myojiAndroid");

			// 管理オブジェクトを取得
			HttpClient httpClient = HttpClients.createDefault();

			// リクエストの作成と発行
			HttpResponse res = httpClient.execute(httpPost);

			// ステータスコードの確認
			if(res.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				// 正常な実行
				return EntityUtils.toString(res.getEntity(), "UTF-8");
			}else{
				throw new Exception("");
			}
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * HttpPost履歴データ取得
	 * @return HttpPostデータ取得
	 */
	public String doGetHistory(){
		// Builds the same request as doGet but sends it to the history path. The body is the array
		// that parseHistoryJSON reads.
		try{
			// リクエストパラメータを設定
			List<NameValuePair> dataList = new ArrayList<NameValuePair>();

			// Preferenceの取得
			SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			String prefEmail = pref.getString(getText(R.string.email).toString(), "");
			String prefhashedPassword = pref.getString(getText(R.string.hashedPassword).toString(), "");

			dataList.add(new BasicNameValuePair("email", prefEmail));
			dataList.add(new BasicNameValuePair("hashedPassword", prefhashedPassword));
			dataList.add(new BasicNameValuePair("page", Integer.toString(page)));

			// URLを取得し、パラメータは本文で送る
			HttpPost httpPost = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/mamaChildbirthProgressHistoryJSON.htm");
			httpPost.setEntity(new UrlEncodedFormEntity(dataList, "UTF-8"));

			// ヘッダーをつける
			httpPost.setHeader("ClientName", "myojiAndroid");

			// 管理オブジェクトを取得
			HttpClient httpClient = HttpClients.createDefault();

			// リクエストの作成と発行
			HttpResponse res = httpClient.execute(httpPost);

			// ステータスコードの確認
			if(res.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				// 正常な実行
				return EntityUtils.toString(res.getEntity(), "UTF-8");
			}else{
				throw new Exception("");
			}
		}catch(Exception e){
			return null;
		}
	}

	@Override
	public void onPause(){
		// The ad is paused before the activity's own pause, and destroyed before onDestroy.
		adView.pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}
}
