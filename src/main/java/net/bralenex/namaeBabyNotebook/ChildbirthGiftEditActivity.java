/*
 * Lets the user create or edit one childbirth gift record (name, date received, item, return-gift
 * flag and a photo) and send it to the server. When started with a "resultMap" extra, onCreate
 * fills the views from that map and loads the stored image by URL; without it the fields start
 * blank. The save button opens a confirmation dialog, whose yes handler copies the views into the
 * string fields and starts a background task. That task writes the picked bitmap to a temporary
 * JPEG and calls doInsert or doUpdate, depending on whether resultMap holds a record, then shows a
 * result dialog. The photo picker callback and the date picker both fill state that the save step
 * later reads: the bitmap field and the date button's label.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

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
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import jp.sharakova.android.urlimageview.UrlImageView;

public class ChildbirthGiftEditActivity extends TemplateActivity {
	//子供授かったお祝いの特別設定
	private ProgressDialog progressDialog = null;	//保存中ダイアログ
	/**
	 * Photo chosen by the user, already scaled for display; null means no new image, so the save
	 * sends no giftImage part. It is written on the UI thread by the picker callback and read by
	 * the save task's background thread.
	 */
	private Bitmap bitmap = null;
	static final int REQUEST_CODE = 1;

	/**
	 * Record passed in by the caller; the code reads keys NAME, GIFTDATE, ITEM, RETURNFLG,
	 * GIFTIMAGE and CHILDBIRTHGIFTID. Null or empty selects insert on save, otherwise update with
	 * this record's id.
	 */
	HashMap resultMap;
	private DatePickerDialog dpdDay;
	/**
	 * Filled by the confirmation handler just before the save task starts, then read by doInsert
	 * and doUpdate on the background thread; strYear, strMonth and strDay are only set by the date
	 * picker.
	 */
	private String strDayInput, strYear, strMonth, strDay, strName, strPresentName, strReturnGift;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.child_birth_gift_edit);

		// Starts at the current time and is moved to the stored gift date if that parses; its
		// fields later seed the date picker, so the picker opens on the saved date or on today.
		Calendar cal = Calendar.getInstance();

		// The record is copied into the views on every create, also when the activity is
		// recreated (rotation); Android then restores the user's edits over it.
		if(getIntent().getSerializableExtra("resultMap") != null){
			resultMap =(HashMap)getIntent().getSerializableExtra("resultMap");
			// 各データを代入
			((EditText) findViewById(R.id.etName)).setText(resultMap.get("NAME").toString());
			// An empty stored date leaves the button's default label, which the save step turns
			// into an empty giftDate.
			if(resultMap.get("GIFTDATE").toString().length()!=0) {
				((Button) findViewById(R.id.btnDayMessage)).setText(resultMap.get("GIFTDATE").toString());
				// Year/month/day without zero padding, the same shape onDateSet writes. A parse
				// failure only prints the trace and leaves cal at today.
				SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy/M/d");
				try {
					cal.setTime(inputFormat.parse(resultMap.get("GIFTDATE").toString()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			((EditText) findViewById(R.id.etPresentName)).setText(resultMap.get("ITEM").toString());
			// "0" checks the not-yet-returned button and "1" the returned one; any other value
			// checks neither, and then an empty returnFlg is sent unless the user picks one.
			if(resultMap.get("RETURNFLG").equals("0")){
				((RadioButton) findViewById(R.id.rbReturnGiftNonEnd)).setChecked(true);
			}else if(resultMap.get("RETURNFLG").equals("1")){
				((RadioButton) findViewById(R.id.rbReturnGiftEnd)).setChecked(true);
			}

			// サーバに画像取りに行く
			long nowMillis = Calendar.getInstance().getTimeInMillis();
			UrlImageView imageView = (UrlImageView) findViewById(R.id.imageView);
			imageView.setImageUrl(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/babyNotebook/uploadImages/" + resultMap.get("GIFTIMAGE").toString() + "?" + nowMillis/1000);
		}

		((UrlImageView) this.findViewById(R.id.imageView)).setOnClickListener(imageListener);

		((Button) this.findViewById(R.id.saveButton)).setOnClickListener(new SaveData());
		((Button) this.findViewById(R.id.btnDayMessage)).setOnClickListener(new DayInput());

		// 日にち初期（現在）
		int nYear;
		int nMonth;
		int nDay;

		nYear = cal.get(Calendar.YEAR);
		nMonth = cal.get(Calendar.MONTH);
		nDay = cal.get(Calendar.DAY_OF_MONTH);

		// Calendar.MONTH is zero-based, as DatePickerDialog expects, so the values pass through
		// unchanged.
		dpdDay = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
										  int monthOfYear, int dayOfMonth) {
						// 選択された年月日をセットする
						strYear = String.valueOf(year);
						// The picker reports months from 0, so 1 is added; picking the fourth
						// month gives monthOfYear 3 and strMonth "4".
						strMonth = String.valueOf(monthOfYear + 1);
						strDay = String.valueOf(dayOfMonth);

						strDayInput = strYear + "/" + strMonth + "/" + strDay;
						Button btn = (Button) findViewById(R.id.btnDayMessage);
						btn.setText(strDayInput); // btnDayに選択された年月日をセット
					}
				}, nYear, nMonth, nDay);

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
	 * 完了ダイアログのOKで画面を閉じるクラス
	 *
	 */
	class CheckDialogFinishClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	}

	/**
	 * 保存ダイアログクラス
	 *
	 */
	class SaveData implements View.OnClickListener {


		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(ChildbirthGiftEditActivity.this)
					.setTitle("確認")
					.setMessage("保存しますか？")
					.setPositiveButton("はい", new CheckDialogOKClickListener() )
					.setNegativeButton("いいえ", null)
					.show();
		}

		class CheckDialogOKClickListener implements  DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				strName = ((EditText)findViewById(R.id.etName)).getText().toString();

				// The label is compared with this literal default text; an unchanged label means
				// no date was chosen, and an empty giftDate is sent. This depends on the layout's
				// default text matching the literal exactly.
				if(((Button) findViewById(R.id.btnDayMessage)).getText().toString().equals("頂いた日を入力")) {
					strDayInput = "";
				} else {
					strDayInput = ((Button) findViewById(R.id.btnDayMessage)).getText().toString();
				}

				strPresentName = ((EditText)findViewById(R.id.etPresentName)).getText().toString();

				// With no radio button checked, the flag stays the empty string.
				strReturnGift = "";
				RadioGroup rg = (RadioGroup)findViewById(R.id.rgReturnGift);
				if(rg.getCheckedRadioButtonId()== R.id.rbReturnGiftNonEnd){
					strReturnGift = "0";
				}
				if(rg.getCheckedRadioButtonId()== R.id.rbReturnGiftEnd){
					strReturnGift = "1";
				}

				// The thread-pool executor runs this task in parallel instead of queuing it behind
				// other AsyncTasks on the default serial executor.
				new AsyncTask<Void, Void, Void>() {
					String result = "";
					@Override
					protected void onPreExecute() {
						progressDialog = new ProgressDialog(ChildbirthGiftEditActivity.this);
						progressDialog.setTitle("通信中");
						progressDialog.setMessage("保存中・・・");
						progressDialog.setIndeterminate(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.show();
					}

					@Override
					protected Void doInBackground(Void... params) {
						try {
							File   file   = null;
							// 写真がある場合は書き込む
							if(bitmap != null){
								Bitmap resizedBitmap = null;
								// Scales to 320 pixels wide and keeps the aspect ratio in integer
								// math, multiplying before dividing; for example, a 640x480 bitmap
								// gives 320 * 480 / 640 = 240, so the result is 320x240.
								resizedBitmap = Bitmap.createScaledBitmap(bitmap, 320, bitmap.getHeight() * 320/ bitmap.getWidth(), false);

								// 一時ファイルにJPEGで書き出す
								try{
									file   = File.createTempFile( "temp", ".jpg" ,ChildbirthGiftEditActivity.this.getFilesDir());
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									// JPEG quality 60 out of 100; the bytes go to the temp file
									// under the app's files directory.
									resizedBitmap.compress( Bitmap.CompressFormat.JPEG, 60, baos );
									FileOutputStream fos = new FileOutputStream( file );
									fos.write( baos.toByteArray(), 0, baos.toByteArray().length );
								}catch (Exception e) {
									e.printStackTrace();
								}
							}
							// An absent or empty record means a new entry; otherwise the existing
							// one is updated. file stays null if there is no photo or the write
							// failed.
							if(resultMap == null || resultMap.size() == 0){
								result = doInsert(file);
							}else{
								result = doUpdate(file);
							}
						} catch (Exception e ) {}
						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						// Once the activity is finishing or destroyed, no dialog can be attached
						// to it, so the result is dropped.
						if (isFinishing() || isDestroyed()) return;
						progressDialog.dismiss();
						// Only a null or empty body, or a body exactly equal to {"result":"fail"},
						// counts as failure; any other body is success, and its OK button closes
						// the screen.
						if (result == null || result.length() == 0 || result.equals("{\"result\":\"fail\"}")) {
							new AlertDialog.Builder(ChildbirthGiftEditActivity.this)
									.setMessage("完了できませんでした。")
									.setPositiveButton("OK", null)
									.show();
						} else {
							new AlertDialog.Builder(ChildbirthGiftEditActivity.this)
									.setMessage("完了しました。")
									.setPositiveButton("OK", new CheckDialogFinishClickListener() )
									.show();
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}
		}
	}

	View.OnClickListener imageListener = new View.OnClickListener() {
		public void onClick(View v) {

			// Restricts the system photo picker to still images.
			PickVisualMediaRequest request =
					new PickVisualMediaRequest.Builder()
							.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
							.build();
			pickMedia.launch(request);

		}
	};
	// Registers a photo picker activity launcher in single-select mode.
	ActivityResultLauncher<PickVisualMediaRequest> pickMedia =
			registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
				// Callback is invoked after the user selects a media item or closes the
				// photo picker.
				if (uri != null) {
					try {
						ParcelFileDescriptor parcelFileDescriptor =
								getContentResolver().openFileDescriptor(uri, "r");
						// FileDescriptor out of the parcelFileDescriptor
						FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
						// The whole image is decoded at full size and then scaled to 640 wide,
						// keeping the ratio; for example, 4000x3000 becomes 640x480. No EXIF
						// rotation is applied on this path. If decoding returns null, bitmap is
						// left null, the scaling throws, and the exception is printed.
						bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
						parcelFileDescriptor.close();
						// Inside the lambda, this is the activity.
						ImageView im = (ImageView) this.findViewById(R.id.imageView);
						bitmap = Bitmap.createScaledBitmap(bitmap, 640, bitmap.getHeight() * 640/ bitmap.getWidth(), false);
						im.setImageBitmap(bitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Runs for any RESULT_OK result whatever its requestCode, reading the image from the
		// intent's data URI.
		if (resultCode == Activity.RESULT_OK) {
			try {
				InputStream is = getContentResolver().openInputStream(intent.getData());
				bitmap = BitmapFactory.decodeStream(is);
				is.close();

				// 画像の方向をセット
				ContentResolver cr = getContentResolver();
				String[] columns = {MediaStore.Images.Media.DATA};
				Cursor c = null;
				// A provider without a file path column refuses the query; the image is then not turned.
				try {
					c = cr.query(intent.getData(), columns, null, null, null);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				UrlImageView im = (UrlImageView) this.findViewById(R.id.imageView);

				// The orientation is read from the file path in the DATA column of the returned
				// URI. Without a cursor or a path (most providers give none) the image is not turned.
				int iOrientation = ExifInterface.ORIENTATION_UNDEFINED;
				if (c != null && c.moveToFirst() && c.getString(0) != null) {
					ExifInterface exifInterface = new ExifInterface(c.getString(0));
					iOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
				}
				if (c != null) c.close();
				// Only the three plain rotation tags map to a turn; mirrored, normal and undefined
				// orientations give 0 degrees.
				int iRotate = 0;
				switch (iOrientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						iRotate = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						iRotate = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						iRotate = 270;
						break;
				}
				Matrix matrix = new Matrix();
				matrix.postRotate((float) iRotate);

				// Scaling happens before rotating, so a 320x240 image turned 90 degrees becomes
				// 240x320.
				bitmap = Bitmap.createScaledBitmap(bitmap, 320, bitmap.getHeight() * 320/ bitmap.getWidth(), false);
				// 表示用
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				im.setImageBitmap(bitmap);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 更新
	 * @return サーバの応答本文、失敗時はnull
	 */
	public String doUpdate(File fImage) {
		String result = null;

		// --------------------------------------------------
		// サーバにアップロード
		// --------------------------------------------------

		try {

			// The endpoint is built from string resources plus a fixed path; the same ClientName
			// header is sent on insert.
			String strUrl = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/updateChildbirthGift.htm";
			HttpClient httpClient = HttpClients.createDefault();
			HttpPost post = new HttpPost(strUrl);
			post.setHeader("ClientName", "myojiAndroid");

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();

			// 各テキストデータセット名前,頂いた日,品名,返礼品等のフラグ
			builder.addPart("name", new StringBody(strName, Charset.forName("UTF-8")));
			builder.addPart("giftDate", new StringBody(strDayInput, Charset.forName("UTF-8")));
			builder.addPart("item", new StringBody(strPresentName, Charset.forName("UTF-8")));
			builder.addPart("returnFlg", new StringBody(strReturnGift, Charset.forName("UTF-8")));

			//各画像データセット
			if(fImage != null){
				builder.addPart("giftImage", new FileBody(fImage));
			}

			//画像削除フラグ
			CheckBox cbDeleteImage = (CheckBox) this.findViewById(R.id.cbDeleteImage);
			// The imageDelete part is sent only when the box is checked; otherwise it is absent
			// rather than "0".
			if(cbDeleteImage.isChecked()){
				builder.addPart("imageDelete", new StringBody("1", Charset.forName("UTF-8")));
			}

			// Id
			builder.addPart("childbirthGiftId", new StringBody(resultMap.get("CHILDBIRTHGIFTID").toString(), Charset.forName("UTF-8")));

			// データ渡し用（メールアドレス・パスワード）
			android.content.SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), android.content.Context.MODE_PRIVATE);
			builder.addPart("email", new StringBody(pref.getString(getText(R.string.email).toString(), ""), Charset.forName("UTF-8")));
			builder.addPart("hashedPassword", new StringBody(pref.getString(getText(R.string.hashedPassword).toString(), ""), Charset.forName("UTF-8")));


			post.setEntity(builder.build());
			HttpResponse response = httpClient.execute(post);
			// Only HTTP 200 yields a body; any other status, or any exception, returns null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity(), "utf-8");
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 新規登録
	 * @return サーバの応答本文、失敗時はnull
	 */
	public String doInsert(File fImage) {
		String result = null;

		// --------------------------------------------------
		// サーバにアップロード
		// --------------------------------------------------

		try {

			// Same form as doUpdate, but without the imageDelete flag or the record id, and posted
			// to the insert endpoint.
			String strUrl = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/insertChildbirthGift.htm";
			HttpClient httpClient = HttpClients.createDefault();
			HttpPost post = new HttpPost(strUrl);
			post.setHeader("ClientName", "myojiAndroid");

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();

			// 各テキストデータセット名前,頂いた日,品名,返礼品等のフラグ
			builder.addPart("name", new StringBody(strName, Charset.forName("UTF-8")));
			builder.addPart("giftDate", new StringBody(strDayInput, Charset.forName("UTF-8")));
			builder.addPart("item", new StringBody(strPresentName, Charset.forName("UTF-8")));
			builder.addPart("returnFlg", new StringBody(strReturnGift, Charset.forName("UTF-8")));

			//各画像データセット
			if(fImage != null){
				builder.addPart("giftImage", new FileBody(fImage));
			}


			// データ渡し用（メールアドレス・パスワード）
			android.content.SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), android.content.Context.MODE_PRIVATE);
			builder.addPart("email", new StringBody(pref.getString(getText(R.string.email).toString(), ""), Charset.forName("UTF-8")));
			builder.addPart("hashedPassword", new StringBody(pref.getString(getText(R.string.hashedPassword).toString(), ""), Charset.forName("UTF-8")));


			post.setEntity(builder.build());
			HttpResponse response = httpClient.execute(post);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity(), "utf-8");
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 日にち入力クラス DatePickerDialogを表示するだけ
	 *
	 */
	class DayInput implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Opens on the date set in onCreate; picking a date rewrites the button's label, and
			// that label is what gets saved.
			dpdDay.show();
		}
	}

}
