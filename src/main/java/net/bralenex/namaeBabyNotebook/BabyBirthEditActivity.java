/*
 * Edits a baby's birth record (sex, height, weight, chest and head sizes and a photo) and posts it
 * to the server. onCreate fills the views from the record map passed in the intent and shows
 * either a placeholder or the stored image's URL. Tapping the image opens the photo picker, whose
 * scaled result is kept in the bitmap field. Saving asks for confirmation, copies the sex and two
 * measurements into fields, then a background task writes the bitmap to a temporary JPEG and calls
 * doRegist; the reply string picks the result dialog, and the success dialog's OK closes the
 * screen.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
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
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.HashMap;

import jp.sharakova.android.urlimageview.UrlImageView;

public class BabyBirthEditActivity extends TemplateActivity {
	static final int REQUEST_CODE=1;				// 画像のリクエスト
	/**
	 * Holds the value sent as the sex part: "0" for the boy button and "1" for the girl button,
	 * the same codes onCreate reads from SEX.
	 */
	private String strSexType = "";			// 男の子or女の子（未選択は空）
	private String strHeight;				// 身長
	private String strWeight;				// 体重
	/**
	 * Filled from BABYBIRTHIMAGE; a blank value makes onCreate show the placeholder instead of
	 * loading from the server.
	 */
	private String strImageFileName ="";	// 画像
	/**
	 * Null until an image is picked; when set, saving uploads a smaller JPEG of it, otherwise the
	 * request carries no image part.
	 */
	private Bitmap bitmap =null; 			// 画像
	/**
	 * Created in onPreExecute and dismissed in onPostExecute of the save task.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Existing record whose keys BABYBIRTHIMAGE, SEX, HEIGHT, WEIGHT, CHEST and HEAD are read by
	 * onCreate.
	 */
	HashMap resultMap;
	/**
	 * Stays 0 when no page extra is given, and is sent as the page part of the save request.
	 */
	int page;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// キーボードが自動で開かないようにする
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.baby_birth_edit);

		// The passed page and resultMap are read on every create, as Android keeps the launching
		// intent across recreation; the views then restore what the user had entered.
		if(getIntent().getExtras() != null && getIntent().getExtras().getInt("page") != 0){
			page = getIntent().getExtras().getInt("page");
			//受け渡されたresultMapをセット
			if(getIntent().getSerializableExtra("resultMap") != null){
				// resultMap is only read when a nonzero page was passed, so with page 0 the form
				// starts empty.
				resultMap = (HashMap) getIntent().getSerializableExtra("resultMap");
			}
		}

		// With no record every view keeps its layout default and strImageFileName stays blank, so
		// the placeholder is shown below.
		if (resultMap == null || resultMap.size() == 0 ) {
			//なし
		} else {
			//あり
			strImageFileName = resultMap.get("BABYBIRTHIMAGE").toString();
			// Any SEX value other than "0" or "1" leaves both buttons unchecked.
			if (resultMap.get("SEX").equals("0")) {((RadioButton) findViewById(R.id.rbSexTypeBoy)) .setChecked(true);}
			else if (resultMap.get("SEX").equals("1")) {((RadioButton) findViewById(R.id.rbSexTypeGirl)).setChecked(true);}
			EditText editHeight = (EditText) findViewById(R.id.editHeight);
			// A missing value or the text "null" leaves the field as laid out, "0.0" shows as
			// blank so zero is treated as not entered, and anything else, such as 49.5, is shown
			// as text.
			if (resultMap.get("HEIGHT") == null || resultMap.get("HEIGHT").toString().equals("null")) {

			} else {
				if (resultMap.get("HEIGHT").toString().equals("0.0")) {editHeight.setText("");}
				else{editHeight.setText(resultMap.get("HEIGHT").toString());}
			}

			EditText editWeight = (EditText) findViewById(R.id.editWeight);
			// Same rule as height: missing or "null" is skipped and "0.0" shows blank.
			if (resultMap.get("WEIGHT") == null || resultMap.get("WEIGHT").toString().equals("null")) {

			} else {
				if (resultMap.get("WEIGHT").toString().equals("0.0")) {editWeight.setText("");}
				else {editWeight.setText(resultMap.get("WEIGHT").toString());}
			}

			EditText editChest = (EditText) findViewById(R.id.editChest);
			// Same rule for chest size.
			if (resultMap.get("CHEST") == null || resultMap.get("CHEST").toString().equals("null")) {

			} else{
				if (resultMap.get("CHEST").toString().equals("0.0")) {
					editChest.setText("");
				} else {
					editChest.setText(resultMap.get("CHEST").toString());
				}
			}

			EditText editHead = (EditText) findViewById(R.id.editHead);
			// Same rule for head size.
			if (resultMap.get("HEAD") == null || resultMap.get("HEAD").toString().equals("null")) {

			} else {
				if (resultMap.get("HEAD").toString().equals("0.0")) {
					editHead.setText("");
				} else {
					editHead.setText(resultMap.get("HEAD").toString());
				}
			}
		}

		Log.v("strImageFileName",strImageFileName);
		if (strImageFileName.equals("")){
			ImageView imgView = (UrlImageView)findViewById(R.id.imageView);
			//画像を用意する
			Bitmap bmpImage = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
			// 画像サイズを変更
			int resizeWidth = 240;
			// Scales to 240 wide keeping the aspect ratio; a 480x360 placeholder gives
			// 360*240/480.0 = 180, so 240x180.
			int resizeHeight = (int) (bmpImage.getHeight() * 240 / ((double) bmpImage.getWidth()));
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmpImage, resizeWidth, resizeHeight, false);


			// 幅に合わせてある
			Matrix matrix = new Matrix();
			// 画像イメージにBitmap画像を設定する
			imgView.setImageBitmap(Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, true));
		}else {
			Calendar calendar = Calendar.getInstance();
			long timeInMills = calendar.getTimeInMillis();
			UrlImageView imageView = (UrlImageView)findViewById(R.id.imageView);
			// Dividing the current time by 120000 ms changes the query value once every two
			// minutes, e.g. 1,000,000,000 ms gives 8333, so the URL stays the same within a
			// two-minute window and differs after it.
			imageView.setImageUrl(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/babyNotebook/uploadImages/" + strImageFileName + "?" +  timeInMills / (1000 * 60 * 2));
		}

		// 画像クリック時の処理
		findViewById(R.id.imageView).setOnClickListener(imageListener);

		// セーブボタンクリック時の処理
		findViewById(R.id.saveButton).setOnClickListener(saveListener);
	}

	/** 開始時 */
	public void onStart(){
		//必ず実行するように 例えテンプレートに処理があったとしてもoverrideしている場合は実行されずに動作してしまう
		super.onStart();
	}

	/** 終了時 */
	public void onStop(){
		//必ず実行するように 例えテンプレートに処理があったとしてもoverrideしている場合は実行されずに動作してしまう
		super.onStop();
	}
	// 画像クリック時の処理
	View.OnClickListener imageListener = new View.OnClickListener() {
		public void onClick(View v) {
			pickMedia.launch(
					new PickVisualMediaRequest.Builder()
							.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
							.build()
			);
		}
	};

	/**
	 * Registered as a field initializer so the launcher exists before the activity starts, as
	 * registerForActivityResult requires; a cancelled pick delivers a null uri and changes
	 * nothing.
	 */
	ActivityResultLauncher<PickVisualMediaRequest> pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
		if (uri != null) {
			try {
				// If the file cannot be opened or decoded, the exception is printed by the catch
				// below and the picked image is not shown.
				ParcelFileDescriptor parcelFileDescripter = getContentResolver().openFileDescriptor(uri, "r");
				FileDescriptor fileDescriptor = parcelFileDescripter.getFileDescriptor();
				bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
				parcelFileDescripter.close();

				// イメージビューにセット
				ImageView imageView = (ImageView) findViewById(R.id.imageView);

				// 画像サイズを変更
				int resizeWidth = 640;
				// Keeps the aspect ratio at 640 wide: a 4000x3000 photo gives 3000*640/4000.0 =
				// 480, so 640x480.
				int resizeHeight = (int) (bitmap.getHeight() * 640 / ((double) bitmap.getWidth()));
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, resizeWidth, resizeHeight, false);
				// The field holds the scaled copy, so saving starts from the 640-wide image rather
				// than the full photo.
				bitmap = resizedBitmap;
				imageView.setImageBitmap(bitmap);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	});
	// セーブ時
	View.OnClickListener saveListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Saving only starts from the positive button; the negative button has no listener and
			// just closes the dialog.
			AlertDialog.Builder alert = new AlertDialog.Builder(BabyBirthEditActivity.this); //メッセージ出力の準備（Android標準の機能)
			alert.setTitle("確認"); //アラートのタイトル（Android標準の機能)
			alert.setMessage("保存しますか？"); //アラートのメッセージ（Android標準の機能)
			//「はい」ボタンが押されたときの処理
			alert.setPositiveButton(
					"はい"
					, new CheckDialogOKClickListener());
			alert.setNegativeButton("いいえ", null).show();
		}
		/**CheckDialogクラスの「はい」ボタンを押した時の動作*/
		class CheckDialogOKClickListener implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rgSexType);
				// When neither button is checked, strSexType keeps its earlier value (blank at first).
				if(radioGroup.getCheckedRadioButtonId()==R.id.rbSexTypeBoy){
					strSexType="0";
				}
				if(radioGroup.getCheckedRadioButtonId()==R.id.rbSexTypeGirl){
					strSexType="1";
				}
				EditText editHeight = (EditText) findViewById(R.id.editHeight);
				// Height and weight are read here on the UI thread; chest and head are read later
				// inside doRegist.
				strHeight = editHeight.getText().toString();
				EditText editWeight = (EditText) findViewById(R.id.editWeight);
				strWeight = editWeight.getText().toString();
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
					// Stays empty if doInBackground throws before doRegist returns, which
					// onPostExecute reports as a failure.
					private String result = "";

					@Override
					protected void onPreExecute() {
						progressDialog = new ProgressDialog(BabyBirthEditActivity.this);
						progressDialog.setTitle("通信中");
						progressDialog.setMessage("保存中・・・");
						progressDialog.setIndeterminate(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.show();
					}

					@Override protected Void doInBackground(Void... params) {


						try {

							File file=null;
							if(bitmap !=null) {
								// 画像サイズを変更
								int resizeWidth = 320;
								// Scales again to 320 wide for upload: the 640x480 image becomes
								// 480*320/640.0 = 240, so 320x240.
								int resizeHeight = (int)(bitmap.getHeight()*320/((double)bitmap.getWidth()));
								Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, resizeWidth, resizeHeight, false);
								try {
									// The JPEG (quality 60) is built in memory and then written to
									// a temp file in the app's files directory.
									file = File.createTempFile ("temp", ".jpg", BabyBirthEditActivity.this.getFilesDir());
									ByteArrayOutputStream out = new ByteArrayOutputStream();
									resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
									OutputStream os = new FileOutputStream(file);
									os.write(out.toByteArray(), 0, out.toByteArray().length);
									os.close();
								} catch(Exception e) {
									// If createTempFile itself fails, file stays null and the
									// record is saved without an image part.
									e.printStackTrace();
								}
							}

							result = doRegist(file);
							// The temp file is removed after the request whatever the reply, since
							// doRegist catches its own exceptions.
							if (file != null) file.delete();

						} catch (Exception e1) {
							// ignore
						}
						return null;
					}

					@Override protected void onPostExecute(final Void unused) {
						// Skips the dialogs when the activity is already closing, as they need a
						// live window.
						if (isFinishing() || isDestroyed()) {
							return;
						}
						progressDialog.dismiss();
						// Null (non-200 status or an exception), an empty body or exactly
						// {"result":"fail"} counts as failure; any other body counts as success.
						if (result == null || result.length() == 0 || result.equals("{\"result\":\"fail\"}")) {
							new AlertDialog.Builder(BabyBirthEditActivity.this)
									.setMessage("完了できませんでした。")
									.setPositiveButton("OK", null)
									.show();
						} else {
							new AlertDialog.Builder(BabyBirthEditActivity.this)
									.setMessage("完了しました。")
									.setPositiveButton("OK", new CheckDialogFinishClickListener())
									.show();
						}
					}
				};
				// Runs on the shared thread pool rather than the default serial executor.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};
	class CheckDialogFinishClickListener  implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {// どのボタンかは気にしない
			// Closes the screen after a successful save, whichever button of the dialog was used.
			BabyBirthEditActivity.this.finish();
		}
	}

	/**
	 * Decodes an image returned with RESULT_OK, turns it by its EXIF orientation and scales it to
	 * 320 wide; requestCode is not checked.
	 */
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);//必ず上部に追加。
		if (resultCode == RESULT_OK) {
			try {
				InputStream inputStream = getContentResolver().openInputStream(data.getData());
				bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
				ContentResolver cr = getContentResolver();
				String[] columns = {MediaStore.Images.Media.DATA};
				// クエリ実行
				Cursor c = null;
				// A provider without a file path column refuses the query; the image is then not turned.
				try {
					// Asks the provider for the file path of the image, which ExifInterface needs
					// to read the orientation.
					c = cr.query(data.getData(), columns, null, null, null);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				// インデックスの最初に移動（パスが取れないときはnull）
				String path = c != null && c.moveToFirst() ? c.getString(0) : null;
				UrlImageView imageView = (UrlImageView)findViewById(R.id.imageView);

				// ExifInterfaceクラスのインスタンスを生成（ファイルのフルパスを指定）
				ExifInterface exifInterface = path == null ? null : new ExifInterface(path);

				// Exif情報の中の回転情報の設定されたexifタグを取得し、回転情報を示す数値を取り出す（パスが無ければ回転しない）
				int rotationType = exifInterface == null ? ExifInterface.ORIENTATION_UNDEFINED : exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

				// 回転する向きを保持する変数
				int rotation = 0;

				// rotationTypeの種類で分岐
				switch (rotationType) {
					// Only the three plain rotation tags turn the image; mirrored and other
					// orientation values leave rotation at 0.
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotation = 270;
						break;
				}

				// 回転用のオブジェクトを生成
				Matrix matrix = new Matrix();

				// 回転角度を指定
				matrix.postRotate(rotation);

				// 画像サイズを変更
				int resizeWidth = 320;
				// Scaled before turning: a 3000x4000 image gives 4000*320/3000.0 = 426.67, cut to
				// 426, so 320x426, and a 90 degree turn then yields 426x320.
				int resizeHeight = (int)(bitmap.getHeight()*320/((double)bitmap.getWidth()));
				bitmap = Bitmap.createScaledBitmap(bitmap, resizeWidth, resizeHeight, false);


				// 幅に合わせてある

				// 画像イメージにBitmap画像を設定
				imageView.setImageBitmap(bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Runs on the save task's background thread and returns the response body, or null on a
	 * non-200 status or any exception.
	 */
	public String doRegist(File imageFile){
		// HttpClient
		HttpClient client = null;
		try {
			client = HttpClients.createDefault();

			// HttpPost
			HttpPost post = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/saveBabyBirth.htm");
			// The same fixed client header goes with every save request.
			post.setHeader("ClientName", "myojiAndroid");
			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
			// Each text field goes as a UTF-8 string part, e.g. page 3 as "3"; blank measurements
			// are sent as empty strings.
			multipartEntityBuilder.addPart("page", new StringBody(Integer.toString(page), Charset.forName("UTF-8")));
			multipartEntityBuilder.addPart("height", new StringBody(strHeight, Charset.forName("UTF-8")));
			multipartEntityBuilder.addPart("weight", new StringBody(strWeight, Charset.forName("UTF-8")));

			EditText editChest = (EditText) findViewById(R.id.editChest);
			String strChest = editChest.getText().toString();
			multipartEntityBuilder.addPart("chest", new StringBody(strChest, Charset.forName("UTF-8")));

			EditText editHead = (EditText) findViewById(R.id.editHead);
			String strHead = editHead.getText().toString();
			multipartEntityBuilder.addPart("head", new StringBody(strHead, Charset.forName("UTF-8")));

			multipartEntityBuilder.addPart("sex", new StringBody(strSexType, Charset.forName("UTF-8")));

			if (imageFile !=null) {
				// The image part is added only when a temp JPEG was written.
				multipartEntityBuilder.addPart("babyBirthImage", new FileBody(imageFile));
			}

			CheckBox cbDeleteImage = (CheckBox)findViewById(R.id.cbDeleteImage);
			// The delete flag is sent only when the box is checked, and can go together with a new
			// image part.
			if (cbDeleteImage.isChecked()) {
				multipartEntityBuilder.addPart("imageDelete" , new StringBody("1", Charset.forName("UTF-8")));
			}
			SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			// Credentials come from the app's private preferences and are sent as empty strings
			// when not stored.
			multipartEntityBuilder.addPart("email", new StringBody(prefs.getString(getText(R.string.email).toString(), ""), Charset.forName("UTF-8")));

			multipartEntityBuilder.addPart("hashedPassword", new StringBody(prefs.getString(getText(R.string.hashedPassword).toString(), ""), Charset.forName("UTF-8")));

			post.setEntity(multipartEntityBuilder.build());

			// リクエスト実行
			HttpResponse response = client.execute(post);


			// レスポンスボディを文字列に変換
			int status = response.getStatusLine().getStatusCode();
			// Any status other than 200 is reported as null, the same as a network failure.
			if (status != HttpStatus.SC_OK) {
				return null;
			}

			// The body is decoded as UTF-8 and compared as text in onPostExecute.
			return EntityUtils.toString(response.getEntity(), "UTF-8");

		} catch (Exception e) {
			return null;
		}

	}

	public void run() {

	}

}
