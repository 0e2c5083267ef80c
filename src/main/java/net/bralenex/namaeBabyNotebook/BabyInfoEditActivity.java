/*
 * Edits a baby's name and picture and saves them to a server. onCreate takes a page number, a
 * birthday and a result map from the launching intent, fills the name field and shows either a
 * bundled placeholder or the stored server image. Tapping the image opens the photo picker, and
 * its callback (or onActivityResult) puts a scaled copy of the chosen picture in the shared bitmap
 * field. Save asks for confirmation; saveBabyInfo then copies the name into strName and runs a
 * background task that writes the bitmap to a temporary JPEG, posts everything through doPost and
 * shows a result dialog whose OK closes the screen on success.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import cz.msebera.android.httpclient.HttpResponse;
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
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.HashMap;

import jp.sharakova.android.urlimageview.UrlImageView;

public class BabyInfoEditActivity extends TemplateActivity {
    private ProgressDialog progressDialog;
	/**
	 * Null means no new picture, so no image part is uploaded; the picker callback stores it 640
	 * pixels wide and onActivityResult stores it 320 pixels wide and rotated.
	 */
	private Bitmap bitmap = null;												//アップロードしようとしている画像
	/**
	 * Server file name of the current picture; it stays empty when no result map is passed, and
	 * the placeholder is shown instead.
	 */
	private String strImageFileName = "";
	/**
	 * Filled on the UI thread in saveBabyInfo before the background task starts, so doPost reads a
	 * finished value.
	 */
	private String strName = "";

    //変数
	boolean isShowDialog = true;		// ダイアログを表示するか

	/**
	 * Key/value data for the existing record; only BABYIMAGE and BABYNAME are read from it.
	 */
	HashMap resultMap;
    /**
     * Sent back to the server as the page field; extras are only read when the intent carries a
     * non-zero page.
     */
    int page;
    static final int REQUEST_CODE = 1;
    
    String birthday = "";
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);			//キーボードを表示させない
	    setContentView(R.layout.baby_info_edit);
	    // Intent extras are read on every create, as Android keeps the launching intent across
	    // recreation; the views then restore what the user had entered.
	    if (getIntent().getExtras() !=null && getIntent().getExtras().getInt("page") !=0) {
		    page = getIntent().getExtras().getInt("page");
		    birthday = getIntent().getExtras().getString("birthday");
		    if (getIntent().getSerializableExtra("resultMap") !=null) {
		    	resultMap = (HashMap)getIntent().getSerializableExtra("resultMap");
		    }
	    }
	    if (resultMap !=null && resultMap.size() !=0) {
	        // The image name is taken whenever the map has entries, even when the name is missing.
	        strImageFileName = resultMap.get("BABYIMAGE").toString();
	        // A name that arrives as the text "null" is treated as absent, so the field keeps its
	        // empty default.
	        if (resultMap.get("BABYNAME") !=null && !resultMap.get("BABYNAME").toString().equals("null")) {
		        EditText etName = (EditText)findViewById(R.id.etName);
		        etName.setText(resultMap.get("BABYNAME").toString());
	        }
	    }
	    //誕生日
	    TextView tvBirthday = (TextView)findViewById(R.id.birthday);
	    tvBirthday.setText(birthday);
	    
	    //画像
        if (strImageFileName.equals("")){
            UrlImageView iView = (UrlImageView)findViewById(R.id.imageView);
            Matrix matrix = new Matrix();
            Bitmap	bmpTemp = BitmapFactory.decodeResource(this.getResources(), R.drawable.noimage);
            // Scales to 240 pixels wide and keeps the aspect ratio, e.g. 480x360 becomes 240x180.
            Bitmap  bmpResize = Bitmap.createScaledBitmap(bmpTemp, 240, bmpTemp.getHeight() * 240 / bmpTemp.getWidth(), false);
            // The matrix is the identity, so this only copies the scaled bitmap.
            iView.setImageBitmap(Bitmap.createBitmap(bmpResize, 0, 0, bmpResize.getWidth(), bmpResize.getHeight(), matrix, true));
        } else {
			long nowMillis = Calendar.getInstance().getTimeInMillis();
            UrlImageView iView = (UrlImageView)findViewById(R.id.imageView);
            // Appending the current time in seconds makes the URL change from one second to the
            // next, so a freshly uploaded picture under the same file name is requested again.
            iView.setImageUrl(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/babyNotebook/uploadImages/" + strImageFileName + "?" + nowMillis / 1000);
        }
        
        
        //タップ処理
	    ((UrlImageView)findViewById(R.id.imageView)).setOnClickListener(imageListener);
        ((Button)findViewById(R.id.saveButton)).setOnClickListener(saveListener);
	    
	}
	@Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
	//画像
    OnClickListener imageListener = new OnClickListener(){
        public void onClick(View v) {
            // Launches the photo picker in single-select mode.
            pickMedia.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        }
    };

    public void saveBabyInfo(){
    	//名前
    	EditText  edtName = (EditText)findViewById(R.id.etName);
    	strName = edtName.getText().toString();

    	// Runs on the thread pool executor, so the upload does not wait behind other AsyncTasks on
    	// the serial executor.
    	new AsyncTask<Void, Void, Void>(){
            String result = "";
            @Override
            protected void onPreExecute() {
		        // CheckDialogOKClickListener sets this to true before each save, so the spinner
		        // shows; when it is false, onPostExecute also skips the result dialog.
		        if (isShowDialog) {
			        progressDialog = new ProgressDialog(BabyInfoEditActivity.this);
			        progressDialog.setTitle("通信中");
			        progressDialog.setMessage("保存中・・・");
			        progressDialog.setIndeterminate(false);
			        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			        progressDialog.show();
		        }
            }

            @Override
            protected Void doInBackground(Void... params){
		        try{
		        	File file = null;
		        	if (bitmap !=null) {
						//bitmapを圧縮
			            Bitmap  bitmapScaled = Bitmap.createScaledBitmap(bitmap, 320, bitmap.getHeight() * 320 / bitmap.getWidth(), false);
						try{
							//圧縮後の画像を保存
	            		  	File tempFile =  File.createTempFile( "temp", ".jpg", getFilesDir());
	            		  	file = tempFile;
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
		            		// JPEG at quality 60 on the 320-pixel-wide copy keeps the upload
		            		// small; e.g. a 640x480 bitmap is sent as 320x240.
		            		bitmapScaled.compress(Bitmap.CompressFormat.JPEG, 60, baos);
	            		  	FileOutputStream fos = new FileOutputStream(tempFile);
	            		  	fos.write(baos.toByteArray(), 0, baos.toByteArray().length);
	            		  	fos.close();
						}catch(Exception e){
							e.printStackTrace();
						}
		        	}
					// Runs even when file is null, in which case only the text fields are posted.
					result = doPost(file);
					if (file != null) file.delete();
		        }catch(Exception e){
            		;
		        }
                return null;
            }

            @Override
            protected void onPostExecute(Void result){
		        // Once the activity is finishing or gone, no dialog is attached to it.
		        if (isFinishing() || isDestroyed()) {
			        return;
		        }
		        if (!isShowDialog) {
			        return;
		        }
		        progressDialog.dismiss();
                // doPost returns null on a non-200 status or an exception, so null, an empty body
                // and this exact failure JSON all count as failure; any other body counts as
                // success.
                if (this.result == null || this.result.length() == 0 || this.result.equals("{\"result\":\"fail\"}")){
				    AlertDialog.Builder alertDlg = new AlertDialog.Builder(BabyInfoEditActivity.this);
				    alertDlg.setMessage("完了できませんでした。");
				    alertDlg.setPositiveButton(
				        "OK",
				        null);
				    alertDlg.show();
                }else{
				    AlertDialog.Builder alertDlg = new AlertDialog.Builder(BabyInfoEditActivity.this);
				    alertDlg.setMessage("完了しました。");
				    // On success, OK closes the screen through finish().
				    alertDlg.setPositiveButton(
				        "OK",
				        new CheckDialogFinishClickListener());
				    alertDlg.show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Builds a multipart POST to the saveBabyInfo endpoint and returns the response body only for
     * HTTP 200; any other status or any exception gives null.
     */
    public String doPost(File file) {
       try{
           String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/saveBabyInfo.htm";
           HttpClient httpClient = HttpClients.createDefault();
           HttpPost httpPost = new HttpPost(url);
           // Custom header that names the client to the server.
           httpPost.setHeader("ClientName", "myojiAndroid");

           final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
           // The name is sent as UTF-8 so Japanese text survives the multipart encoding.
           builder.addPart("babyName", new StringBody(strName, Charset.forName("UTF-8")));
           //画像データが変更されてねいるかどうか
           if (file != null) {
	           builder.addPart("babyImage", new FileBody(file));												//画像（jpeg)	Nullable
           }
           CheckBox  cbImageDelete = (CheckBox)findViewById(R.id.cbDeleteImage);
           // The imageDelete part is sent only when the box is ticked; otherwise the field is left
           // out entirely.
           if (cbImageDelete.isChecked()) {
               builder.addPart("imageDelete", new StringBody("1", Charset.forName("UTF-8")));		//変更あり
           }
           // Credentials come from the app's private preferences; a missing entry is sent as an
           // empty string.
           SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
           builder.addPart("email", new StringBody(prefs.getString(getText(R.string.email).toString(), ""), Charset.forName("UTF-8")));										//メルアド
           builder.addPart("hashedPassword", new StringBody(prefs.getString(getText(R.string.hashedPassword).toString(), ""), Charset.forName("UTF-8")));						//パスワード
           builder.addPart("page", new StringBody(Integer.toString(page), Charset.forName("UTF-8")));

           httpPost.setEntity(builder.build());
           HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK){
          	   // 送信成功
                return EntityUtils.toString(response.getEntity(), "UTF-8");
           }
       }catch(Exception e){
       }
       return null;
    }
	/**
	 * Attached to the success dialog's OK button.
	 */
	class CheckDialogFinishClickListener implements DialogInterface.OnClickListener{
	    public void onClick(DialogInterface dialog, int which)
	    {
	        finish();
	    }
	}
	/**
	 * Attached to the confirmation dialog's yes button; it turns the progress dialog back on and
	 * starts the save.
	 */
	class CheckDialogOKClickListener implements DialogInterface.OnClickListener{
	    public void onClick(DialogInterface dialog, int which)
	    {
	    	isShowDialog = true;
	    	saveBabyInfo();
	    }
	}
    /**
     * The save does not start straight away; it waits for confirmation, and "いいえ" closes the
     * dialog without saving.
     */
    OnClickListener saveListener = new OnClickListener(){
        public void onClick(View v) {
		    AlertDialog.Builder alertDlg = new AlertDialog.Builder( BabyInfoEditActivity.this);
		    alertDlg.setTitle("確認");
		    alertDlg.setMessage("保存しますか？");
		    alertDlg.setPositiveButton(
		        "はい",
		        new CheckDialogOKClickListener());

		    alertDlg.setNegativeButton("いいえ", null);
		    alertDlg.show();

        }
    };

    /**
     * Registered as a field initializer, so registration happens at construction, before the
     * activity is started, which the result API requires.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                // Callback is invoked after the user selects a media item or closes the
                // photo picker.
                if (uri != null) {
	                try {
	                    // Opened read-only; the file descriptor is closed once the bitmap has been
	                    // decoded.
	                    ParcelFileDescriptor	pfd = getContentResolver().openFileDescriptor(uri, "r");
	                    FileDescriptor fd = pfd.getFileDescriptor();
			            // The picture is first decoded at full size and then reduced below.
			            bitmap = BitmapFactory.decodeFileDescriptor(fd);
			            pfd.close();

                        ImageView iView = (ImageView)findViewById(R.id.imageView);
			            // Scales to 640 pixels wide and keeps the aspect ratio, e.g. 4000x3000
			            // becomes 640x480; no EXIF rotation is applied on this path.
			            Bitmap  bmpTemp = Bitmap.createScaledBitmap(bitmap, 640, bitmap.getHeight() * 640 / bitmap.getWidth(), false);
	                    // The field now holds the scaled copy, which is what saveBabyInfo later
	                    // reduces to 320 wide.
	                    iView.setImageBitmap(bitmap = bmpTemp);
	                } catch(Exception e) {
	                	e.printStackTrace();
	                }
                }
            });

	/**
	 * Handles any RESULT_OK regardless of request code and reads EXIF orientation through the
	 * MediaStore file path, when the provider gives one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		// Any successful result is used, and the picture comes from the data URI of the returned
		// intent.
		if(resultCode == RESULT_OK){
			try {
				InputStream in = getContentResolver().openInputStream(intent.getData());
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				
				//URIから画像ファイルのPATHを取得
				ContentResolver resolver = getContentResolver();
				String[] columns = { MediaStore.MediaColumns.DATA };
				Cursor cursor = null;
				// A provider without a file path column refuses the query; the image is then not turned.
				try {
					cursor = resolver.query(intent.getData(), columns, null, null, null);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				
				UrlImageView iView = (UrlImageView)findViewById(R.id.imageView);
				// Only the first row of the query is used; without a row or a path there is none.
				String path = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
				ExifInterface exifInterface = path == null ? null : new ExifInterface(path);
				// Stays 0 unless the EXIF orientation is one of the three rotations handled below.
				int rotate = 0;
				// Only the three rotation values change the angle; flips, undefined orientation and
				// a picture without a file path leave it at 0.
				switch (exifInterface == null ? ExifInterface.ORIENTATION_UNDEFINED : exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED)) {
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
		        Matrix matrix = new Matrix();
		        // postRotate on the identity gives a pure rotation about the origin; createBitmap
		        // then places the result inside new bounds.
		        matrix.postRotate(rotate);
		        // Scales to 320 pixels wide before rotating, e.g. 1280x960 becomes 320x240, and a
		        // 90-degree rotation then yields 240x320.
		        Bitmap  bmpTemp = Bitmap.createScaledBitmap(bitmap, 320, bitmap.getHeight() * 320 / bitmap.getWidth(), false);
		        // The rotated bitmap replaces the field, so saveBabyInfo uploads it as shown.
		        iView.setImageBitmap(bitmap = Bitmap.createBitmap(bmpTemp, 0, 0, bmpTemp.getWidth(), bmpTemp.getHeight(), matrix, true));
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
