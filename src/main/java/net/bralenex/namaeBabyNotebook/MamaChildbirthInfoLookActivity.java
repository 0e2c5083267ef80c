/*
 * Shows one child's birth record from the server (weeks of pregnancy, delivery date and time,
 * labour duration and bleeding) along with a banner ad. The "page" extra picks the child, and
 * every request and the edit screen receive it. On each onResume a spinner is shown and a worker
 * thread is started. Its run method stores doGet's response in jsonText and then messages handler.
 * On the main thread, handler parses the text with parseJSON, fills the views and closes the
 * spinner.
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

import org.json.JSONException;
import org.json.JSONObject;

public class MamaChildbirthInfoLookActivity extends TemplateActivity
										 implements Runnable{
	/**
	 * The child index taken from the "page" extra. It stays 0 when the extra is missing or 0, and
	 * the title and requests then use 0.
	 */
	int page;
	private ProgressDialog pdLoadDialog;
	/**
	 * The worker thread writes this before it messages handler, so handler only reads it after the
	 * fetch has finished. It is null when the request failed.
	 */
	private String jsonText;
	private AdView adView;

	View.OnClickListener mamaChildbirthInfoEditListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(),MamaChildbirthInfoEditActivity.class);
			intent.putExtra("page", page);
			startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.mama_child_birth_info_look);

		// 遷移元番号を取得
		if(this.getIntent().getExtras() == null || this.getIntent().getExtras().getInt("page") == 0){
			// Intentの引数がnullの場合はデフォルトのページを指定
		}else{
			this.page = this.getIntent().getExtras().getInt("page");
			// 産後情報編集ボタンのオンクリックイベントを登録
			Button editButton = (Button)findViewById(R.id.editButton);
			// When no page was supplied this listener is never attached, so the edit button does
			// nothing.
			editButton.setOnClickListener(mamaChildbirthInfoEditListener);
		}

		TextView title = (TextView)findViewById(R.id.title);
		title.setText(title.getText() + "（" + page + "人目）");

    	// 広告の取得
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        // アダプティブバナー広告のためバナーサイズの設定とアドビューの作成
        ViewGroup adContainer = (ViewGroup) adView.getParent();
        // The layout's AdView is replaced by one built in code, so the unit id and the size from
        // getAdSize can be set before loadAd. The new view is added to the same parent.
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
		// The dialog and the fetch are repeated on every resume, so coming back from the edit
		// screen shows the saved values. The network call runs on a separate thread, and handler
		// brings the result back to the main thread.
		adView.resume();
		// ダイアログを表示して待機
        pdLoadDialog = new ProgressDialog(this);
        // タイトルを設定
        pdLoadDialog.setTitle("通信中");
        // メッセージを設定
        pdLoadDialog.setMessage("データ取得中・・・");
        // 円スタイル（回るタイプ）に設定
        pdLoadDialog.setIndeterminate(false);
        pdLoadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // ダイアログを表示
        pdLoadDialog.show();
        // データ取得用のスレッドを開始
        Thread thread = new Thread(this);
        thread.start();
	}

	/**
	 * 別スレッドを実行
	 */
	@Override
	public void run(){
		// jsonの取得
		jsonText = this.doGet();

		// コントロールを表示
		handler.sendEmptyMessage(0);
	}

	/**
	 * 取得したJSONの画面反映用
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			// If the activity is closing, the message is dropped and no view is touched.
			if(isFinishing() || isDestroyed()){
				return;
			}
			// jsonが取得できた場合のデータ反映処理（解析できない応答は取得失敗と同じ扱い）
			// jsonの展開
			Map<String, String> values;
			// Views are filled only when the body is non-empty, is not the literal "fail", and
			// parseJSON can read it. Otherwise they keep their current text and only the dialog is
			// closed.
			if(jsonText != null && jsonText.length() != 0 && !jsonText.equals("fail") && (values = parseJSON(jsonText)) != null){

				// 産後　妊娠週数
				TextView pregnantWeeksTextView;
				pregnantWeeksTextView = (TextView)findViewById(R.id.weeks);
				// A value of "0" is shown as blank, both here and for bleeding below.
				if(values.get("pregnantWeeks").equals("0")){
					pregnantWeeksTextView.setText("");
				}else{
					pregnantWeeksTextView.setText(values.get("pregnantWeeks"));
				}

				// 分娩日時
				TextView birthDateTextView;
				TextView birthTimeTextView;
				birthDateTextView = (TextView)findViewById(R.id.birthDate);
				birthTimeTextView = (TextView)findViewById(R.id.birthTime);
				String spBirthDate = values.get("childbirthDate");
				// The string is split at spaces. The first part goes to the date view and the
				// second part, if there is one, to the time view. A value with no space clears the
				// time view.
				String[] spBirthDateList = spBirthDate.split(" ");

				if(spBirthDateList[0] == null){
					birthDateTextView.setText("");
				}else{
					birthDateTextView.setText(spBirthDateList[0]);
				}

				if(spBirthDateList.length < 2){
					birthTimeTextView.setText("");
				}else{
					birthTimeTextView.setText(spBirthDateList[1]);
				}

				// 所要時間
				int childBirthTime = Integer.parseInt(values.get("childbirthTime"));
				// The value is a number of minutes. For example, 135 gives 2 hours (135/60) and 15
				// minutes (135%60), shown as "2 時間  15 分". A value of 0 leaves the view blank. The
				// text must be an integer, or parseInt throws.
				int hour = childBirthTime /60;
				int minute =  childBirthTime % 60;
				if(hour == 0 && minute == 0){
					((TextView)findViewById(R.id.requiredTime)).setText("");
				}else{
					((TextView)findViewById(R.id.requiredTime)).setText(String.valueOf(hour) + " 時間" + "  " + String.valueOf(minute) + " 分");
				}

				// 生理的出血
				if(values.get("bleeding").equals("0")){
					((TextView)findViewById(R.id.bleeding)).setText("");
				}else{
					((TextView)findViewById(R.id.bleeding)).setText(values.get("bleeding"));
				}
			}

			// プログレスダイアログを閉じる
			pdLoadDialog.dismiss();
		}
	};

	/**
	 * JSONパース
	 */
	public Map<String, String> parseJSON(String jsonText){
		// Copies the four fields as strings under new key names. JSONObject.get throws when a key
		// is absent, so a missing field or unreadable text returns null rather than a partial map.
		// A JSON null becomes the text "null".
		Map<String, String> result = new HashMap<String, String>();

		try{
			JSONObject json = new JSONObject(jsonText);

			result.put("pregnantWeeks", json.get("PREGNANTWEEKS").toString());
			result.put("bleeding", json.get("BLEEDING").toString());
			result.put("childbirthDate", json.get("CHILDBIRTHDATE").toString());
			result.put("childbirthTime", json.get("CHILDBIRTHTIME").toString());

		}catch(JSONException e){
			return null;
		}

		return result;
	}

	/**
	  * @return HttpPostデータ取得
	  */
	public String doGet(){
		// Sends the stored email and hashed password (empty strings if none are saved) plus the
		// child index as a UTF-8 form body, with a ClientName header. On HTTP 200 it returns the
		// body decoded as UTF-8. Any other status is thrown, so that case, like any network
		// failure, ends in null.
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
			HttpPost httpPost = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/mamaChildbirthInfoJSON.htm");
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
