/*
 * Home screen activity that shows three menu buttons, a bundled HTML app list, a banner ad and two
 * scrolling notice lines, and registers the device for push messages. onCreate wires the views,
 * replaces the layout's ad view with one built in code, asks for notification permission, creates
 * a notification channel and sends the Firebase token to the server. Each onStart runs two
 * background tasks. One parses notice text and link URLs from a server HTML page into the message
 * and url fields. The other fetches popup data and shows a popup only when its id differs from the
 * one saved in preferences. The click listeners read those same fields later, so a tap before a
 * fetch finishes sees earlier values or empty strings.
 */
package net.bralenex.namaeBabyNotebook;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import net.myoji_yurai.util.network.NetworkUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TopActivity extends TemplateActivity{
    // プロパティ
	// メッセージ
	String message = "";
	/**
	 * Link opened when the first notice line is tapped; the onStart task fills it from the div
	 * with id "url", and it keeps its earlier value (initially empty) when the page has no such
	 * div or the fetch fails.
	 */
	String url = "";
	/**
	 * Second notice line and its link, filled the same way from the "message2" and "url2" divs and
	 * read by message2TextViewListener.
	 */
	String message2 = "";
	String url2 = "";
	ProgressDialog progressDialog;
	// 広告
	private AdView adView;
	// WebView のタッチ開始位置（縦スクロール抑止用）
	float m_downY;
	// GCM regIdウェブサービス用
    String oldregId = "";
    String unRegCheck = "";
	private static final String SENDER_ID = "YOUR_SENDER_ID";
	/**
	 * Sent as the "appName" parameter together with the push token, so the registration request
	 * names this app.
	 */
	String appName = "namaeBabyNotebook";
	// ポップアップ
	String popupId = "";
	/**
	 * Popup image and link, filled from the "popupImageUrl" and "popupLinkUrl" divs; if a new page
	 * lacks one of them, the value from an earlier fetch is kept.
	 */
	String popupImageUrl = "";
	String popupLinkUrl = "";

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// AsyncTask クラスを先に読み込んでおく
    	try{
    		// Loads and initializes the AsyncTask class here on the UI thread before any task is
    		// created; a failure to find the class is ignored.
    		Class.forName("android.os.AsyncTask");
    	} catch (ClassNotFoundException e) {
    	  // do nothing
    	}
    	
        setContentView(R.layout.top);
        
        WebView wv = (WebView)findViewById(R.id.appsWebView);
        // The app list comes from a page bundled in the app's assets, so it shows even without a
        // network connection.
        wv.loadUrl("file:///android_asset/apps.html");
        // Returning true for every URL stops the WebView from navigating itself; each non-null
        // link is handed to an external ACTION_VIEW activity instead.
        wv.setWebViewClient( new WebViewClient(){
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		// リンクタップ押下時
        		if(url == null) return true;
        		// 外部ブラウザでそのURLを開く
        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        		// NEW_TASK together with MULTIPLE_TASK opens the viewer in its own task rather
        		// than on top of this activity's stack.
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        		startActivity(intent);

        		return true;
        	}
        });
        wv.setVerticalScrollBarEnabled(false);
        // Pins every move, up and cancel event to the Y of the last down event, so the WebView
        // sees only horizontal movement and cannot scroll vertically.
        wv.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						m_downY = event.getY();
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_MOVE:
						// Example: a finger goes down at y=120 and drags to y=300; each move is
						// reported at y=120, so the vertical delta stays zero while X passes
						// through unchanged.
						event.setLocation(event.getX(), m_downY);
						break;
				}
				// Returning false lets the WebView still handle the rewritten event, so taps on
				// links keep working.
				return false;
			}
         });
        // メッセージタップ時の処理を設定
        TextViewMarquee tvt = (TextViewMarquee) findViewById(R.id.infoTextView);
        // Both listeners are fields declared further down; they read url and url2 at tap time, not
        // at the time they are set here.
        tvt.setOnClickListener(messageTextViewListener);
        tvt = (TextViewMarquee) findViewById(R.id.info2TextView);
        tvt.setOnClickListener(message2TextViewListener);
        
    	/******************************************************************************************************
         * ボタン
         ******************************************************************************************************/
        // ママ日記
        ImageButton ib = (ImageButton)findViewById(R.id.mamaButton);
        ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// ログイン情報を確認し、前回未ログインで終わった場合はログインをお願いする
				// Preferenceからメアドとパスワードを取得
            	SharedPreferences sp =  getSharedPreferences(
						getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            	String email = sp.getString(getText(R.string.email).toString(), "");
            	String hashedPassword = sp.getString(getText(R.string.hashedPassword).toString(), "");

				// The login prompt shows only when both stored values are empty; for example, a
				// saved email with an empty password goes straight to MamaTopActivity.
				if (email.length() == 0 && hashedPassword.length() == 0) {
					// 未ログインの場合はPreferenceを確認するよう促す
					new AlertDialog.Builder(TopActivity.this).setTitle("")
							.setMessage("母子手帳アプリに無料会員登録いただくと、同じメールアドレスとパスワードを使うことで、健診結果や写真をパパが離れたところにいてもすぐに伝えることができます。\n登録済みの方は「ログイン」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
							.setPositiveButton("ログイン",new TopActivity.NoLoginListener())
							.setNeutralButton("新規登録", new TopActivity.NoLoginListener())
							.setNegativeButton("キャンセル", new TopActivity.NoLoginListener()).show();

					// Returning here keeps the user on this screen; the dialog's buttons, handled
					// by NoLoginListener, choose the next screen.
					return;
				}

        		// 次の画面へ
        		Intent intent = new Intent(TopActivity.this, MamaTopActivity.class);
				startActivity(intent);
			}
        	
        });
        
        // ベビー日記
        ib = (ImageButton)findViewById(R.id.babyButton);
        ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ログイン情報を確認し、前回未ログインで終わった場合はログインをお願いする
				// Preferenceからメアドとパスワードを取得
            	SharedPreferences sp =  getSharedPreferences(
						getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            	String email = sp.getString(getText(R.string.email).toString(), "");
            	String hashedPassword = sp.getString(getText(R.string.hashedPassword).toString(), "");

				// Same check as the mama button: both values empty shows the prompt, anything else
				// opens BabyTopActivity.
				if (email.length() == 0 && hashedPassword.length() == 0) {
					// 未ログインの場合はPreferenceを確認するよう促す
					new AlertDialog.Builder(TopActivity.this).setTitle("")
							.setMessage("母子手帳アプリに無料会員登録いただくと、同じメールアドレスとパスワードを使うことで、健診結果や写真をパパが離れたところにいてもすぐに伝えることができます。\n登録済みの方は「ログイン」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
							.setPositiveButton("ログイン",new TopActivity.NoLoginListener())
							.setNeutralButton("新規登録", new TopActivity.NoLoginListener())
							.setNegativeButton("キャンセル", new TopActivity.NoLoginListener()).show();

					return;
				}

				// 次の画面へ
        		Intent intent = new Intent(TopActivity.this, BabyTopActivity.class);
				startActivity(intent);				
			}
        	
        });
        
        // 出産祝い
        ib = (ImageButton)findViewById(R.id.giftButton);
        ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ログイン情報を確認し、前回未ログインで終わった場合はログインをお願いする
				// Preferenceからメアドとパスワードを取得
            	SharedPreferences sp =  getSharedPreferences(
						getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            	String email = sp.getString(getText(R.string.email).toString(), "");
            	String hashedPassword = sp.getString(getText(R.string.hashedPassword).toString(), "");

				// Same check again before opening ChildbirthGiftActivity.
				if (email.length() == 0 && hashedPassword.length() == 0) {
					// 未ログインの場合はPreferenceを確認するよう促す
					new AlertDialog.Builder(TopActivity.this).setTitle("")
							.setMessage("母子手帳アプリに無料会員登録いただくと、同じメールアドレスとパスワードを使うことで、健診結果や写真をパパが離れたところにいてもすぐに伝えることができます。\n登録済みの方は「ログイン」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
							.setPositiveButton("ログイン",new TopActivity.NoLoginListener())
							.setNeutralButton("新規登録", new TopActivity.NoLoginListener())
							.setNegativeButton("キャンセル", new TopActivity.NoLoginListener()).show();

					return;
				}

        		// 次の画面へ
        		Intent intent = new Intent(TopActivity.this, ChildbirthGiftActivity.class);
				startActivity(intent);				
			}
        	
        });

    	/******************************************************************************************************
         * 広告
         ******************************************************************************************************/
        adView = (AdView)findViewById(R.id.adView);
    	/***********************************************
    	 * 広告の読み込み
    	 ***********************************************/
    	AdRequest adRequest = new AdRequest.Builder().build();
        // The AdView from the layout is removed and a new one is built in code. addView without an
        // index appends it at the end of the parent, so its place follows the parent's layout
        // rules.
        ViewGroup parent = (ViewGroup) adView.getParent();
        parent.removeView(adView);
        // From here on, the adView field refers to this new instance, and it is the one that
        // onPause, onResume and onDestroy act on.
        adView = new AdView(this);
        // ユニットIDを設定
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // 広告サイズを設定
        AdSize adSize = getAdSize();
        // The unit id and ad size must both be set before loadAd is called on the view.
        adView.setAdSize(adSize);
        // レイアウトにAdViewを追加
        parent.addView(adView);
        adView.loadAd(adRequest);

        // POST_NOTIFICATIONSの許可を求める Android 13 以上なら
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            // The request runs only on Android 13 or later, only while the permission is not
            // granted, and only when shouldShowRequestPermissionRationale returns false.
            if( ActivityCompat.checkSelfPermission( this, Manifest.permission.POST_NOTIFICATIONS ) != PackageManager.PERMISSION_GRANTED ) {
                // 以前に拒否されている場合は要求しない
                if( !shouldShowRequestPermissionRationale( Manifest.permission.POST_NOTIFICATIONS ) ) {
                    // The launcher is registered inside onCreate, which the Activity Result API
                    // requires before the activity starts; the empty callback ignores the user's
                    // answer.
                    registerForActivityResult(
                            new ActivityResultContracts.RequestPermission(), isGranted -> {})
                            .launch( Manifest.permission.POST_NOTIFICATIONS );
                }
            }
        }

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationManager manager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
            // Notifications must name the id "channelId" to land in this channel. Creating a
            // channel that already exists leaves any importance the user has changed as it is.
            NotificationChannel channel = new NotificationChannel("channelId", "お知らせ", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // A null sound makes notifications in this channel silent.
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }

        // Subscribing to the "mytopic" topic lets messages sent to that topic reach this device in
        // addition to token-addressed ones.
        FirebaseMessaging.getInstance().subscribeToTopic("mytopic");
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // A failed token fetch is dropped without retry; the next attempt happens only
                // when onCreate runs again.
                if (!task.isSuccessful()) {
                    return;
                } else {
                    String regId = task.getResult();
                    // The endpoint is built from the https and serverUrl string resources, the
                    // same base used by the notice and popup fetches.
                    String pushRegistUrl = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/userPushRegist.htm";
                    try {
                        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair("regId", regId));
                        nameValuePairs.add(new BasicNameValuePair("appName", appName));
                        Log.v("regId", "regId POST!");

                        NetworkUtil nu =  new NetworkUtil();
                        // The token and app name go as regId and appName pairs to the registration
                        // endpoint through NetworkUtil.doGetHttp.
                        nu.doGetHttp(pushRegistUrl, nameValuePairs);

                        // regId保存
                        SharedPreferences sp = getSharedPreferences(
                                getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                        // Preferences are written only after the request call returns; if it
                        // throws, the catch below skips this step and the previously stored
                        // "oldregId" stays as it was.
                        SharedPreferences.Editor e = sp.edit();
                        e.putString("oldregId", regId);
                        e.putString("unRegCheck", "");
                        // commit writes synchronously and clears "unRegCheck" in the same edit as
                        // the new token.
                        e.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // 3秒後に処理
        Handler handler = new Handler();
        // The check runs 3000 ms after onCreate, on the thread that created the Handler.
        handler.postDelayed(new Runnable() {
            public void run() {
                // If the activity was closed within those 3 seconds, no dialog is shown, because
                // showing one on a finished activity fails.
                if (isFinishing() || isDestroyed()) return;
                // 他端末でログイン情報変更があった場合にログイン失敗ダイアログ
                if (((NamaeBabyNotebookApplication) getApplication()).showLoginFailDialog) {
                    new AlertDialog.Builder(TopActivity.this)
                            .setTitle("お知らせ")
                            .setMessage("他端末やアプリでログイン情報が変更されています。アプリ内「設定」よりログアウトし、再度最新の情報でログインしてください。")
                            .setNeutralButton("OK", null)
                            .show()
                            .setCanceledOnTouchOutside(false);
                }
            }
        }, 3000);
    }
     
    @Override
    public void onStart() {
        super.onStart();
        try {
            // メッセージを取得する
            // 非同期処理
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // HTTP通信(Apache HTTP Client)

                        HttpClient httpClient = HttpClients.createDefault();
                        // The request is a POST with no body, and its status code is not checked,
                        // so whatever HTML body comes back is parsed the same way.
                        HttpPost httpPost = new HttpPost(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/android/namaeBabyNotebook.html");
                        HttpResponse response = httpClient.execute(httpPost);
                        String resStr = EntityUtils.toString(response.getEntity() , "UTF-8" );

                        // パーサーを生成する
                        Document doc = Jsoup.parse(resStr);

                        // DIVを検索
                        Elements divs = doc.select("div");
                        if (divs.size() != 0) {
                            Iterator<Element> it = divs.iterator();
                            // Every div is visited in document order. A later div with the same id
                            // overwrites the earlier one, and divs with other ids are ignored.
                            while (it.hasNext()) {
                                Element div = it.next();
                                if (div.id().equals("message")) {
                                    // Windows line breaks are normalized, e.g. "A\r\nB" becomes
                                    // "A\nB".
                                    message = div.text().replace("\r\n", "\n");
                                } else if (div.id().equals("url")) {
                                    url = div.text();
                                } else if (div.id().equals("message2")) {
                                    message2 = div.text().replace("\r\n", "\n");
                                } else if (div.id().equals("url2")) {
                                    url2 = div.text();
                                }
                            }
                        }
                    } catch(Exception e) {

                    }

                    // Any network or parse exception above is swallowed, so the fields keep
                    // whatever they held before this run.
                    return null;
                }

                @SuppressWarnings("deprecation")
                @Override
                protected void onPostExecute(Void result) {
                    try {
                        FrameLayout fl = (FrameLayout)findViewById(R.id.messageFrameLayout);
                        TextViewMarquee tvt = (TextViewMarquee) findViewById(R.id.infoTextView);

                        // Single line plus MARQUEE ellipsize makes text longer than the view
                        // scroll sideways instead of wrapping.
                        if (message != null && message.length() != 0) {
                            // マーキーでスクロールさせる
                            tvt.setFocusableInTouchMode(true);
                            tvt.setSingleLine();
                            tvt.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            // 可視化する
                            fl.setVisibility(View.VISIBLE);
                            tvt.setVisibility(View.VISIBLE);
                            tvt.setText(message);
                        } else {
                            // 不可視化する
                            fl.setVisibility(View.GONE);
                            tvt.setVisibility(View.GONE);
                        }

                        fl = (FrameLayout)findViewById(R.id.message2FrameLayout);
                        tvt = (TextViewMarquee) findViewById(R.id.info2TextView);

                        // The second notice line follows the same show or hide rule as the first.
                        if (message2 != null && message2.length() != 0) {
                            // マーキーでスクロールさせる
                            tvt.setFocusableInTouchMode(true);
                            tvt.setSingleLine();
                            tvt.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            // 可視化する
                            fl.setVisibility(View.VISIBLE);
                            tvt.setVisibility(View.VISIBLE);
                            tvt.setText(message2);
                        } else {
                            // 不可視化する
                            fl.setVisibility(View.GONE);
                            tvt.setVisibility(View.GONE);
                        }
                    } catch(Exception e) {

                    }
                }
            };
            // 非同期処理 実行
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // ポップアップを取得する
            getPopup();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	 
    /**
     * ポップアップ処理
     *
     */
	void getPopup() {
		// 非同期処理
		AsyncTask<Void, Void, Void> popupTask = new AsyncTask<Void, Void, Void>(){
			// Holds the popup page body; it stays null when the request fails or the status is not
			// 200.
			String result;
			@Override
			protected void onPreExecute() {
			}
			@Override
			protected Void doInBackground(Void... params) {
				try {
					HttpClient client = HttpClients.createDefault();
					HttpGet method = new HttpGet(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/popup/namaeBabyNotebookAndroid.html");
			        HttpResponse res = client.execute(method);
			        int status = res.getStatusLine().getStatusCode();
		            if(status != HttpStatus.SC_OK) {
		            	// The empty exception only routes a non-200 status into the catch below,
		            	// leaving result null.
		            	throw new Exception("");
		            }

		            result = EntityUtils.toString(res.getEntity(), "UTF-8");
		        } catch(Exception e) {
		        }
		        return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// Preferenceに現在のpopupIdを保存するSharedPreference
				SharedPreferences sp = getSharedPreferences(
						getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				
				// 変更があった場合はTrue
				boolean changeFlg = false;

				// With a null or id-less page, the catch or the loop leaves changeFlg false, so no
				// popup is built.
				try {
					// パーサーを生成する
			        Document doc = Jsoup.parse(this.result);

					// DIVを検索
					Elements divs = doc.select("div");
					if (divs.size() != 0) {
						Iterator<Element> it = divs.iterator();
						while (it.hasNext()) {
							Element div = it.next();
							if (div.id().equals("popupId")) {
								popupId = div.text();
								// Example: stored "12" and page "13" set the flag and save "13" at
								// once; on the next start the ids match and no popup appears. The
								// id is saved before the image loads, so a failed image still
								// counts as shown.
								if(!sp.getString("lastPopupId", "").equals(popupId)) {
									changeFlg = true;
									
									// Preferenceに今回のpopupIdを保存する
									SharedPreferences.Editor e = sp.edit();
									e.putString("lastPopupId", popupId);
									e.commit();
								}
							} else if (div.id().equals("popupImageUrl")) {
								popupImageUrl = div.text();
							} else if (div.id().equals("popupLinkUrl")) {
								popupLinkUrl = div.text();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// 変更があった場合ポップアップを表示
				if(changeFlg) {
					try {
						// ポップアップ
				        final FrameLayout topFl = (FrameLayout)findViewById(R.id.topFrameLayout);
				        LayoutInflater li = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				        final FrameLayout newview = (FrameLayout)li.inflate(R.layout.popup, null);
				        // The popup is inflated with no parent and then added to topFrameLayout,
				        // where it lies over the existing screen content.
				        topFl.addView(newview);
				        
				        final ImageButton ib = (ImageButton)newview.findViewById(R.id.popupImageButton);
				        // The image arrives later from a background task, which also makes the
				        // button visible.
				        getImageAsync(popupImageUrl, ib);
				        
				        //フェードアニメーション
				        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
				        // A 300 ms fade from fully transparent to opaque.
				        anim.setDuration(300);
				        //アニメーションをセット
				        newview.startAnimation(anim);
				        //再描画する
				        topFl.invalidate();
				
				        ImageButton cib = (ImageButton)newview.findViewById(R.id.popupCloseImageButton);
				        cib.setOnClickListener(new View.OnClickListener() {
				        	
							@Override
							public void onClick(View v) {
				                // Closing only removes the overlay; the saved id keeps it from
				                // reappearing until the server sends a new popupId.
				                topFl.removeView(newview);
							}
				        	
				        });
						
				        ib.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
		                		// リンクタップ押下時
		                		if(popupLinkUrl == null || popupLinkUrl.length() == 0) return;
		                		// 外部ブラウザでそのURLを開く
		                		Uri uri = Uri.parse(popupLinkUrl);
		                		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		                		startActivity(intent);
							}
				        	
				        });
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		
		};
		// 非同期処理 実行
		popupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
    
    /**
     * 画像を非同期処理で読み込むためのメソッド
     *
     */
    public void getImageAsync(final String imageUrl,final ImageButton imageButton) {

        // 非同期処理
        AsyncTask<String, Integer, Bitmap> task = new AsyncTask<String, Integer, Bitmap>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Bitmap doInBackground(String... params) {

            	// Stays null when the URL is malformed or the download or decode fails, since the
            	// catch ignores every exception.
            	Bitmap bitmap = null;

                try{

                     // ここで重い処理が実行される

                    URL url = new URL(imageUrl);
                    InputStream is = url.openStream();
                    bitmap = BitmapFactory.decodeStream(is);

                } catch (Exception e) {
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {

            	try {

                     //非同期処理が終了後、結果をメインスレッドに返して処理する
                        imageButton.setImageBitmap(result);
                        // The result is set and the button shown even when the bitmap is null, so
                        // a failed load leaves a visible but empty button.
                        imageButton.setVisibility( View.VISIBLE );
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
        };

        // 非同期処理 実行
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
	 
    @Override
    public void onStop(){
       super.onStop();
    }
    /**
    * アプリ終了時に実行
    */
    @Override
    public void onDestroy() {
        // Releases the code-built AdView before the activity is torn down.
        adView.destroy();
        super.onDestroy();
    }

    /** アプリがバックグラウンドに入った時に実行*/
    @Override
    public void onPause() {
        // Ad loading is paused before the superclass pause, and resumed below only after the
        // superclass resume.
        adView.pause();
        super.onPause();
    }

    /** アプリが前面に戻った時に実行*/
    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }
    
    /**
     * メッセージをクリックした時の処理
     */
    View.OnClickListener messageTextViewListener = new View.OnClickListener() {


		@Override
		public void onClick(View v) {
			// With no link from the server, the tap records no analytics event and opens nothing.
			if(url == null || url.length() == 0) return;

			// Obtain the shared FirebaseAnalytics instance.
	        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(TopActivity.this);
	        Bundle bundle = new Bundle();
	        // Logs a SELECT_CONTENT event with item id "Message", so taps on this line can be
	        // counted apart from the second line.
	        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Message");
	        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
	        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Scroll");
	        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

			// 外部ブラウザでそのURLを開く
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        	startActivity(intent);
		}
	};

    /**
     * メッセージ2をクリックした時の処理
     */
    View.OnClickListener message2TextViewListener = new View.OnClickListener() {


		@Override
		public void onClick(View v) {
			if(url2 == null || url2.length() == 0) return;

			// Obtain the shared FirebaseAnalytics instance.
	        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(TopActivity.this);
	        Bundle bundle = new Bundle();
	        // The item id "Message2" separates second-line taps from first-line ones in the same
	        // event type.
	        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Message2");
	        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
	        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Scroll");
	        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

			// 外部ブラウザでそのURLを開く
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        	startActivity(intent);
		}
	};

    /**
     * ログインしていなかった場合のハンドラ
     */
    public class NoLoginListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// which holds the dialog button constant: positive opens settings, neutral opens
			// registration, and negative or any other value just lets the dialog close.
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// 設定画面に遷移
				Intent intent = new Intent(TopActivity.this, PreferenceActivity.class);
				startActivity(intent);
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				// 新規登録画面に遷移
				intent = new Intent(TopActivity.this, UserRegistSelectActivity.class);
				startActivity(intent);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
			default:
				break;
			}
		}
    }

    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras().getString("hoge");
        }
    };
}
