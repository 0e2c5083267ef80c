/*
 * Lets the user enter or edit a postpartum progress record for the numbered person passed in the
 * intent, then posts it to a server. onCreate reads the "page" extra and, when page is non-zero,
 * an optional serialized "resultMap". When that map is non-null and non-empty, the form is filled
 * from it and saving later calls doUpdate; otherwise saving calls doInsert. The month and day
 * buttons open list dialogs, and the chosen item becomes the button text. After a confirmation
 * dialog, SaveData copies every widget into the str fields, and a background task validates them,
 * sends a form-encoded request and reports the outcome on the UI thread, finishing the activity on
 * success.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MamaChildbirthProgressEditActivity extends TemplateActivity{

	// メンバー変数
	private ProgressDialog progressDialog;
	/**
	 * Both builders are created once in onCreate. Each tap of the matching button builds a fresh
	 * dialog from them.
	 */
	private AlertDialog.Builder adbMyDialogMonthBuilder;
	private AlertDialog.Builder adbMyDialogDayBuilder;
	/**
	 * Month choices 0 to 12, where an item's index equals its month number. The chosen text
	 * becomes the month button label, so its "ヶ月" suffix must match what doInsert and doUpdate
	 * strip before sending.
	 */
	private final CharSequence[] csMonthGroup = {
		"0ヶ月", "1ヶ月", "2ヶ月", "3ヶ月", "4ヶ月", "5ヶ月", "6ヶ月", "7ヶ月",
		"8ヶ月", "9ヶ月", "10ヶ月", "11ヶ月", "12ヶ月"
	};
    /**
     * Day choices 0 to 30, where the index equals the day number. The "日" suffix is stripped
     * before sending, so "14日" goes to the server as "14".
     */
    private final CharSequence[] csDaysGroup = {
		"0日", "1日", "2日", "3日", "4日", "5日", "6日", "7日", "8日", "9日",
		"10日", "11日", "12日", "13日", "14日", "15日", "16日", "17日", "18日", "19日",
		"20日", "21日", "22日", "23日", "24日", "25日", "26日", "27日", "28日", "29日",
		"30日"
    };
	/**
	 * Snapshot fields, filled by the confirmation listener just before saving and then read by
	 * inputCheck, doInsert and doUpdate. They start as empty strings. The radio-based ones keep
	 * their last value when no button in the group is checked, and inputCheck relies on an empty
	 * string meaning nothing was chosen.
	 */
	private String strMotherProgressMonthNum = "";
	private String strMotherProgressDaysNum = "";
	private String strUterusRevival = "";
	private String strLochia = "";
	private String strMamma = "";
	private String strBloodLowPressure = "";
	private String strBloodHighPressure = "";
	private String strProteinuriaType = "";
	private String strUrinarySugarType = "";
	private String strWeight = "";

	/**
	 * Person index from the intent extra "page", or 0 when there are no extras. It is sent with
	 * every request and, when non-zero, appended to the title, for example "（2人目）" for page 2.
	 */
	int page;
	/**
	 * The existing record handed in by the caller. A non-null, non-empty map makes the save path
	 * call doUpdate instead of doInsert.
	 */
	HashMap<String, String> resultMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ソフトキーボードを常に非表示にする
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.mama_child_birth_progress_edit);

		page = 0;
		if(getIntent().getExtras() != null){
			page = getIntent().getExtras().getInt("page");
		}
		// When page is 0, the title and form stay as the layout defines them and resultMap stays
		// null, so a save from this state always inserts.
		if(page != 0){
			// ページを設定
			TextView title = (TextView)findViewById(R.id.title);
			title.setText(title.getText() + "（" + page + "人目）");
			// データ設定
			if(getIntent().getSerializableExtra("resultMap") != null) {
				// The serialized extra is cast without checking. The keys read below, and
				// MAMACHILDBIRTHPROGRESSID read in doUpdate, are expected to be present in the
				// map.
				resultMap = (HashMap<String, String>)getIntent().getSerializableExtra("resultMap");

				// Stored numbers get their suffix back so the label matches a dialog item and the
				// later strip works: POSTPURTUMMONTH "3" shows as "3ヶ月" and is sent again as "3".
				// An empty value shows the placeholder, which inputCheck rejects. For WOMB and
				// LOCHA, "0" checks the Bad button and "1" the Good button; any other value leaves
				// the group unchecked.
				if(resultMap != null && resultMap.size() != 0){
					// 修正・参照
					// 産後月数バンド
					if (resultMap.get("POSTPURTUMMONTH").length() != 0) {
						((Button) findViewById(R.id.btnMotherProgressMonthNum)).setText(resultMap.get("POSTPURTUMMONTH") + "ヶ月");
					} else {
						((Button) findViewById(R.id.btnMotherProgressMonthNum)).setText("産後月数を入力");
					}
					// 産後日数バンド
					if (resultMap.get("POSTPURTUMDAY").length() != 0) {
						((Button) findViewById(R.id.btnMotherProgressDaysNum)).setText(resultMap.get("POSTPURTUMDAY") + "日");
					} else {
						((Button) findViewById(R.id.btnMotherProgressDaysNum)).setText("産後日数を入力");
					}
					// 子宮回復
					if (resultMap.get("WOMB").length() != 0 && resultMap.get("WOMB").equals("0")) {
						((RadioButton) findViewById(R.id.rbUterusRevivalBad)).setChecked(true);
					} else if (resultMap.get("WOMB").length() != 0 && resultMap.get("WOMB").equals("1")) {
						((RadioButton) findViewById(R.id.rbUterusRevivalGood)).setChecked(true);
					}
					// 悪露
					if (resultMap.get("LOCHA").length() != 0 && resultMap.get("LOCHA").equals("0")) {
						((RadioButton) findViewById(R.id.rbLochiaBad)).setChecked(true);
					} else if (resultMap.get("LOCHA").length() != 0 && resultMap.get("LOCHA").equals("1")) {
						((RadioButton) findViewById(R.id.rbLochiaGood)).setChecked(true);
					}
					// 乳房
					if (resultMap.get("BUST").length() != 0) {
						((EditText) findViewById(R.id.etMamma)).setText(resultMap.get("BUST"));
					}
					// 血圧（最高）
					if (resultMap.get("BLOODPRESSUREHIGH").length() != 0) {
						// A stored "0" is shown as an empty field, so a zero reads as not entered.
						// Saving unchanged then sends an empty string instead of "0".
						if (resultMap.get("BLOODPRESSUREHIGH").equals("0")) {
							((EditText) findViewById(R.id.etBloodHighPressure)).setText("");
						} else {
							((EditText) findViewById(R.id.etBloodHighPressure)).setText(resultMap.get("BLOODPRESSUREHIGH"));
						}
					}
					// 血圧（最低）
					if (resultMap.get("BLOODPRESSURELOW").length() != 0) {
						// Same rule as the high pressure: "0" becomes an empty field and any other
						// non-empty value is shown unchanged.
						if (resultMap.get("BLOODPRESSURELOW").equals("0")) {
							((EditText) findViewById(R.id.etBloodLowPressure)).setText("");
						} else {
							((EditText) findViewById(R.id.etBloodLowPressure)).setText(resultMap.get("BLOODPRESSURELOW"));
						}
					}
					// 尿蛋白
					if (resultMap.get("URICPROTEIN").length() != 0 && resultMap.get("URICPROTEIN").equals("0")) {
						((RadioButton) findViewById(R.id.rbProteinuriaTypeMinus)).setChecked(true);
					} else if(resultMap.get("URICPROTEIN").length() != 0 && resultMap.get("URICPROTEIN").equals("1")) {
						((RadioButton) findViewById(R.id.rbProteinuriaTypePlus)).setChecked(true);
					} else if(resultMap.get("URICPROTEIN").length() != 0 && resultMap.get("URICPROTEIN").equals("2")){
						((RadioButton) findViewById(R.id.rbProteinuriaTypePlusPlus)).setChecked(true);
					}
					// 尿糖
					if (resultMap.get("URINE").length() != 0 && resultMap.get("URINE").equals("0")) {
						((RadioButton) findViewById(R.id.rbUrinarySugarTypeMinus)).setChecked(true);
					} else if(resultMap.get("URINE").length() != 0 && resultMap.get("URINE").equals("1")) {
						((RadioButton) findViewById(R.id.rbUrinarySugarTypePlus)).setChecked(true);
					} else if(resultMap.get("URINE").length() != 0 && resultMap.get("URINE").equals("2")){
						((RadioButton) findViewById(R.id.rbUrinarySugarTypePlusPlus)).setChecked(true);
					}
					// 体重
					if (resultMap.get("WEIGHT").length() != 0) {
						// Weight is compared with the exact text "0.0", so only that form is
						// cleared. A value such as "0" or "0.00" would be shown as it is.
						if (resultMap.get("WEIGHT").equals("0.0")) {
							((EditText) findViewById(R.id.etWeight)).setText("");
						} else {
							((EditText) findViewById(R.id.etWeight)).setText(resultMap.get("WEIGHT"));
						}
					}
				}
			}else{
				// 保存（登録）
				// 産後月数バンド
				((Button)findViewById(R.id.btnMotherProgressMonthNum)).setText("産後月数を入力");
				// 産後日数バンド
				((Button)findViewById(R.id.btnMotherProgressDaysNum)).setText("産後日数を入力");
			}
		}
		// 月数ダイアログ生成
		MyDialogMonthListener myDialogMonthListener = new MyDialogMonthListener();
		((Button)findViewById(R.id.btnMotherProgressMonthNum)).setOnClickListener(new MonthNumber());
		// Each tap of the month button calls create() on this same builder, so every dialog shows
		// the same fixed list and the same listener.
		adbMyDialogMonthBuilder = new AlertDialog.Builder(this);
		// setItems passes the tapped item's index to MyDialogMonthListener as which, from 0 to 12.
		adbMyDialogMonthBuilder.setItems(csMonthGroup,myDialogMonthListener);
		// 日数ダイアログ生成
		MyDialogDaysListener myDialogDaysListener = new MyDialogDaysListener();
		((Button)findViewById(R.id.btnMotherProgressDaysNum)).setOnClickListener(new DaysNumber());
		adbMyDialogDayBuilder = new AlertDialog.Builder(this);
		// Day dialog wiring; the tapped index, from 0 to 30, reaches MyDialogDaysListener.
		adbMyDialogDayBuilder.setItems(csDaysGroup,myDialogDaysListener);

		// 保存ボタン押下時
		((Button)findViewById(R.id.btnSave)).setOnClickListener(new SaveData());
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * Builds the form for a new record from the str fields and stored credentials, then posts it.
	 * It returns the response body on HTTP 200, or null on any other status or any exception. It
	 * performs network I/O, so it must run off the UI thread as doInBackground does, and only
	 * after the confirmation listener has filled the fields.
	 */
	public String doInsert() {

		try{
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// Credentials come from the app preferences under keys given by string resources. A
			// missing entry is sent as an empty string.
			SharedPreferences preferences =
					getSharedPreferences(this.getText(R.string.prefs_name).toString(),
							Activity.MODE_PRIVATE);
			params.add(new BasicNameValuePair("email", preferences.getString(this.getText(R.string.email).toString(), "")));
			params.add(new BasicNameValuePair("hashedPassword", preferences.getString(this.getText(R.string.hashedPassword).toString(), "")));
			// page identifies which person the record belongs to on the server side.
			params.add(new BasicNameValuePair("page", Integer.toString(page)));
			// Strips the suffix, so "5ヶ月" becomes "5". A placeholder label has no suffix and would
			// pass through unchanged, but inputCheck stops that case before this method runs.
			params.add(new BasicNameValuePair("postpurtumMonth", strMotherProgressMonthNum.replace("ヶ月","")));
			params.add(new BasicNameValuePair("postpurtumDay", strMotherProgressDaysNum.replace("日","")));
			params.add(new BasicNameValuePair("womb", strUterusRevival));
			params.add(new BasicNameValuePair("locha", strLochia));
			params.add(new BasicNameValuePair("bust", strMamma));
			params.add(new BasicNameValuePair("bloodPressureLow", strBloodLowPressure));
			params.add(new BasicNameValuePair("bloodPressureHigh", strBloodHighPressure));
			params.add(new BasicNameValuePair("uricProtein", strProteinuriaType));
			params.add(new BasicNameValuePair("urine", strUrinarySugarType));
			params.add(new BasicNameValuePair("weight", strWeight));

			// 産後経過登録サーブレットを呼び出すURLを処理
			HttpPost httpPost = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/insertMamaChildbirthProgressHistory.htm");
			// The body is URL-encoded as UTF-8, so Japanese text typed into the free-text fields
			// reaches the server intact.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			// クライアント名をリクエストヘッダーに設定
			httpPost.setHeader("ClientName","myojiAndroid");

			// HttpPostを実行
			HttpClient hc = HttpClients.createDefault();

			// A new default client is created for each call, and the request blocks until the
			// server responds or an exception is thrown.
			HttpResponse response = hc.execute(httpPost);

			// ステータス処理
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){

				// The body is returned as it is. onPostExecute treats any non-empty body other
				// than the exact fail JSON as success.
				return EntityUtils.toString(response.getEntity() , "UTF-8");

			} else {

				// Non-200 statuses are routed through the catch, so every failure reaches the
				// caller as the same null.
				throw new Exception("");

			}

		}catch(Exception e){

			return null;
		}

	}

	/**
	 * Same steps as doInsert, but it adds the record id from resultMap and posts to the update
	 * endpoint. It is only called when resultMap is non-null and non-empty, and it returns the
	 * body on 200 or null otherwise.
	 */
	public String doUpdate() {

		try{
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			SharedPreferences preferences =
					getSharedPreferences(this.getText(R.string.prefs_name).toString(),
							Activity.MODE_PRIVATE);
			params.add(new BasicNameValuePair("email", preferences.getString(this.getText(R.string.email).toString(), "")));
			params.add(new BasicNameValuePair("hashedPassword", preferences.getString(this.getText(R.string.hashedPassword).toString(), "")));
			params.add(new BasicNameValuePair("page", Integer.toString(page)));
			// The id comes from the record passed in through the intent. A missing key throws
			// inside the try and so yields null.
			params.add(new BasicNameValuePair("mamaChildbirthProgressId", resultMap.get("MAMACHILDBIRTHPROGRESSID").toString()));
			params.add(new BasicNameValuePair("postpurtumMonth", strMotherProgressMonthNum.replace("ヶ月","")));
			params.add(new BasicNameValuePair("postpurtumDay", strMotherProgressDaysNum.replace("日","")));
			params.add(new BasicNameValuePair("womb", strUterusRevival));
			params.add(new BasicNameValuePair("locha", strLochia));
			params.add(new BasicNameValuePair("bust", strMamma));
			params.add(new BasicNameValuePair("bloodPressureLow", strBloodLowPressure));
			params.add(new BasicNameValuePair("bloodPressureHigh", strBloodHighPressure));
			params.add(new BasicNameValuePair("uricProtein", strProteinuriaType));
			params.add(new BasicNameValuePair("urine", strUrinarySugarType));
			params.add(new BasicNameValuePair("weight", strWeight));

			// 産後経過更新サーブレットを呼び出すURLを処理
			HttpPost httpPost = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/updateMamaChildbirthProgressHistory.htm");
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			// クライアント名をリクエストヘッダーに設定
			httpPost.setHeader("ClientName","myojiAndroid");

			// HttpPostを実行
			HttpClient hc = HttpClients.createDefault();

			HttpResponse response = hc.execute(httpPost);

			// ステータス処理
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){

				return EntityUtils.toString(response.getEntity() , "UTF-8");

			} else {

				throw new Exception("");

			}

		}catch(Exception e){

			return null;
		}

	}

	// 月数選択時のダイアログボタン

	public class MyDialogMonthListener implements DialogInterface.OnClickListener{
		/**
		 * Each item is compared with its own text, so for which from 0 to 12 the button label ends
		 * up equal to csMonthGroup[which]. For example, which 4 sets "4ヶ月".
		 */
		public void onClick(DialogInterface dialog,int which){

			final Button btnMotherProgressMonthNum;
			btnMotherProgressMonthNum = (Button) MamaChildbirthProgressEditActivity.this.findViewById(R.id.btnMotherProgressMonthNum);

			final CharSequence[] csMySelectMonthRb = csMonthGroup;

			if(csMySelectMonthRb[which].equals("0ヶ月")){btnMotherProgressMonthNum.setText("0ヶ月");}
			if(csMySelectMonthRb[which].equals("1ヶ月")){btnMotherProgressMonthNum.setText("1ヶ月");}
			if(csMySelectMonthRb[which].equals("2ヶ月")){btnMotherProgressMonthNum.setText("2ヶ月");}
			if(csMySelectMonthRb[which].equals("3ヶ月")){btnMotherProgressMonthNum.setText("3ヶ月");}
			if(csMySelectMonthRb[which].equals("4ヶ月")){btnMotherProgressMonthNum.setText("4ヶ月");}
			if(csMySelectMonthRb[which].equals("5ヶ月")){btnMotherProgressMonthNum.setText("5ヶ月");}
			if(csMySelectMonthRb[which].equals("6ヶ月")){btnMotherProgressMonthNum.setText("6ヶ月");}
			if(csMySelectMonthRb[which].equals("7ヶ月")){btnMotherProgressMonthNum.setText("7ヶ月");}
			if(csMySelectMonthRb[which].equals("8ヶ月")){btnMotherProgressMonthNum.setText("8ヶ月");}
			if(csMySelectMonthRb[which].equals("9ヶ月")){btnMotherProgressMonthNum.setText("9ヶ月");}
			if(csMySelectMonthRb[which].equals("10ヶ月")){btnMotherProgressMonthNum.setText("10ヶ月");}
			if(csMySelectMonthRb[which].equals("11ヶ月")){btnMotherProgressMonthNum.setText("11ヶ月");}
			if(csMySelectMonthRb[which].equals("12ヶ月")){btnMotherProgressMonthNum.setText("12ヶ月");}
		}
	}

	// 月数選択時のダイアログボタンタップ時に発生させるイベント
	class MonthNumber implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Builds and shows a new month dialog on each tap. Picking an item dismisses it and
			// calls MyDialogMonthListener.
			final AlertDialog dlgMonth  = adbMyDialogMonthBuilder.create();
			dlgMonth.show();

		}
	}

	// 日数選択時のダイアログボタン
	public class MyDialogDaysListener implements DialogInterface.OnClickListener{
		/**
		 * Same pattern as the month listener over the 31 day items, so the label becomes
		 * csDaysGroup[which]; for example, which 10 sets "10日".
		 */
		public void onClick(DialogInterface dialog,int which){

			final Button btnMotherProgressDaysNum;
			btnMotherProgressDaysNum = (Button) MamaChildbirthProgressEditActivity.this.findViewById(R.id.btnMotherProgressDaysNum);

			final CharSequence[] csMySelectDaysRb = csDaysGroup;

			if(csMySelectDaysRb[which].equals("0日")){btnMotherProgressDaysNum.setText("0日");}
			if(csMySelectDaysRb[which].equals("1日")){btnMotherProgressDaysNum.setText("1日");}
			if(csMySelectDaysRb[which].equals("2日")){btnMotherProgressDaysNum.setText("2日");}
			if(csMySelectDaysRb[which].equals("3日")){btnMotherProgressDaysNum.setText("3日");}
			if(csMySelectDaysRb[which].equals("4日")){btnMotherProgressDaysNum.setText("4日");}
			if(csMySelectDaysRb[which].equals("5日")){btnMotherProgressDaysNum.setText("5日");}
			if(csMySelectDaysRb[which].equals("6日")){btnMotherProgressDaysNum.setText("6日");}
			if(csMySelectDaysRb[which].equals("7日")){btnMotherProgressDaysNum.setText("7日");}
			if(csMySelectDaysRb[which].equals("8日")){btnMotherProgressDaysNum.setText("8日");}
			if(csMySelectDaysRb[which].equals("9日")){btnMotherProgressDaysNum.setText("9日");}
			if(csMySelectDaysRb[which].equals("10日")){btnMotherProgressDaysNum.setText("10日");}
			if(csMySelectDaysRb[which].equals("11日")){btnMotherProgressDaysNum.setText("11日");}
			if(csMySelectDaysRb[which].equals("12日")){btnMotherProgressDaysNum.setText("12日");}
			if(csMySelectDaysRb[which].equals("13日")){btnMotherProgressDaysNum.setText("13日");}
			if(csMySelectDaysRb[which].equals("14日")){btnMotherProgressDaysNum.setText("14日");}
			if(csMySelectDaysRb[which].equals("15日")){btnMotherProgressDaysNum.setText("15日");}
			if(csMySelectDaysRb[which].equals("16日")){btnMotherProgressDaysNum.setText("16日");}
			if(csMySelectDaysRb[which].equals("17日")){btnMotherProgressDaysNum.setText("17日");}
			if(csMySelectDaysRb[which].equals("18日")){btnMotherProgressDaysNum.setText("18日");}
			if(csMySelectDaysRb[which].equals("19日")){btnMotherProgressDaysNum.setText("19日");}
			if(csMySelectDaysRb[which].equals("20日")){btnMotherProgressDaysNum.setText("20日");}
			if(csMySelectDaysRb[which].equals("21日")){btnMotherProgressDaysNum.setText("21日");}
			if(csMySelectDaysRb[which].equals("22日")){btnMotherProgressDaysNum.setText("22日");}
			if(csMySelectDaysRb[which].equals("23日")){btnMotherProgressDaysNum.setText("23日");}
			if(csMySelectDaysRb[which].equals("24日")){btnMotherProgressDaysNum.setText("24日");}
			if(csMySelectDaysRb[which].equals("25日")){btnMotherProgressDaysNum.setText("25日");}
			if(csMySelectDaysRb[which].equals("26日")){btnMotherProgressDaysNum.setText("26日");}
			if(csMySelectDaysRb[which].equals("27日")){btnMotherProgressDaysNum.setText("27日");}
			if(csMySelectDaysRb[which].equals("28日")){btnMotherProgressDaysNum.setText("28日");}
			if(csMySelectDaysRb[which].equals("29日")){btnMotherProgressDaysNum.setText("29日");}
			if(csMySelectDaysRb[which].equals("30日")){btnMotherProgressDaysNum.setText("30日");}

		}
	}

	// 日数選択時のダイアログボタンタップ時に発生させるイベント
	class DaysNumber implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Builds and shows a new day dialog on each tap from the shared builder.
			final AlertDialog dlgDays  = adbMyDialogDayBuilder.create();
			dlgDays.show();

		}
	}

	// 保存ボタン押下時
	class SaveData implements View.OnClickListener{

		/**
		 * Result of the last validation, written on the background thread and read in
		 * onPostExecute. 0 means it passed; 1 to 6 name the first missing field in check order.
		 * The value is shared across repeated saves because there is one SaveData instance per
		 * activity.
		 */
		int intInputCheck = 0;

		/**
		 * Only shows a yes/no confirmation. Nothing is read or sent unless "はい" is pressed, and
		 * "いいえ" just closes the dialog.
		 */
		public void onClick(View view) {

			// 確認ダイアログを表示
			AlertDialog.Builder builder = new AlertDialog.Builder (MamaChildbirthProgressEditActivity.this);
			builder.setTitle("確認");
			builder.setMessage("保存しますか？");
			builder.setPositiveButton("はい", new CheckDialogOKClickListener());
			builder.setNegativeButton("いいえ", null);
			builder.show();
		}

		/**
		 * 確認ダイアログにおいて、「はい」が押下された場合のリスナー
		 */
		class CheckDialogOKClickListener implements DialogInterface.OnClickListener{
			/**
			 * Copies every widget into the str fields on the UI thread before the task starts, so
			 * the background thread works only with these strings and never touches views.
			 */
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// 産後月数バンド
				Button buttonPostpurtumMonth = (Button) MamaChildbirthProgressEditActivity.this.findViewById(R.id.btnMotherProgressMonthNum);
				// The button label is taken as it stands, placeholder included. inputCheck
				// compares against the placeholder text to detect a missing month.
				strMotherProgressMonthNum = buttonPostpurtumMonth.getText().toString();

				// 産後日数バンド
				Button buttonPostpurtumDay = (Button) MamaChildbirthProgressEditActivity.this.findViewById(R.id.btnMotherProgressDaysNum);
				strMotherProgressDaysNum = buttonPostpurtumDay.getText().toString();

				// 子宮回復
				RadioGroup radioGroupUterusRevival = (RadioGroup) findViewById(R.id.rgUterusRevival);
				// Checked id maps to a code: Good gives "1" and Bad gives "0". With nothing
				// checked, the field keeps its previous value.
				if (radioGroupUterusRevival.getCheckedRadioButtonId() == R.id.rbUterusRevivalGood) {
					// PK:1の時
					strUterusRevival = "1";
				}
				if (radioGroupUterusRevival.getCheckedRadioButtonId() == R.id.rbUterusRevivalBad) {
					// PK:0の時
					strUterusRevival = "0";
				}

				// 悪露
				RadioGroup radioGroupLochia = (RadioGroup) findViewById(R.id.rgLochia);
				// Same mapping for lochia: Good gives "1" and Bad gives "0", matching the codes
				// onCreate reads back from LOCHA.
				if (radioGroupLochia.getCheckedRadioButtonId() == R.id.rbLochiaGood) {
					// PK:1の時
					strLochia = "1";
				}
				if (radioGroupLochia.getCheckedRadioButtonId() == R.id.rbLochiaBad) {
					// PK:0の時
					strLochia = "0";
				}

				// 乳房
				EditText editTextMama = (EditText) findViewById(R.id.etMamma);
				// Free-text fields are not checked by inputCheck. An empty entry is sent as an
				// empty string.
				strMamma = editTextMama.getText().toString();

				// 血圧（最低）
				EditText editTextBloodLowPressure = (EditText) findViewById(R.id.etBloodLowPressure);
				strBloodLowPressure = editTextBloodLowPressure.getText().toString();

				// 血圧（最高）
				EditText editTextBloodHighPressure = (EditText) findViewById(R.id.etBloodHighPressure);
				strBloodHighPressure = editTextBloodHighPressure.getText().toString();

				// 尿蛋白
				RadioGroup radioGroupProteinuriaType = (RadioGroup) findViewById(R.id.rgProteinuriaType);
				// Minus gives "0", Plus gives "1" and PlusPlus gives "2". These are the same codes
				// onCreate maps back to the buttons from URICPROTEIN.
				if (radioGroupProteinuriaType.getCheckedRadioButtonId() == R.id.rbProteinuriaTypeMinus) {
					// PK:0の時
					strProteinuriaType = "0";
				}
				if (radioGroupProteinuriaType.getCheckedRadioButtonId() == R.id.rbProteinuriaTypePlus) {
					// PK:1の時
					strProteinuriaType = "1";
				}
				if (radioGroupProteinuriaType.getCheckedRadioButtonId() == R.id.rbProteinuriaTypePlusPlus) {
					// PK:2の時
					strProteinuriaType = "2";
				}

				// 尿糖
				RadioGroup radioGroupUrinarySugarType = (RadioGroup) findViewById(R.id.rgUrinarySugarType);
				// Urine sugar uses the same three codes as protein, matching what onCreate reads
				// from URINE.
				if (radioGroupUrinarySugarType.getCheckedRadioButtonId() == R.id.rbUrinarySugarTypeMinus) {
					// PK:0の時
					strUrinarySugarType = "0";
				}
				if (radioGroupUrinarySugarType.getCheckedRadioButtonId() == R.id.rbUrinarySugarTypePlus) {
					// PK:1の時
					strUrinarySugarType = "1";
				}
				if (radioGroupUrinarySugarType.getCheckedRadioButtonId() == R.id.rbUrinarySugarTypePlusPlus) {
					// PK:2の時
					strUrinarySugarType = "2";
				}

				// 体重
				EditText editTextWeight = (EditText) findViewById(R.id.etWeight);
				// Weight text is sent as typed, for example "52.4"; an empty field sends an empty
				// string.
				strWeight = editTextWeight.getText().toString();

				// 保存
				new AsyncTask<Void, Void, Void>() {
					// Stays "" when validation fails, becomes null when the request fails, and
					// otherwise holds the response body.
					String result = "";

					@Override
					protected void onPreExecute() {

						// Kept in the activity field so onPostExecute can dismiss it after the
						// request.
						progressDialog = new ProgressDialog(
								MamaChildbirthProgressEditActivity.this);
						progressDialog.setTitle("通信中");
						progressDialog.setMessage("保存中・・・");
						progressDialog.setIndeterminate(false);
						progressDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.show();
					}

					// Validates first and sends only when the result is 0, choosing update or
					// insert by resultMap. Any exception is swallowed, which leaves result at its
					// previous value.
					protected Void doInBackground(Void... params) {

						try {
							// 入力チェック
							intInputCheck = inputCheck();

							// ＤＢ処理
							if(intInputCheck == 0 ){
								// An edit opened with a non-empty record map runs doUpdate; a new
								// entry, or page 0, runs doInsert.
								if(resultMap != null && resultMap.size() != 0 ){
									result = doUpdate();
								}else{
									result = doInsert();
								}
							}

						} catch (Exception e) {
						}
						return null;
					}

					/**
					 * 入力チェック
					 */
					protected int inputCheck(){

						// 産後月数バンド
						if("産後月数を入力".equals(strMotherProgressMonthNum)){
							// Checks stop at the first failure, in this order: month, day, womb,
							// lochia, protein, sugar. For example, with the month chosen but the
							// day still showing its placeholder, the result is 2.
							return 1;
						}

						// 産後日数バンド
						if("産後日数を入力".equals(strMotherProgressDaysNum)){
							return 2;
						}

						// 子宮回復
						if(strUterusRevival.equals("")){
							// An empty code means no button in that group has been checked since
							// the activity started.
							return 3;
						}

						// 悪露
						if(strLochia.equals("")){
							return 4;
						}

						// 尿蛋白
						if(strProteinuriaType.equals("")){
							return 5;
						}

						// 尿糖
						if(strUrinarySugarType.equals("")){
							return 6;
						}

						// Every required choice is present. Free-text fields are not required.
						return 0;
					}

					@Override
					protected void onPostExecute(Void unused) {
						// Skips all UI work if the activity is finishing or destroyed while the
						// request ran, since showing dialogs needs a live window.
						if(isFinishing() || isDestroyed()){
							return;
						}
						progressDialog.dismiss();

						if(intInputCheck == 0){
							// ＤＢ保存成功時（最終的な）
							if(result != null && result.length() != 0 && !result.equals("{\"result\":\"fail\"}")){
								// Success means a non-null, non-empty body other than the exact
								// fail JSON. Pressing OK then finishes the activity through
								// CheckDialogFinishClickListener.
								new AlertDialog.Builder(MamaChildbirthProgressEditActivity.this)
										.setMessage("完了しました。")
										.setPositiveButton("OK", new CheckDialogFinishClickListener())
										.show();
							// ＤＢ保存失敗時
							} else {
								// Covers a null, empty or fail body. The form stays open so the
								// user can retry.
								new AlertDialog.Builder(MamaChildbirthProgressEditActivity.this)
										.setMessage("完了できませんでした。")
										.setPositiveButton("OK", null)
										.show();
							}

						// バリデーションチェック時
						} else if (intInputCheck == 1) {
							// Each validation code gets its own message naming the missing field,
							// and the form stays open with its entries.
							new AlertDialog.Builder(MamaChildbirthProgressEditActivity.this)
									.setMessage("保存できませんでした。産後月数を入力してください。")
									.setPositiveButton("OK", null)
									.show();
						} else if (intInputCheck == 2) {
							new AlertDialog.Builder(MamaChildbirthProgressEditActivity.this)
									.setMessage("保存できませんでした。産後日数を入力してください。")
									.setPositiveButton("OK", null)
									.show();
						} else if (intInputCheck == 3) {
							new AlertDialog.Builder(MamaChildbirthProgressEditActivity.this)
									.setMessage("保存できませんでした。子宮復古を入力してください。")
									.setPositiveButton("OK", null)
									.show();
						} else if (intInputCheck == 4) {
							new AlertDialog.Builder(MamaChildbirthProgressEditActivity.this)
									.setMessage("保存できませんでした。悪露を入力してください。")
									.setPositiveButton("OK", null)
									.show();
						} else if (intInputCheck == 5) {
							new AlertDialog.Builder(MamaChildbirthProgressEditActivity.this)
									.setMessage("保存できませんでした。尿蛋白を入力してください。")
									.setPositiveButton("OK", null)
									.show();
						} else if (intInputCheck == 6) {
							new AlertDialog.Builder(MamaChildbirthProgressEditActivity.this)
									.setMessage("保存できませんでした。尿糖を入力してください。")
									.setPositiveButton("OK", null)
									.show();
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * 確認ダイアログにおいて、ＤＢ保存成功時のリスナー
	 */
	class CheckDialogFinishClickListener implements DialogInterface.OnClickListener{
		/**
		 * Closes the activity after the success dialog. No result is set for the caller.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// アクティビティ終了
			MamaChildbirthProgressEditActivity.this.finish();
		}
	}

}
