/*
 * Shows one baby's notebook page. On resume it starts a background thread that posts two form
 * requests carrying the stored email and hashed password: one for the list of baby records and one
 * for the mother-and-childbirth details of the current page. run() leaves both raw responses in
 * fields and signals the handler, which on the UI thread parses them, picks the record whose PAGE
 * is position + 1, fills in name, honorific, photo and birthday, and closes the progress dialog.
 * Buttons open record screens with page (and for some, the matched record), or open two companion
 * apps or their store pages. An image result is scaled to width 320, turned by its EXIF
 * orientation and shown, and an AdMob banner is rebuilt in onCreate and follows the activity
 * lifecycle.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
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

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.sharakova.android.urlimageview.UrlImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so that run() can be handed to a plain Thread in onResume; the thread and
 * the UI thread share state only through the response fields and the handler message.
 */
public class BabyInfoActivity extends TemplateActivity implements Runnable {

	/**
	 * Created in onResume and dismissed by the handler at the end of each fetch; onResume uses
	 * whether it is still showing to decide if a fetch is already in progress.
	 */
	private ProgressDialog progressDialog;
	/**
	 * After onCreate this refers to the AdView built in code, not the one inflated from the
	 * layout; onResume, onPause and onDestroy forward the lifecycle to it.
	 */
	private AdView adView;

	/**
	 * Filled by the handler from the second response and read by the handler and editListener for
	 * CHILDBIRTHDATE; it stays null until a usable response arrives.
	 */
	HashMap mamaChildbirthResultMap;

	// 関数doGet()の返値のJSON文字列をこの変数に格納
	String babyTopJson;
	// 関数parseJSONで解析したBabyTopのJSONオブジェクトの変数
	HashMap<String, String> babyRecord;
	// 関数parseJSONで解析したBabyTopのJSONオブジェクトの配列の変数
	List<HashMap<String, String>> result;
	// 表示ページ番号を格納しておく変数
	int page;
	// 関数parseJSONで解析したMapを格納しておく変数
	HashMap resultMap;
	// position
	int position;
	// 画像ファイル名を一時格納
	private String strImageFileName = "";
	// 赤ちゃんの写真を保存するbitmapインスタンス変数
	private Bitmap bitmap = null;
	// 母子手帳JSON結果文字列
	String strMamaChildbirthInfo;
	
	/* リスト項目 */
	// 生まれた時の状態
	String itemBirthState = "生まれた時の状態";
	// 生後一週間以内の経過
	String itemFirstWeekEvents = "生後一週間以内の経過";
	// 入院時の記録(日記)
	String itemHospitalAdmissionRecord = "入院時の記録(日記)";
	// 退院時の記録
	String itemHospitalDischargeRecord = "退院時の記録";
	// 健康診査の記録
	String itemHealthCheckRecord = "健康診査の記録";
	// 病気記録
	String itemSicknessRecord = "病気記録";
	// 初めて記録
	String itemFirstTimeRecord = "初めて記録";
	
	// Intent遷移(画面遷移)経過動作でダイアログ表示抑止のフラグ
	// 初期値は、trueでダイアログ表示
	boolean isShowDialog = true;

	// ハンドラー
	// 非同期処理によって取得した赤ちゃん情報を画面表示
	private Handler handler = new Handler() {

		// ハンドラー上での画面変更の処理
		@Override
		public void handleMessage(Message msg) {
			// 画面が閉じられた後に届いた結果は捨てる
			if (isFinishing() || isDestroyed()) {
				// The no-argument Handler binds to the looper of the thread that constructs the
				// activity, so this method runs on the UI thread after run() has written both
				// response fields.
				return;
			}
			// 引っ張ってきた結果(JSON)が0以上なら
			if (babyTopJson != null && babyTopJson.length() != 0
					&& !babyTopJson.equals("fail")) {
				// 引っ張ってきたJSONを解析してMapに格納
				result = parseJSON(babyTopJson);

				// position comes from the launching Intent and counts from zero, while PAGE in
				// each record counts from one.
				Log.v("babyinfo  position", Integer.toString(position));
				// Any exception raised while picking the record or filling the views, such as a
				// missing key or an index past the end of result, is caught below and skips the
				// rest of the baby display; the birthday part after it still runs.
				try{
				// 例え配列があったとしてもレコードそのものが0の場合がある
				if (result.get(position) == null || result.size() == 0) {
					// 何もしない
				}
				// 配列があるとき
				else {
					/* 表示ページ配列からページ番号よりレコードを取得 */
					if (result != null && result.size() != 0) {
						// Scans every record instead of indexing by position: with position 1,
						// only a record whose PAGE is "2" is taken, and if several match, the last
						// one wins. If none match, babyRecord keeps the value it had from an
						// earlier fetch.
						for (HashMap<String, String> mp : result) {
							if (mp.get("PAGE").equals(
									Integer.toString(position + 1))) {
								babyRecord = mp;
							}
						}
					}

					/* 取得できた配列別に表示変更 */
					// recordがあるときだけ文字表示する
					if (babyRecord == null || babyRecord.size() == 0) {

						// 何もしない
					} else {
						// IMAGE_FILE_NAME取得
						strImageFileName = babyRecord.get("BABYIMAGE")
								.toString();

						// 名前と性別
						if (!babyRecord.get("BABYNAME").toString().equals("")
								&& !babyRecord.get("BABYNAME").toString()
										.equals("null")) {

							// 名前表示
							TextView nameTextView = (TextView) findViewById(R.id.name);
							// BABYNAME is "null" when the server sent JSON null, because parseJSON
							// stores the toString() of JSONObject.NULL; the check above treats
							// that like an empty name and leaves both views as they are.
							nameTextView.setText(babyRecord.get("BABYNAME")
									.toString());
							// 性別一文字追加
							TextView honorificTextView = (TextView) findViewById(R.id.name2);
							// 男の子
							if (babyRecord.get("SEX").toString().equals("0")) {
								// SEX "0" selects the boy honorific; any other value, including
								// "null", selects the girl one.
								honorificTextView.setText(" くん");
							} else { // 女の子
								honorificTextView.setText(" ちゃん");
							}

						}

					}

					// 画像ファイル名がないときは画像を非表示
					if (strImageFileName.equals("")
							|| strImageFileName.equals("null")) {
						// strImageFileName starts as "" and is only overwritten when a record is
						// matched, so with no record ever matched the photo view is hidden.
						UrlImageView imageView = (UrlImageView) findViewById(R.id.imageView);
						imageView.setVisibility(View.GONE);
					} else {
						// ミリ秒を秒数に直してURLに付加
						long nowMillis = Calendar.getInstance()
								.getTimeInMillis();

						// インターネット画像取得
						UrlImageView imageView = (UrlImageView) findViewById(R.id.imageView);
						// The query part is the current time in whole seconds: division binds
						// tighter than string concatenation, so 12345678 ms gives "?12345". The
						// URL therefore changes from one second to the next, and a cache keyed by
						// URL does not return an older copy of a replaced photo.
						String imageUrl = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/babyNotebook/uploadImages/"
								+ strImageFileName
								+ "?"
								+ nowMillis
								/ 1000;

						// The view is made visible again because an earlier fetch may have set it
						// to GONE.
						imageView.setImageUrl(imageUrl);
						imageView.setVisibility(View.VISIBLE);
					}

				}
			}catch (Exception e) {
				//候補なし
			}
			}
			
			/* 母子手帳テーブルのJSONのdoGetMamaChildBirthInfo()の結果があるか */
			// 引っ張ってきた結果(JSON)が0以上なら
			if (strMamaChildbirthInfo != null
					&& strMamaChildbirthInfo.length() != 0 && !strMamaChildbirthInfo.equals("fail")) {
				// 引っ張ってきたJSONを解析してMapに格納
				mamaChildbirthResultMap = parseMamaChildbirthInfoJSON(strMamaChildbirthInfo);
				
				// 出産日が出力できるなら
				if(mamaChildbirthResultMap != null && mamaChildbirthResultMap.get("CHILDBIRTHDATE") != null){
					// 出産日表示
					TextView birthdayTextView = (TextView) findViewById(R.id.birthday);
					
					// Only the text before the first space is shown, so "D 12:00:00" shows "D",
					// and a value with no space is shown whole. The key can be absent when parsing
					// stopped at an earlier missing key, which the null check above covers.
					birthdayTextView.setText(mamaChildbirthResultMap.get(
							"CHILDBIRTHDATE").toString().split(" ")[0]);
								}

			}

			// Dismissed after both parts have been applied, whether or not either response was
			// usable; onResume relies on this to know that the last fetch has finished.
			progressDialog.dismiss();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ソフトウェアキーボードを常に非表示にする
		getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.baby_info_look);

		// Intentのextraが存在し page=0以外のとき（Intentは再生成後も残るので毎回読む）
		if (!(getIntent().getExtras() == null || getIntent().getExtras()
				.getInt("page") == 0)) {

			// 値保存
			page = getIntent().getExtras().getInt("page");
			// 値保存
			position = getIntent().getExtras().getInt("position");

		}

		// リスト項目のアダプター
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		adapter.add(itemBirthState);
		adapter.add(itemFirstWeekEvents);
		adapter.add(itemHospitalAdmissionRecord);
		adapter.add(itemHospitalDischargeRecord);
		adapter.add(itemHealthCheckRecord);
		adapter.add(itemSicknessRecord);
		adapter.add(itemFirstTimeRecord);

		/* 画面変更・編集ボタン */
		// ボタン実体の作成と取得
		Button editBtn = (Button) findViewById(R.id.editButton);

		// 編集ボタンにリスナーを実装
		editBtn.setOnClickListener(editListener);
		
		/* 出産その他ボタン追加 */
		// 生まれた時の状態ボタン
		Button babyBirthButton = (Button) findViewById(R.id.babyBirthButton);
		// 生まれた時の状態ボタン作成・リンク先設定
		babyBirthButton.setOnClickListener(babyBirthButtonListener);

		// 生後一週間以内の経過ボタン
		Button babyBirthWeekButton = (Button) findViewById(R.id.babyBirthWeekButton);
		// 生後一週間以内の経過ボタン作成・リンク先設定
		babyBirthWeekButton
				.setOnClickListener(babyBirthWeekButtonListener);

		// 入院時の記録(日記)ボタン
		Button babyHospitalizedButton = (Button) findViewById(R.id.babyHospitalizedButton);
		// 入院時の記録(日記)ボタン作成・リンク先設定
		babyHospitalizedButton
				.setOnClickListener(babyHospitalizedButtonListener);

		// 退院時の記録ボタン
		Button babyLeftHospitalButton = (Button) findViewById(R.id.babyLeftHospitalButton);
		// 退院時の記録ボタン作成・リンク先設定
		babyLeftHospitalButton
				.setOnClickListener(babyLeftHospitalButtonListener);

		// 健康診査の記録ボタン
		Button babyMedicalCheckButton = (Button) findViewById(R.id.babyMedicalCheckButton);
		// 健康診査の記録ボタン作成・リンク先設定
		babyMedicalCheckButton
				.setOnClickListener(babyMedicalCheckButtonListener);

		// 病気記録ボタン
		Button babySickButton = (Button) findViewById(R.id.babySickButton);
		// 病気記録ボタン作成・リンク先設定
		babySickButton.setOnClickListener(babySickButtonListener);

		// 初めて表ボタン
		Button babyFirstTimeButton = (Button) findViewById(R.id.babyFirstTimeButton);
		// 初めて表ボタン作成・リンク先設定
		babyFirstTimeButton.setOnClickListener(babyFirstTimeButtonListener);

		/* 相互リンクボタン */
		// ワクチンアプリ
		Button namaeVaccinationButton = (Button) findViewById(R.id.namaeVaccinationButton);

		// ワクチンアプリリンク設定
		namaeVaccinationButton
				.setOnClickListener(namaeVaccinationButtonListener);

		// グッズ・金額アプリ
		Button namaeGoodsPriceButton = (Button) findViewById(R.id.namaeGoodsPriceButton);

		// グッズ・金額アプリリンク設定
		namaeGoodsPriceButton
				.setOnClickListener(namaeGoodsPriceButtonListener);

		/* AdView */
		// Look up the AdView as a resource and load a request.
		adView = (AdView) this.findViewById(R.id.adView);

		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().build();
		// レイアウト上のAdViewを親から切り離す
		ViewGroup adParent = (ViewGroup) adView.getParent();
		// The layout's AdView is taken out and a new one is built in code so that its unit id and
		// size can be set before loadAd. addView without an index appends the new banner as the
		// parent's last child rather than at the old position.
		adParent.removeView(adView);

		// 新しいAdViewを生成
		adView = new AdView(this);
		// Admob, set your ad unit id.
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		AdSize adSize = getAdSize();

		adView.setAdSize(adSize);

		// add the above AdView to your preferred ViewGroup.
		adParent.addView(adView);

		// Load an ad into the AdMob banner view.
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

		// Resume the AdMob App Bar view.
		adView.resume();

		// 前回の取得がまだ終わっていなければ、その取得にダイアログを閉じさせる
		if (progressDialog != null && progressDialog.isShowing()) {
			// A fetch is still running while its dialog shows, so no second thread is started;
			// that fetch's handler message will dismiss this same dialog.
			return;
		}
		// Every resume that finds no dialog showing starts a fresh fetch, so coming back from any
		// of the record screens reloads both responses and redraws the page.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("通信中");
		progressDialog.setMessage("データ取得中・・・");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		// データ取得を別スレッドで開始
		new Thread(this).start();
	}

	// 非同期処理
	// 赤ちゃん保存済データのPOSTリクエストを飛ばす非同期処理
	@Override
	public void run() {
		/* JSONの取得 */
		babyTopJson = doGet();
		
		// 母子手帳情報
		strMamaChildbirthInfo = doGetMamaChildBirthInfo();
				
		// 取得結果を画面に反映
		handler.sendEmptyMessage(0);
	}

	// 登録済赤ちゃんデータPOSTリクエストを飛ばしてJSON形式の登録済データを取得するメソッド httpリクエストの為スレッド必須　UIスレッドでするとエラー
	public String doGet() {
		// Returns the raw response body or null. Null comes from any exception, including the one
		// thrown for a non-200 status, and the handler treats null the same as an empty or "fail"
		// body.
		String jsonString = null;

		try {
			/* セッションユーザ情報をリクエストパラメータに格納してPOSTの本文で送信する */
			// リクエストパラメータ格納リスト生成
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// Credentials come from the app's private preferences; a missing key is sent as an
			// empty string rather than left out, so the server always receives both parameters.
			SharedPreferences prefs = getSharedPreferences(getText(
					R.string.prefs_name).toString(), MODE_PRIVATE);
			params.add(new BasicNameValuePair("email", prefs.getString(
					getText(R.string.email).toString(), "")));
			params.add(new BasicNameValuePair("hashedPassword", prefs
					.getString(getText(R.string.hashedPassword).toString(), "")));

			// The scheme and host come from string resources, and the path is fixed here.
			HttpPost request = new HttpPost(
					getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/babyTopJSON.htm"); // リクエストを送信するURLを指定
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			request.setHeader("ClientName", "myojiAndroid");
			// A new client is created for each call, so the two requests in run() do not share a
			// connection object.
			HttpClient client = HttpClients.createDefault();
			HttpResponse response = client.execute(request);// リクエストの実行

			// Only status 200 is accepted; any other code reaches the catch below through the
			// thrown exception.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// JSONを取得
				jsonString = EntityUtils.toString(response.getEntity(),
						"UTF-8");

			} else { // ステータスが正常じゃないとき
				throw new Exception("");
			}
		} catch (Exception e) {
			// エラー時はnullを返す
			return null;
		}

		return jsonString;
	}

	// JSONで送られてくる記録済赤ちゃんデータをHashMapのリストに変換する
	public List<HashMap<String, String>> parseJSON(String jsonString) {

		// babyList変数宣言
		List<HashMap<String, String>> babyList = new ArrayList<HashMap<String, String>>();

		// Expects a top-level JSON array, and each element must hold all nine keys, because get()
		// throws JSONException on a missing key. On that exception the loop stops: records already
		// added are returned, the half-filled map is dropped, and text that is not an array yields
		// an empty list.
		try {
			// JSONArrayクラスのインスタンスを生成する。
			JSONArray top = new JSONArray(jsonString);

			// JSON配列の中身を一つずつ取得する
			for (int i = 0; i < top.length(); i++) {
				// Map生成
				HashMap<String, String> dataMap = new HashMap<String, String>();

				// 配列から要素を一個ずつ取得
				// ページ番号を　PAGE
				dataMap.put("PAGE", top.getJSONObject(i).get("PAGE")
						.toString());
				// 赤ちゃんのお名前を　BABY_NAME
				dataMap.put("BABYNAME", top.getJSONObject(i).get("BABYNAME")
						.toString());
				// 赤ちゃんの写真ファイル名を　BABY_IMAGE
				dataMap.put("BABYIMAGE", top.getJSONObject(i).get("BABYIMAGE")
						.toString());
				// 身長を　HEIGHT
				dataMap.put("HEIGHT", top.getJSONObject(i).get("HEIGHT")
						.toString());
				// 体重を　WEIGHT
				dataMap.put("WEIGHT", top.getJSONObject(i).get("WEIGHT")
						.toString());
				// 胸囲を　CHEST
				dataMap.put("CHEST", top.getJSONObject(i).get("CHEST")
						.toString());
				// 頭囲を　HEAD
				dataMap.put("HEAD", top.getJSONObject(i).get("HEAD")
						.toString());
				// 性別を　SEX
				dataMap.put("SEX", top.getJSONObject(i).get("SEX").toString());
				// 赤ちゃんの生まれたときの写真ファイル名を　BABY_BIRTH_IMAGE
				dataMap.put("BABYBIRTHIMAGE", top.getJSONObject(i).get("BABYBIRTHIMAGE")
						.toString());
		
				// 用意したmapを配列に格納
				babyList.add(dataMap);
			}

		} catch (JSONException ex) {
			// 解析失敗時はそれまでの結果を返す

		}

		// 配列を返す
		return babyList;
	}
	
	// 母子手帳登録済妊婦データPOSTリクエストを飛ばしてJSON形式の登録済データを取得するメソッド
	// httpリクエストの為スレッド必須　UIスレッドでするとエラー
	public String doGetMamaChildBirthInfo(){
		// Unlike doGet, the catch here does not return, but jsonString is still null at that
		// point, so the final return gives null on any failure.
		String jsonString = null;

		try {
			/* セッションユーザ情報をリクエストパラメータに格納してPOSTの本文で送信する */
			// リクエストパラメータ格納リスト生成
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			SharedPreferences prefs = getSharedPreferences(getText(
					R.string.prefs_name).toString(), MODE_PRIVATE);
			params.add(new BasicNameValuePair("email", prefs.getString(
					getText(R.string.email).toString(), "")));
			params.add(new BasicNameValuePair("hashedPassword", prefs
					.getString(getText(R.string.hashedPassword).toString(), "")));
			
			// ページ格納
			params.add(new BasicNameValuePair("page", Integer.toString(page)));

			// This request also carries page, which is 0 when the screen was opened without a
			// nonzero page extra, so the childbirth details returned depend on the page chosen in
			// onCreate.
			HttpPost request = new HttpPost(
					getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/mamaChildbirthInfoJSON.htm"); // リクエストを送信するURLを指定
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			request.setHeader("ClientName", "myojiAndroid");
			HttpClient client = HttpClients.createDefault();
			HttpResponse response = client.execute(request);// リクエストの実行

			// A non-200 status is turned into an exception so that it ends in the same null result
			// as other failures.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// JSONを取得
				jsonString = EntityUtils.toString(response.getEntity(),
						"UTF-8");

			} else { // ステータスが正常じゃないとき
				throw new Exception("");
			}
		} catch (Exception e) {
			// エラー時はnullを返す

		}

		
		return jsonString;
	}
	
	// JSONで送られてくる記録済母子手帳追加情報をhashMap変数に代入する
	public HashMap<String, String> parseMamaChildbirthInfoJSON(String jsonString) {

		// 母子手帳追加情報マップ
		HashMap<String, String> mapMamaChildbirth = new HashMap<String, String>();
		
		// Expects one JSON object, not an array. Keys are copied in order, so if BLEEDING is
		// missing only PREGNANTWEEKS is kept and CHILDBIRTHDATE is absent, which callers check
		// with get() != null.
		try {
			// JSONObjectクラスのインスタンスを生成する。
			JSONObject top = new JSONObject(jsonString);

			mapMamaChildbirth.put("PREGNANTWEEKS", top.get("PREGNANTWEEKS").toString());
			mapMamaChildbirth.put("BLEEDING", top.get("BLEEDING").toString());
			mapMamaChildbirth.put("CHILDBIRTHDATE", top.get("CHILDBIRTHDATE").toString());
			mapMamaChildbirth.put("CHILDBIRTHTIME", top.get("CHILDBIRTHTIME").toString());
		
		} catch (JSONException ex) {
			// 解析失敗時はそれまでの結果を返す

		}

		// HashMapを返す
		return mapMamaChildbirth;
	}

	/* 画面遷移ボタン */
	// 編集ボタン
	View.OnClickListener editListener = new View.OnClickListener() {

		// Passes babyRecord, which is null until a record has been matched, and the birthday cut
		// at the first space like the displayed one; an empty string is sent when the date is
		// unknown, so the extra is always present.
		@Override
		public void onClick(View arg0) {

			// 赤ちゃん手帳内容編集画面へ移動
			Intent intent = new Intent(BabyInfoActivity.this,
					BabyInfoEditActivity.class);
			
			// 表示選択中ページ番号intent伝達
			intent.putExtra("page", page);
			
			// intent伝達
			intent.putExtra("resultMap", babyRecord);
			
			// 母子手帳の出産日があるなら伝達
			if(mamaChildbirthResultMap != null && mamaChildbirthResultMap.get("CHILDBIRTHDATE") != null){
				intent.putExtra("birthday", mamaChildbirthResultMap.get(
						"CHILDBIRTHDATE").toString().split(" ")[0]);
			}
			else{
				// 受渡先のnull防ぎ
				intent.putExtra("birthday", "");
			}
			
			// 画面遷移
			startActivity(intent);
		}
	};
	
	// 生まれた時の状態ボタン
	View.OnClickListener babyBirthButtonListener = new View.OnClickListener() {
		
		// Of the seven record buttons, this one and the health-check one send babyRecord, and only
		// this one also sends position; the rest send just page. Each of them first clears
		// isShowDialog.
		@Override
		public void onClick(View v) {
			// 画面遷移(Intent発生)経過動作でダイアログ表示抑止のフラグ
			isShowDialog = false;
			
			// 生まれた時の状態画面へ
			Intent intent = new Intent(BabyInfoActivity.this,
					BabyBirthLookActivity.class);

			// 表示選択中ページ番号intent伝達
			intent.putExtra("page", page);
			// intent伝達
			intent.putExtra("resultMap", babyRecord);
			// 選択中位置を次ページに伝達
			intent.putExtra("position", position);
			// 画面遷移
			startActivity(intent);
		}
	};
	
	// 生後一週間以内の経過ボタン
	View.OnClickListener babyBirthWeekButtonListener = new View.OnClickListener() {
		
		// Sends only page, the value read from the launch Intent in onCreate, or 0 if there was
		// none.
		@Override
		public void onClick(View v) {
			// 画面遷移(Intent発生)経過動作でダイアログ表示抑止のフラグ
			isShowDialog = false;
			
			// 生後一週間以内の経過画面へ
			Intent intent = new Intent(BabyInfoActivity.this,
					BabyBirthWeekLookActivity.class);

			// 表示選択中ページ番号intent伝達
			intent.putExtra("page", page);
			// 画面遷移
			startActivity(intent);
		}
	};
	
	// 入院時の記録(日記)ボタン
	View.OnClickListener babyHospitalizedButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// 画面遷移(Intent発生)経過動作でダイアログ表示抑止のフラグ
			isShowDialog = false;
			
			// 入院時の記録画面へ
			Intent intent = new Intent(BabyInfoActivity.this,
					BabyHospitalizedActivity.class);

			// 表示選択中ページ番号intent伝達
			intent.putExtra("page", page);
			// 画面遷移
			startActivity(intent);
		}
	};
	
	// 退院時の記録ボタン
	View.OnClickListener babyLeftHospitalButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// 画面遷移(Intent発生)経過動作でダイアログ表示抑止のフラグ
			isShowDialog = false;
			
			// 退院時の記録画面へ
			Intent intent = new Intent(BabyInfoActivity.this,
					BabyLeftHospitalLookActivity.class);

			// 表示選択中ページ番号intent伝達
			intent.putExtra("page", page);
			// 画面遷移
			startActivity(intent);
		}
	};
	
	// 健康診査の記録ボタン
	View.OnClickListener babyMedicalCheckButtonListener = new View.OnClickListener() {
		
		// babyRecord is a HashMap, so putExtra stores it as a Serializable extra under
		// "resultMap".
		@Override
		public void onClick(View v) {
			// 画面遷移(Intent発生)経過動作でダイアログ表示抑止のフラグ
			isShowDialog = false;
			
			// 健康診査の記録画面へ
			Intent intent = new Intent(BabyInfoActivity.this,
					BabyMedicalCheckActivity.class);

			// 表示選択中ページ番号intent伝達
			intent.putExtra("page", page);
			// intent伝達
			intent.putExtra("resultMap", babyRecord);
			// 画面遷移
			startActivity(intent);
		}
	};
	
	// 病気記録ボタン
	View.OnClickListener babySickButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// 画面遷移(Intent発生)経過動作でダイアログ表示抑止のフラグ
			isShowDialog = false;
			
			// 病気記録画面へ
			Intent intent = new Intent(BabyInfoActivity.this,
					BabySickActivity.class);

			// 表示選択中ページ番号intent伝達
			intent.putExtra("page", page);
			// 画面遷移
			startActivity(intent);
		}
	};
	
	// 初めて表ボタン
	View.OnClickListener babyFirstTimeButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// 画面遷移(Intent発生)経過動作でダイアログ表示抑止のフラグ
			isShowDialog = false;
			
			// 初めて記録画面へ
			Intent intent = new Intent(BabyInfoActivity.this,
					BabyFirstTimeActivity.class);

			// 表示選択中ページ番号intent伝達
			intent.putExtra("page", page);
			// 画面遷移
			startActivity(intent);
		}
	};
	
	// ワクチンアプリボタンリンク先設定
	View.OnClickListener namaeVaccinationButtonListener = new View.OnClickListener() {

		// getApplicationInfo serves only as an installed check: it throws NameNotFoundException
		// when the package is absent, which leads to the store prompt instead of startActivity.
		@Override
		public void onClick(View v) {
			// パッケージ関連のマネージャのインスタンス生成
			PackageManager pm = getPackageManager();
			try {
				// ターゲットアプリケーションがインストールされているかどうかを確認する。
				pm.getApplicationInfo(
						"net.bralenex.namaeVaccination", 0);
				// 外部Intentインスタンス生成
				Intent intent = new Intent();
				// 起動するアクティビティを直接指定
				intent.setClassName("net.bralenex.namaeVaccination",
						"net.bralenex.namaeVaccination.TopActivity");

				// 新しいタスクで起動する
				intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				// NEW_TASK starts the other app in its own task, apart from this app's back stack,
				// and MULTIPLE_TASK allows a new task even if that app already has one.
				startActivity(intent);
			} catch (PackageManager.NameNotFoundException e) {
				// ワクチンアプリがスマホに存在しない場合
				confirmMarketNamaeVaccination();

			}

		}
	};
	
	// グッズ・金額アプリボタンリンク先設定
	View.OnClickListener namaeGoodsPriceButtonListener = new View.OnClickListener() {

		// Same pattern as the vaccination button, for the goods-and-price package and its store
		// prompt.
		@Override
		public void onClick(View v) {
			// パッケージ関連のマネージャのインスタンス生成
			PackageManager pm = getPackageManager();
			try {
				// ターゲットアプリケーションがインストールされているかどうかを確認する。
				pm.getApplicationInfo(
						"net.bralenex.namaeGoodsPrice", 0);
				// 外部Intentインスタンス生成
				Intent intent = new Intent();
				// 起動するアクティビティを直接指定
				intent.setClassName("net.bralenex.namaeGoodsPrice",
						"net.bralenex.namaeGoodsPrice.TopActivity");

				// 新しいタスクで起動する
				intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (PackageManager.NameNotFoundException e) {
				// グッズ・金額アプリがスマホに存在しない場合
				confirmMarketNamaeGoodsPrice();

			}

		}
	};
	
	/* 画像処理 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK reply is handled as a picked image whatever the requestCode;
		// data.getData() must be a Uri that the content resolver can open.
		super.onActivityResult(requestCode, resultCode, data);

		/* 結果が返ってきた場合 */
		// RESULT_OKはActivity.RESULT_OKと全く同じ
		if (resultCode == RESULT_OK) {

			// Only FileNotFoundException and IOException are caught here; they are printed, and
			// the view keeps whatever image it already showed.
			try {
				// Uriを与えてInputStreamを生成する
				InputStream in = getContentResolver().openInputStream(
						data.getData());
				// 取得してきた画像データをデコード
				bitmap = BitmapFactory.decodeStream(in);
				// InputStreamを閉じる
				in.close();

				// 画像ファイルのパスを取得する
				ContentResolver cr = getContentResolver();
				// The DATA column gives a file path for ExifInterface, which is constructed here
				// from a path; if the query returns no row, path is null and no rotation is
				// applied.
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = cr.query(data.getData(), proj, null, null, null);

				String path = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;

				UrlImageView iview = (UrlImageView) findViewById(R.id.imageView);

				// 画像ファイルに記録された向き情報を取得（パスが取れなければ回転しない）
				int orientation = path == null ? ExifInterface.ORIENTATION_UNDEFINED : new ExifInterface(path)
						.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

				int rotate;

				// Maps the EXIF orientation to degrees; mirrored and undefined values fall through
				// to 0.
				switch (orientation) {

				case ExifInterface.ORIENTATION_ROTATE_180:
					// 180
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					// 270
					rotate = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					// 90
					rotate = 90;
					break;
				default:
					// 回転しない
					rotate = 0;
					break;
				}
				// 画像を回転するMatrixインスタンス
				Matrix matrix = new Matrix();
				// With rotate 0 the matrix stays identity, so createBitmap below copies the scaled
				// image without turning it.
				matrix.postRotate(rotate);

				// 幅320に等比リサイズ
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 320,
						bitmap.getHeight() * 320 / bitmap.getWidth(), false);
				// Width is fixed at 320 and height is scaled with integer arithmetic before
				// rotating: 640x480 becomes 320x240, and 1000x333 becomes 320x106. With rotate 90,
				// the final bitmap is 240x320.
				bitmap = scaledBitmap;

				// 回転した画像をImageViewに配置
				iview.setImageBitmap(bitmap = Bitmap.createBitmap(scaledBitmap,
						0, 0, scaledBitmap.getWidth(), bitmap.getHeight(),
						matrix, true));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/* アプリ未インストールダイアログ */

	private void confirmMarketNamaeVaccination() {
		// ダイアログを作成
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);

		// ダイアログのタイトル
		alertDlg.setTitle(R.string.namae_vaccination_not_installed);
		// ダイアログのメッセージ内容
		alertDlg.setMessage(R.string.namae_vaccination_confirm_goto_market);
		// YESボタン設定
		alertDlg.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					// Yesボタンclickの時
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The market: URI names the vaccination package so the device's store app
						// opens its page; the No button has a null listener and only closes the
						// dialog.
						Uri uri = Uri.parse("market://details?id=net.bralenex.namaeVaccination");

						Intent intent = new Intent(Intent.ACTION_VIEW, uri);

						// マーケットを開く
						startActivity(intent);

					}
				});
		// Noボタン(Cancel)設定
		alertDlg.setNegativeButton(R.string.no, null);
		// ダイアログ表示
		alertDlg.create().show();
	}
	
	/* アプリ未インストールダイアログ */

	private void confirmMarketNamaeGoodsPrice() {
		// ダイアログを作成
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);

		// ダイアログのタイトル
		alertDlg.setTitle(R.string.namae_goods_price_not_installed);
		// ダイアログのメッセージ内容
		alertDlg.setMessage(R.string.namae_goods_price_confirm_goto_market);
		// YESボタン設定
		alertDlg.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					// Yesボタンclickの時
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Same store prompt as above, opening the goods-and-price package page.
						Uri uri = Uri.parse("market://details?id=net.bralenex.namaeGoodsPrice");

						Intent intent = new Intent(Intent.ACTION_VIEW, uri);

						// マーケットを開く
						startActivity(intent);

					}
				});
		// Noボタン(Cancel)設定
		alertDlg.setNegativeButton(R.string.no, null);
		// ダイアログ表示
		alertDlg.create().show();
	}
	
	/**
	 * The banner is paused here and resumed at the start of onResume, so its activity follows the
	 * screen's visibility.
	 */
	@Override
	public void onPause() {
		// Pause the AdMob App Bar view.
		adView.pause();
		super.onPause();
	}

	/**
	 * The banner is destroyed before super.onDestroy(); a fetch thread still running afterwards
	 * only reaches the handler, which returns early once the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		// Destroy the AdMob App Bar view prior to the parent Activity's
		// onDestroy().
		adView.destroy();
		super.onDestroy();
	}

}
