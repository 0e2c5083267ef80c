/*
 * Edits one "first time" entry and saves it to a server. When started with a nonzero "page" extra
 * and a serialized "resultMap", the date button, the two text fields and the remote image are
 * filled from that map; otherwise the form starts blank. The date picker writes into the date
 * button. The photo picker, or an older activity result, stores a scaled image in the shared
 * bitmap field. On a confirmed save, the form values are copied into fields on the UI thread, then
 * a background task writes the bitmap to a temporary JPEG and posts a multipart request. It calls
 * doUpdate when resultMap holds data and doInsert otherwise, then shows the outcome in a dialog.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;
import cz.msebera.android.httpclient.entity.mime.content.StringBody;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import jp.sharakova.android.urlimageview.UrlImageView;

/**
 * Form state lives in fields because the dialog and image callbacks fill it on the UI thread and
 * the background save task reads it later.
 */
public class BabyFirstTimeEditActivity extends TemplateActivity {
	private String strYear;
	private String strMonth;
	private String strDay;
	/**
	 * Set by onDateSet, then overwritten from the date button text when saving; it is empty when
	 * the button still shows the placeholder.
	 */
	private String strInputDate;
	/**
	 * Copied from the form just before the save task starts, so doInsert and doUpdate never read
	 * the EditText directly.
	 */
	private String strFirstDone;
	private String strMemo;
	private DatePickerDialog dpdDateInput;
	private ProgressDialog progressDialog;

	/**
	 * Stays 0 when there are no extras, and is sent as the "page" part in both requests.
	 */
	int page;
	/**
	 * Non-null and non-empty selects doUpdate; the keys FIRSTTIMEDATE, FIRSTTIME, COMMENT,
	 * FIRSTTIMEIMAGE and FIRSTTIMEID are read from it.
	 */
	HashMap resultMap;
	/**
	 * Null means no image was picked, and then no "firstTimeImage" part is sent.
	 */
	private Bitmap bitmap = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.baby_first_time_edit);

		Intent intent;
		Calendar calendar = Calendar.getInstance();

		// No extras or page 0 skips loading, so the form stays empty and resultMap stays null.
		// Saving then goes through doInsert. After a rotation the record is loaded again.
		if ((getIntent().getExtras() == null) || getIntent().getExtras().getInt("page") == 0) {
			// ページが0の場合は何もしません
		} else {
			// インテントを取得します
			intent = getIntent();

			page = intent.getExtras().getInt("page");

			if (intent.getSerializableExtra("resultMap") != null) {
				resultMap = (HashMap) intent.getSerializableExtra("resultMap");

				String strViewDate;

				// An empty date or the literal text "null" shows the placeholder, and the save
				// handler compares against that same placeholder text, so the two strings must
				// stay identical.
				if ((resultMap.get("FIRSTTIMEDATE").toString().length() == 0) ||
				resultMap.get("FIRSTTIMEDATE").toString().equals("null")) {
					strViewDate = "日付を入力";
				} else {
					strViewDate = resultMap.get("FIRSTTIMEDATE").toString();

					// The pattern has no zero padding, matching the strings onDateSet builds, so a
					// saved date parses back into the calendar that seeds the picker.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/M/d");

					try {
						// If parsing fails the calendar keeps the current time, so the picker
						// opens on today.
						calendar.setTime(simpleDateFormat.parse(resultMap.get("FIRSTTIMEDATE").toString()));
					} catch (Exception e) {
						// printStackTrace関数はエクセプションを出力します
						e.printStackTrace();
					}
				}

				Button btnDate = (Button) findViewById(R.id.btnDate);
				btnDate.setText(strViewDate);

				EditText etFirstDone = (EditText) findViewById(R.id.etFirstDone);
				etFirstDone.setText(resultMap.get("FIRSTTIME").toString());

				EditText etMemo = (EditText) findViewById(R.id.etMemo);
				etMemo.setText(resultMap.get("COMMENT").toString());

				// Dividing by 120000 ms gives a query value that changes every two minutes; for
				// example times of 240000 and 359999 both give 2, so a cached image is reused
				// within that window and refetched after it.
				long time = Calendar.getInstance().getTimeInMillis();
				UrlImageView ivUpload =
				(UrlImageView) findViewById(R.id.imageView);
				ivUpload.setImageUrl(
				getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/babyNotebook/uploadImages/" +
				resultMap.get("FIRSTTIMEIMAGE").toString() + "?" + time / (60 * 2000));
			}
		}

		// 日付ボタンをタップしたら日付入力を表示します
		Button btnDate = (Button) findViewById(R.id.btnDate);
		btnDate.setOnClickListener(new SetDate());

		// 保存ボタンをタップしたら保存確認を表示します
		Button btnSave = (Button) findViewById(R.id.saveButton);
		btnSave.setOnClickListener(new DataSave());

		// These come from the loaded date when it parsed, else from today; MONTH is zero-based, as
		// DatePickerDialog expects.
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		dpdDateInput = new DatePickerDialog(this,
		new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker datePicker,
			int year,
			int month,
			int day) {

				strYear = String.valueOf(year);
				// The picker reports months from 0, so month 0 and day 5 give "1" and "5", and
				// then a string ending in "/1/5".
				strMonth = String.valueOf(month + 1);
				strDay = String.valueOf(day);
				strInputDate = strYear + "/" + strMonth + "/" + strDay;

				TextView tvInputDate = (TextView) findViewById(R.id.btnDate);
				tvInputDate.setText(strInputDate);
			}
		}, year, month, day);

		// 画像をタップしたら画像選択を表示します
		UrlImageView ivImage = (UrlImageView) findViewById(R.id.imageView);
		// imageListener and pickMedia are field initializers, so they already exist when onCreate
		// runs.
		ivImage.setOnClickListener(imageListener);
	}

	@Override
	public void onStart() {
		//親クラスのonStartメソッドを呼び出してください
		super.onStart();
	}

	@Override
	public void onStop() {
		// 親クラスのonStopメソッドを呼び出してください
		super.onStop();
	}

	// ----------------------------------------------------------------------
	// データインサート
	// ----------------------------------------------------------------------
	public String doInsert(File file) {
	// Builds a multipart POST with the form fields and stored credentials, and runs it on the
	// calling thread, which is the save task's background thread. It returns the response body
	// only on status 200; any other status or any exception returns null.
	HttpClient httpClient;
		HttpPost httpPost;
		HttpResponse response;
		HttpEntity resEntity;
		StringBody sb_page;
		StringBody sb_firstTimeDate;
		StringBody sb_firstTime;
		StringBody sb_comment;
		StringBody sb_email;
		StringBody sb_hashedPassword;
		String result;
		int status;

		// 通信のセットアップをします
		result = null;

		try {
			// httpClientのインスタンスを作成します
			httpClient = HttpClients.createDefault();
			// httpPostを開始します
			httpPost = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/insertBabyFirstTime.htm");
			// The header value is a fixed constant that is sent with every request.
			httpPost.setHeader("ClientName", "myojiAndroid");
			// マルチパートエンティティビルダーのインスタンスを取得します
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// ボディである文字列を設定します
			sb_page = new StringBody(Integer.toString(page), Charset.forName("UTF-8"));
			builder.addPart("page", sb_page);
			// strInputDate is sent as an empty string when no date was chosen.
			sb_firstTimeDate = new StringBody(strInputDate, Charset.forName("UTF-8"));
			builder.addPart("firstTimeDate", sb_firstTimeDate);
			sb_firstTime = new StringBody(strFirstDone, Charset.forName("UTF-8"));
			builder.addPart("firstTime", sb_firstTime);
			sb_comment = new StringBody(strMemo, Charset.forName("UTF-8"));
			builder.addPart("comment", sb_comment);
			// ボディであるファイルを設定します
			if (file != null) {
				FileBody fb = new FileBody(file);
				builder.addPart("firstTimeImage", fb);
			}
			// sharedPreferencesのインスタンスを取得します
			SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			// ボディであるメールアドレスを設定します
			sb_email = new StringBody(sharedPreferences.getString(getText(R.string.email).toString(), ""), Charset.forName("UTF-8"));
			builder.addPart("email", sb_email);
			// ボディであるハッシュ化パスワードを設定します
			sb_hashedPassword = new StringBody(sharedPreferences.getString(getText(R.string.hashedPassword).toString(), ""), Charset.forName("UTF-8"));
			builder.addPart("hashedPassword", sb_hashedPassword);
			// エンティティを格納します
			httpPost.setEntity(builder.build());
			// レスポンスを取得します
			response = httpClient.execute(httpPost);
			// ステータスを取得します
			status = response.getStatusLine().getStatusCode();
			// ステータスが 200（interger）のとき
			if (status == HttpStatus.SC_OK) {
				resEntity = response.getEntity();
				result = EntityUtils.toString(resEntity, "UTF-8");
			}
		} catch (Exception e) {
		}

		return result;
	}


	// ----------------------------------------------------------------------
	// データアップデート
	// ----------------------------------------------------------------------
	public String doUpdate(File file) {
		// Same request as doInsert, sent to the update endpoint, with the record id and an
		// optional image-delete flag added. It reads resultMap without a null check, relying on
		// the caller to choose it only when resultMap has entries.
		HttpClient httpClient;
		HttpPost httpPost;
		HttpResponse response;
		HttpEntity resEntity;
		StringBody sb_page;
		StringBody sb_firstTimeId;
		StringBody sb_firstTimeDate;
		StringBody sb_firstTime;
		StringBody sb_comment;
		StringBody sb_email;
		StringBody sb_hashedPassword;
		String result;
		int status;

		// 通信のセットアップをします
		result = null;

		try {
			// httpClientのインスタンスを作成します
			httpClient = HttpClients.createDefault();
			// httpPostを開始します
			httpPost = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/updateBabyFirstTime.htm");
			httpPost.setHeader("ClientName", "myojiAndroid");
			// マルチパートエンティティビルダーのインスタンスを取得します
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// ボディである文字列を設定します
			sb_page = new StringBody(Integer.toString(page), Charset.forName("UTF-8"));
			builder.addPart("page", sb_page);
			// The id comes from the loaded map; a map without FIRSTTIMEID would throw here, and
			// the catch below turns that into a null result.
			sb_firstTimeId = new StringBody(resultMap.get("FIRSTTIMEID").toString(), Charset.forName("UTF-8"));
			builder.addPart("firstTimeId", sb_firstTimeId);
			sb_firstTimeDate = new StringBody(strInputDate, Charset.forName("UTF-8"));
			builder.addPart("firstTimeDate", sb_firstTimeDate);
			sb_firstTime = new StringBody(strFirstDone, Charset.forName("UTF-8"));
			builder.addPart("firstTime", sb_firstTime);
			sb_comment = new StringBody(strMemo, Charset.forName("UTF-8"));
			builder.addPart("comment", sb_comment);
			// ボディであるファイルを設定します
			if (file != null) {
				FileBody fb = new FileBody(file);
				builder.addPart("firstTimeImage", fb);
			}
			CheckBox cbDeleteImage = (CheckBox) findViewById(R.id.cbDeleteImage);
			// The flag is sent only when the box is checked and is otherwise left out, not sent as
			// "0"; a new file and the flag can go in the same request.
			if (cbDeleteImage.isChecked()) {
				// チェックしている場合は1を送信してください
				StringBody sb_imageDelete = new StringBody("1", Charset.forName("UTF-8"));
				builder.addPart("imageDelete", sb_imageDelete);
			}
			// sharedPreferencesのインスタンスを取得します
			SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			// ボディであるメールアドレスを設定します
			sb_email = new StringBody(sharedPreferences.getString(getText(R.string.email).toString(), ""), Charset.forName("UTF-8"));
			builder.addPart("email", sb_email);
			// ボディであるハッシュ化パスワードを設定します
			sb_hashedPassword = new StringBody(sharedPreferences.getString(getText(R.string.hashedPassword).toString(), ""), Charset.forName("UTF-8"));
			builder.addPart("hashedPassword", sb_hashedPassword);
			// エンティティを格納します
			httpPost.setEntity(builder.build());
			// レスポンスを取得します
			response = httpClient.execute(httpPost);
			// ステータスを取得します
			status = response.getStatusLine().getStatusCode();
			// ステータスが 200（interger）のとき
			if (status == HttpStatus.SC_OK) {
				resEntity = response.getEntity();
				result = EntityUtils.toString(resEntity, "UTF-8");
			}
		} catch (Exception e) {
		}

		return result;
	}


	/****************** 日付入力 *********************************
	 *
	 * 日付入力を表示します。
	 * */
	class SetDate implements View.OnClickListener {
		public void onClick(View v) {
			dpdDateInput.show();
		}
	}

	static final int REQUEST_CODE = 1;
	
	/**
	 * Opens the system photo picker limited to images; the chosen item arrives in the pickMedia
	 * callback.
	 */
	View.OnClickListener imageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			pickMedia.launch(new PickVisualMediaRequest.Builder()
					.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
					.build());
		}
	};

	/**
	 * Registered during field initialization, which satisfies the library rule that launchers
	 * exist before the activity is started; the callback gets a null uri when the user cancels.
	 */
	ActivityResultLauncher<PickVisualMediaRequest> pickMedia =
			registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
				if (uri != null) {
					try {
						ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
						FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
						// The bitmap is decoded at full size from a read-only descriptor, which is
						// closed once decoding ends.
						bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
						parcelFileDescriptor.close();

						ImageView imageView = (ImageView) findViewById(R.id.imageView);
						// Scales to 640 pixels wide and keeps the aspect ratio by multiplying
						// before dividing, so 1280x960 becomes 640x480.
						bitmap = Bitmap.createScaledBitmap(bitmap, 640, bitmap.getHeight()*640 / bitmap.getWidth(), false);
						imageView.setImageBitmap(bitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
	///////////////////////////////////////////////////////////////////////
	////////// onActivityResult()　アップロード画像確認   //////////////////
	//////////////////////////////////////////////////////////////////////
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles any result with RESULT_OK, whatever the request code. It decodes the returned
		// image, looks up a file path to read its EXIF orientation, then rotates the image and
		// scales it to 320 pixels wide.
		super.onActivityResult(requestCode, resultCode, data);
		
		InputStream is;

		if (resultCode == Activity.RESULT_OK) {
			try {
				// 画像のURIを取得
				Uri uri = data.getData();
				is = getContentResolver().openInputStream(uri);
				// 画像を読み込んでセット
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				
				ContentResolver cr = getContentResolver();
				
				// Images.Media Content 
				String[] columns = { MediaStore.Images.Media.DATA };

				// 画像表示 Content
				Cursor cursor = null;
				// A provider without a file path column refuses the query; the image is then not turned.
				try {
					cursor = cr.query(data.getData(), columns, null, null, null);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				//撮影したデータ（パスを持たないプロバイダでは null のまま、回転なしで表示します）
				String path = null;
				// Only the first row is read; an empty cursor also leaves path null, so the image
				// is not rotated.
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						path = cursor.getString(0);
					}
					cursor.close();
				}
				UrlImageView ivImage = (UrlImageView) findViewById(R.id.imageView);
				// EXIF is read from the file path, because the decoded bitmap carries no
				// orientation.
				ExifInterface exifInterface = path == null ? null : new ExifInterface(path);

				int orientation = exifInterface == null ? ExifInterface.ORIENTATION_UNDEFINED : exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

				int rotate = 0;

				// Flip and transpose values, and UNDEFINED, fall through with rotate left at 0.
				switch (orientation) {
					case ExifInterface.ORIENTATION_NORMAL:
						rotate = 0;
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotate = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotate = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotate = 270;
						break;
				}

				// 回転用
				Matrix matrix = new Matrix();
				matrix.postRotate(rotate);
				// サイズ調整
				bitmap = Bitmap.createScaledBitmap(bitmap, 320, bitmap.getHeight() * 320 / bitmap.getWidth(), false);
				// リサイズ分も加えて保存用のイメージを作成
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

				ivImage.setImageBitmap(bitmap);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/****************** 保存しますか？ AlertDialog *****************************
	 *
	 *保存しますか？ AlertDialog
	 * 
	 */
	class DataSave implements View.OnClickListener {
		// 保存確認ダイアログを表示します
		public void onClick(View v) {
			// A null negative listener just closes the dialog without saving.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(BabyFirstTimeEditActivity.this);

			alertDialog.setTitle("確認");
			alertDialog.setMessage("保存しますか？");

			// YESボタンの場合
			alertDialog.setPositiveButton("はい", new CheckDialogOKClickListener());
			// NOボタンの場合
			alertDialog.setNegativeButton("いいえ", null).show();
		}

		// YESボタン
		class CheckDialogOKClickListener implements DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int whichButton) {
				Button btnDate = (Button) findViewById(R.id.btnDate);
				// getText returns a CharSequence; equals matches only when the button still holds
				// the exact placeholder String.
				if (btnDate.getText().equals("日付を入力")) {
					strInputDate = "";
				} else {
					strInputDate = ((Button) findViewById(R.id.btnDate))
							.getText().toString();
				}

				strFirstDone = ((EditText) findViewById(R.id.etFirstDone))
						.getText().toString();

				strMemo = ((EditText) findViewById(R.id.etMemo)).getText()
						.toString();

				// Runs on the thread pool executor; onPreExecute and onPostExecute run on the UI
				// thread, and doInBackground does the network work.
				new AsyncTask<Void, Void, Void>() {
					String result = "";

					@Override
					protected void onPreExecute() {
						progressDialog = new ProgressDialog(BabyFirstTimeEditActivity.this);
						progressDialog.setTitle("通信中");
						progressDialog.setMessage("保存中・・・");
						progressDialog.setIndeterminate(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.show();
					}

					@Override
					protected Void doInBackground(Void... params) {
						try {
							File file = null;
							if (bitmap != null) {
								// Scaled again to 320 wide: a picker image of 640 is halved, while
								// an image from onActivityResult, already 320 wide, keeps its
								// size.
								Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, 320, bitmap.getHeight() * 320 / bitmap.getWidth(), false);

								try {
									// The temp file goes in the app's private files directory; if
									// writing fails, file may still point to that file while the
									// request goes ahead.
									file = File.createTempFile("temp", ".jpg", getFilesDir());
									ByteArrayOutputStream out = new ByteArrayOutputStream();
									// JPEG quality 60 keeps the upload small.
									resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
									OutputStream os = new FileOutputStream(file);
									os.write(out.toByteArray(), 0, out.toByteArray().length);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// データがあるか確認します
							if (resultMap != null && resultMap.size() != 0) {
								result = doUpdate(file);
							} else {
								result = doInsert(file);
							}
						} catch (Exception e) {
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void args) {
						// Skips the dialogs when the activity is finishing or destroyed, since
						// they need a live window.
						if (isFinishing() || isDestroyed()) {
							return;
						}
						// プログレスダイアログを終了します
						progressDialog.dismiss();
						// 結果が取得できないまたは失敗の場合
						if ((result == null) || (result.length() == 0) || (result.equals("{\"result\":\"fail\"}"))) {
							new AlertDialog.Builder(BabyFirstTimeEditActivity.this)
									.setMessage("完了できませんでした。").setPositiveButton("OK", null).show();
						} else {
							new AlertDialog.Builder(BabyFirstTimeEditActivity.this)
									.setMessage("完了しました。").setPositiveButton("OK", new CheckDialogFinishClickListener()).show();
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	// 完了した場合
	class CheckDialogFinishClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Closing the activity happens only after the success dialog is confirmed, so a failed
			// save keeps the form open for another try.
			finish();
		}
	}
}
