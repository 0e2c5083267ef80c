/*
 * Shows one saved postpartum record for the mother, for the child number passed in the "page"
 * extra, by copying string values from the "resultMap" extra into the layout's text views and
 * turning coded values such as "0", "1" and "2" into display marks. The edit button passes the
 * same page and map to MamaChildbirthProgressEditActivity and closes this screen. The delete
 * button is shown only when a map with entries arrived; it asks for confirmation, then runs
 * doDelete on a pool thread behind a progress dialog and reports the server's answer. A banner ad
 * view built in code replaces the one in the layout and follows the activity's pause, resume and
 * destroy calls.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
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

public class MamaChildbirthProgressLookActivity extends TemplateActivity {
	
	/**
	 * Child number from the intent; stays 0 when the extra is missing or 0, and is passed
	 * unchanged to the edit screen and the delete request.
	 */
	int page;
	/**
	 * Stays null unless page is nonzero and a "resultMap" extra exists; whether it has entries
	 * decides if deletion is offered, and its "MAMACHILDBIRTHPROGRESSID" entry names the record to
	 * delete.
	 */
	HashMap<String, String> resultMap;
	/**
	 * Kept as a field so onPostExecute can dismiss the dialog that onPreExecute created.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Replaced in onCreate by a view built in code; the lifecycle methods below act on that
	 * replacement.
	 */
	private AdView adView;
	
	/**
	 * The suppression covers the cast of the serializable extra to HashMap<String, String>.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//①キーボードオートポップを非表示で画面遷移
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// ②画面遷移
		setContentView(R.layout.mama_child_birth_progress_look);
		
		// ③変数の作成、初期化
		
		// 人目の確認（0でなければ）
		if (getIntent().getExtras() != null && getIntent().getExtras().getInt("page") != 0) {
			
			// ④何人目かを取得
			page = getIntent().getExtras().getInt("page");
			
			TextView tvTitle = (TextView) findViewById(R.id.title);
			// Appends the child number to the layout's title text, e.g. page 2 adds "（2人目）".
			tvTitle.setText(tvTitle.getText() + "（" + page + "人目）");
			
			// ⑤シリアライズされたHashMapを変換して取得
			if (getIntent().getSerializableExtra("resultMap") != null) {
				resultMap = (HashMap<String, String>) getIntent().getSerializableExtra("resultMap");
				
				// リザルトがあるなら
				if (resultMap != null && resultMap.size() != 0) {
					
					// 産後（月）
					if (resultMap.get("POSTPURTUMMONTH").length() != 0) {
						TextView monthTextView = (TextView) findViewById(R.id.tvMotherProgressMonthNumMessage);
						monthTextView.setText(resultMap.get("POSTPURTUMMONTH") + "ヶ月");
					}
					
					// 日
					if (resultMap.get("POSTPURTUMDAY").length() != 0) {
						TextView dayTextView = (TextView) findViewById(R.id.tvMotherProgressDaysNumMessage);
						dayTextView.setText(resultMap.get("POSTPURTUMDAY") + "日");
					}
					
					// 子宮
					if (resultMap.get("WOMB").length() != 0 && resultMap.get("WOMB").equals("0")) {
						TextView wombTextView = (TextView) findViewById(R.id.womb);
						wombTextView.setText("否");
					} else if (resultMap.get("WOMB").length() != 0 && resultMap.get("WOMB").equals("1")) {
						TextView wombTextView = (TextView) findViewById(R.id.womb);
						wombTextView.setText("良");
					}
					
					// 悪露
					if (resultMap.get("LOCHA").length() != 0 && resultMap.get("LOCHA").equals("0")) {
						TextView lochaTextView = (TextView) findViewById(R.id.locha);
						lochaTextView.setText("否");
					} else if (resultMap.get("LOCHA").length() != 0 && resultMap.get("LOCHA").equals("1")) {
						TextView lochaTextView = (TextView) findViewById(R.id.locha);
						lochaTextView.setText("良");
					}
					
					// 乳房
					if (resultMap.get("BUST").length() != 0) {
						TextView mammaTextView = (TextView) findViewById(R.id.mamma);
						mammaTextView.setText(resultMap.get("BUST"));
					}
					
					// 血圧（高い）
					if (resultMap.get("BLOODPRESSUREHIGH").length() != 0) {
						// "0" is shown as a blank view; any other value, e.g. "120", is shown as
						// received.
						if (resultMap.get("BLOODPRESSUREHIGH").equals("0")) {
							TextView bloodHighPressureTextView = (TextView) findViewById(R.id.bloodHighPressure);
							bloodHighPressureTextView.setText("");
						} else {
							TextView bloodHighPressureTextView = (TextView) findViewById(R.id.bloodHighPressure);
							bloodHighPressureTextView.setText(resultMap.get("BLOODPRESSUREHIGH"));
						}
					}
					
					// 血圧（低い）
					if (resultMap.get("BLOODPRESSURELOW").length() != 0) {
						if (resultMap.get("BLOODPRESSURELOW").equals("0")) {
							TextView bloodLowPressureTextView = (TextView) findViewById(R.id.bloodLowPressure);
							bloodLowPressureTextView.setText("");
						} else {
							TextView bloodLowPressureTextView = (TextView) findViewById(R.id.bloodLowPressure);
							bloodLowPressureTextView.setText(resultMap.get("BLOODPRESSURELOW"));
						}
					}
					
					// 尿蛋白
					if (resultMap.get("URICPROTEIN").length() != 0 && resultMap.get("URICPROTEIN").equals("0")) {
						TextView proteinuriaTextView = (TextView) findViewById(R.id.proteinuria);
						proteinuriaTextView.setText("-");
					} else if (resultMap.get("URICPROTEIN").length() != 0 && resultMap.get("URICPROTEIN").equals("1")) {
						TextView proteinuriaTextView = (TextView) findViewById(R.id.proteinuria);
						proteinuriaTextView.setText("+");
					} else if (resultMap.get("URICPROTEIN").length() != 0 && resultMap.get("URICPROTEIN").equals("2")) {
						TextView proteinuriaTextView = (TextView) findViewById(R.id.proteinuria);
						proteinuriaTextView.setText("++");
					}
					
					// 尿糖
					if (resultMap.get("URINE").length() != 0 && resultMap.get("URINE").equals("0")) {
						TextView urinarySugarTextView = (TextView) findViewById(R.id.urinarySugar);
						urinarySugarTextView.setText("-");
					} else if (resultMap.get("URINE").length() != 0 && resultMap.get("URINE").equals("1")) {
						TextView urinarySugarTextView = (TextView) findViewById(R.id.urinarySugar);
						urinarySugarTextView.setText("+");
					} else if (resultMap.get("URINE").length() != 0 && resultMap.get("URINE").equals("2")) {
						TextView urinarySugarTextView = (TextView) findViewById(R.id.urinarySugar);
						urinarySugarTextView.setText("++");
					}
					
					// 体重
					if (resultMap.get("WEIGHT").length() != 0) {
						// Only the exact string "0.0" blanks the view; any other value, e.g.
						// "52.5", is shown as received.
						if (resultMap.get("WEIGHT").equals("0.0")) {
							TextView weightTextView = (TextView) findViewById(R.id.weight);
							weightTextView.setText("");
						} else {
							TextView weightTextView = (TextView) findViewById(R.id.weight);
							weightTextView.setText(resultMap.get("WEIGHT"));
						}
					}
				}
			}
		}
		
		// Buttonを取得してリスナーを登録(編集ボタン)
		Button editButton = (Button) findViewById(R.id.editButton);
		// The edit button works even when no record arrived, in which case the edit screen gets a
		// null map.
		editButton.setOnClickListener(mamaChildbirthProgressEditListener);
		
		// (編集)削除
		if (resultMap != null && resultMap.size() != 0) {
			Button deleteButton = (Button) findViewById(R.id.deleteButton);
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(deleteListener);
		}
		
		// 広告
		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		
		// レイアウト上のバナー広告を取り除く
		ViewGroup adContainer = (ViewGroup) adView.getParent();
		// The layout's ad view is removed so a new one, sized by getAdSize, can take its place in
		// the same container before the ad loads.
		adContainer.removeView(adView);
		
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		
		AdSize adSize = getAdSize();
		adView.setAdSize(adSize);
		adContainer.addView(adView);
		adView.loadAd(adRequest);
	}
	
	OnClickListener mamaChildbirthProgressEditListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(getApplicationContext(), MamaChildbirthProgressEditActivity.class);
			intent.putExtra("page", page);
			intent.putExtra("resultMap", resultMap);
			// finish is called before startActivity, so this screen is not on the back stack when
			// the edit screen closes.
			finish();
			startActivity(intent);
		}
	};
	
	OnClickListener deleteListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Confirmation dialog; the negative button has no listener and only closes the dialog.
			AlertDialog.Builder checkDialog = new AlertDialog.Builder(MamaChildbirthProgressLookActivity.this);
			checkDialog.setTitle("確認");
			checkDialog.setMessage("削除しますか？");
			checkDialog.setPositiveButton("はい", new CheckDialogOKClickListener());
			checkDialog.setNegativeButton("いいえ", null).show();
		}
		
		// ＯＫボタンを押した時の処理
		class CheckDialogOKClickListener implements DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int which) {
				// The request runs on the thread pool so the network call never blocks the UI
				// thread; the dialog callbacks run on the UI thread.
				new AsyncTask<Void, Void, Void>() {
					// Starts empty, so if doDelete throws, the empty string counts as a failure in
					// onPostExecute.
					private String result = "";
					
					@Override
					protected void onPreExecute() {
						
						/*************************
						 * Progress Dialog 表示
						 ***************************************/
						// ProgressDialog
						progressDialog = new ProgressDialog(MamaChildbirthProgressLookActivity.this);
						progressDialog.setTitle("通信中");
						progressDialog.setMessage("保存中・・・");
						progressDialog.setIndeterminate(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.show();
					}
					
					@Override
					protected Void doInBackground(Void... unused) {
						try {
							// doDelete returns null for any non-200 status or error, and null also
							// counts as a failure.
							result = doDelete();
						} catch (Exception e) {
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void unused) {
						// Returns early when the activity is closing, so no dialog is dismissed or
						// shown on a window that is going away.
						if (isFinishing() || isDestroyed()) {
							return;
						}
						
						// ダイアログを消す
						progressDialog.dismiss();
						
						// 通信に成功した場合
						if (result != null && result.length() != 0 && !result.equals("{\"result\":\"fail\"}")) {
							// DeletedListener closes this screen once the user taps OK.
							new AlertDialog.Builder(MamaChildbirthProgressLookActivity.this).setMessage("完了しました。").setPositiveButton("OK", new DeletedListener()).show();
							
						} else {
							// On failure the screen stays open so the user can try again.
							new AlertDialog.Builder(MamaChildbirthProgressLookActivity.this).setMessage("完了できませんでした。").setPositiveButton("OK", null).show();
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	// 通信（削除）
	public String doDelete() {
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Credentials come from the app's private preferences; a missing key sends an empty
			// string.
			SharedPreferences preferences = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
			
			params.add(new BasicNameValuePair("email", preferences.getString(getText(R.string.email).toString(), "")));
			params.add(new BasicNameValuePair("hashedPassword", preferences.getString(getText(R.string.hashedPassword).toString(), "")));
			params.add(new BasicNameValuePair("page", Integer.toString(page)));
			// The record id from the received map tells the server which entry to remove.
			params.add(new BasicNameValuePair("mamaChildbirthProgressId", resultMap.get("MAMACHILDBIRTHPROGRESSID").toString()));
			
			// The parameters are sent URL-encoded as UTF-8 in the POST body, for example
			// "page=2&mamaChildbirthProgressId=15".
			HttpPost request = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/deleteMamaChildbirthProgressHistory.htm");
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			
			// Every delete request carries this fixed client header.
			request.setHeader("ClientName", "myojiAndroid");
			HttpClient client = HttpClients.createDefault();
			HttpResponse response = client.execute(request);
			
			// Only HTTP 200 returns the body; other statuses throw, the catch below turns that
			// into null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			} else {
				throw new Exception("");
			}
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * OK handler for the success dialog; closes the activity after a deletion.
	 */
	public class DeletedListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	}
	
	@Override
	public void onPause() {
		// The ad is paused before the activity pauses, resumed after it resumes, and destroyed
		// before it is destroyed.
		adView.pause();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		adView.resume();
	}
	
	/** Called before the activity is destroyed. */
	@Override
	public void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}
}
