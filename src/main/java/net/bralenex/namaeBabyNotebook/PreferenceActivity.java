/*
 * Shows a settings list with login, logout and version rows, and signs the user in to or out of a
 * remote account. Tapping the login row, or starting fresh with the "showLogin" extra, opens a
 * dialog. The password is converted by StringUtil.encryptionPassword on the main thread and sent
 * by doLogin on a pool thread. When the server answers "success", the credentials are saved to
 * private preferences and the user moves on to TopActivity. Logout blanks those same preference
 * keys, which lets the login row open the dialog again. The prefsEmail field mirrors the stored
 * email: onStart reloads it, login sets it and logout clears it.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ユーザー設定画面のActivityです。
 */
public class PreferenceActivity extends TemplateActivity {
	/** プリファレンスメール */
	String email;
	/** プリファレンスパスワード */
	String hashedPassword;
	String text;
	/** プリファレンスメール */
	String prefsEmail = "";
	/** 以前のregId */
	String oldregId = "";
	/** アプリ名 */
	String appName = "namaeBabyNotebook";
	
	/** 送信者ID */
    private static final String SENDER_ID = "YOUR_SENDER_ID";
    /** ListViewを構成するキー文字列配列 */
    private static final String[] FROM = { "title", "caption" };
    /** ListViewを構成するIDの配列 */
    private static final int[] TO = { R.id.preferenceTitle, R.id.preferenceCaption };

    /** ListView */
	ListView listView;
    /** 広告 */
	private AdView adView;

	/**
	 * 起動時に行う処理です。
	 */
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    try {
		    // Lifts every StrictMode thread-policy check for the UI thread; if setting the policy
		    // throws, the error is ignored and startup goes on.
		    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	    } catch (Exception e) {
	    }
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.preference);

        //バナーを表示
        adView = (AdView) findViewById(R.id.adView);
    		// The AdView inflated from the layout is swapped for one built in code so the unit id
    		// and the size from getAdSize can be set before loading; the new view is appended as
    		// the last child of the same parent, and from here adView refers to it, which is the
    		// instance the lifecycle methods below pause, resume and destroy.
    		AdRequest request = new AdRequest.Builder().build() ;
			ViewGroup layout = (ViewGroup)adView.getParent();
			layout.removeView(adView);
			adView = new AdView(this);
			adView.setAdUnitId("YOUR_AD_UNIT_ID");
			AdSize adSize = getAdSize();
			adView.setAdSize(adSize);
			layout.addView(adView);
    		// The request carries no options and is loaded only after the new view has its unit
    		// id, size and parent.
    		adView.loadAd(request);

        // 画面表示
		listView = (ListView) findViewById(R.id.preferenceListView);

        // Each map is one row; its "title" and "caption" values fill preferenceTitle and
        // preferenceCaption through FROM and TO, and the order of adding fixes positions 0, 1 and
        // 2, which the click listener switches on.
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        Map<String, String> item;
        
        // ログイン
        item = new HashMap<String, String>();
        item.put("title", "ログイン");
        item.put("caption", "母子手帳＋パパ アプリへのログイン情報を設定します。");
        data.add(item);
        // ログアウト
        item = new HashMap<String, String>();
        item.put("title", "ログアウト");
        item.put("caption", "ログアウトします。(会員登録は削除されません)");
        data.add(item);
        
        // バージョン
        String version = "";		// バージョン情報
        // If the package lookup fails, the stack trace is printed and the version row shows an
        // empty caption.
        try {
        	String packageName = getPackageName();
        	PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
        	version = packageInfo.versionName;
        } catch(Exception e) {
        	e.printStackTrace();
        }
        
        item = new HashMap<String, String>();
        item.put("title", "バージョン");
        item.put("caption", version);
        data.add(item);
        
        SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), data, R.layout.preference_list, FROM, TO);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            	// Preferences are read on each tap, so the check below sees a login or logout done
            	// earlier on this screen.
            	SharedPreferences data = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            	// Position 2, the version row, has no case, so tapping it does nothing.
            	switch(pos) {
            	case 0:
            		// ログイン画面の表示
            		if (data.getString(getText(R.string.email).toString(), "").length() == 0 ||
            				data.getString(getText(R.string.hashedPassword).toString(), "").length() == 0) {
            			// This branch runs when the stored email or hashed password is empty; with
            			// both set, the else branch shows an already-logged-in notice instead of
            			// the dialog.
            			final Dialog dialog = new Dialog(PreferenceActivity.this);
            			dialog.setContentView(R.layout.login_dialog);
            			dialog.setTitle("母子手帳＋パパへのログイン");
            			((TextView) dialog.findViewById(R.id.emailText)).setText(prefsEmail);
            			dialog.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            				public void onClick(View v) {
            					// Both fields are read when the button is tapped and held as
            					// finals so the task below can use them.
            					final String email = ((TextView) dialog.findViewById(R.id.emailText)).getText().toString();
            					final String password = ((TextView) dialog.findViewById(R.id.passwordText)).getText().toString();
            					AsyncTask<Void, Void, Void> loginTask = new AsyncTask<Void, Void, Void>() {
            						/** ログイン結果 */
            						String result = "";
            						String hashedPassword = "";
            						protected void onPreExecute() {
            							// showDialog(0) brings up the spinner built by
            							// onCreateDialog; onPostExecute closes it again with
            							// dismissDialog(0).
            							showDialog(0);
            							try {
            								// If the algorithm is missing, the trace is printed
            								// and hashedPassword stays empty, and that empty value
            								// is what doLogin then sends.
            								hashedPassword = net.myoji_yurai.util.string.StringUtil.encryptionPassword(password);
            							} catch (NoSuchAlgorithmException e) {
            								e.printStackTrace();
            							}
            						}
            						protected Void doInBackground(Void... params) {
            							try {
            								// doLogin returns null for any failure, and an
            								// exception here leaves result as the empty string;
            								// both cases reach the failure alert in onPostExecute.
            								result = doLogin(email, hashedPassword);
            							} catch (Exception e) {
            							}
            							return null;
            						}
            						protected void onPostExecute(Void param) {
            							try {
            								// Only a body equal to "success" counts; the email and
            								// hashed password are then committed synchronously and
            								// prefsEmail is updated before any alert is shown.
            								if (result != null && result.equals("success")) {
            									// プリファレンス更新
            									SharedPreferences data = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            									SharedPreferences.Editor editor = data.edit();
            									editor.putString(getText(R.string.email).toString(), email);
            									editor.putString(getText(R.string.hashedPassword).toString(), hashedPassword);
            									editor.commit();
            									prefsEmail = email;
            								}
            								dismissDialog(0);
            								if (result != null && result.equals("success")) {
            									new AlertDialog.Builder(PreferenceActivity.this)
            									.setTitle("ログイン完了")
            									.setMessage("次回起動時より、メールアドレスとパスワードの入力は必要ありません。")
            									.setPositiveButton("OK", new LoginOkListener())
            									.show();
            									// The login dialog is closed only on success; on
            									// failure it stays open with its fields filled so
            									// the user can try again.
            									dialog.dismiss();
            								} else {
            									new AlertDialog.Builder(PreferenceActivity.this)
            									.setTitle("ログインできませんでした")
            									.setMessage("メールアドレスまたはパスワードが違います。")
            									.setPositiveButton("OK", null)
            									.show();
            								}
            							} catch(Exception e) {
            								// do nothing
            							}
            						}
            					};

            					// AsyncTaskの実行
            					loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            				}
            			});
            			dialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            				public void onClick(View v) {
            					dialog.dismiss();
            				}
            			});
            			dialog.show();
            		} else {
            			new AlertDialog.Builder(PreferenceActivity.this)
            			.setTitle("ログイン")
            			.setMessage("すでにログインされています。別のユーザーIDをお使いになる際は、まずログアウトしてください。")
            			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog, int which) {
            					// do nothing
            				}
            			})
            			.show();
            		}
            		break;
            	case 1:
            		// ログアウト確認の表示
        			new AlertDialog.Builder(PreferenceActivity.this)
        			.setTitle("ログアウト")
        			.setMessage("ログアウトします、よろしいですか?(会員登録は削除されません)")
        			.setPositiveButton("OK", new PrefDelListener())
        			.setNegativeButton("キャンセル", null)
        			.show();
            }
            }
        });

    	// Opens the login dialog by itself only on a fresh start whose intent carries "showLogin"
    	// set to true; when the activity is rebuilt with saved state, for example after rotation,
    	// it is not opened again. This path does not check whether credentials are already stored.
    	if ((savedInstanceState == null || savedInstanceState.isEmpty())
    			&& getIntent().getExtras() != null
    			&& getIntent().getExtras().getBoolean("showLogin")) {
    		// 自動的にログイン画面を開く
    		final Dialog dialog = new Dialog(PreferenceActivity.this);
    		dialog.setContentView(R.layout.login_dialog);
    		dialog.setTitle("母子手帳＋パパへのログイン");
    		((TextView) dialog.findViewById(R.id.emailText)).setText(prefsEmail);
    		// The dialog and its task behave like those of list row 0: success stores the
    		// credentials and leads to TopActivity, while failure shows an alert and keeps the
    		// dialog open.
    		dialog.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				final String email = ((TextView) dialog.findViewById(R.id.emailText)).getText().toString();
    				final String password = ((TextView) dialog.findViewById(R.id.passwordText)).getText().toString();
    				AsyncTask<Void, Void, Void> loginTask = new AsyncTask<Void, Void, Void>() {
    					/** ログイン結果 */
    					String result = "";
    					String hashedPassword = "";
    					protected void onPreExecute() {
    						showDialog(0);
    						try {
    							hashedPassword = net.myoji_yurai.util.string.StringUtil.encryptionPassword(password);
    						} catch (NoSuchAlgorithmException e) {
    							e.printStackTrace();
    						}
    					}
    					protected Void doInBackground(Void... params) {
    						try {
    							result = doLogin(email, hashedPassword);
    						} catch (Exception e) {
    						}
    						return null;
    					}
    					protected void onPostExecute(Void param) {
    						try {
    							if (result != null && result.equals("success")) {
    								// プリファレンス更新
    								SharedPreferences data = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
    								SharedPreferences.Editor editor = data.edit();
    								editor.putString(getText(R.string.email).toString(), email);
    								editor.putString(getText(R.string.hashedPassword).toString(), hashedPassword);
    								editor.commit();
    								prefsEmail = email;
    							}
    							dismissDialog(0);
    							if (result != null && result.equals("success")) {
    								new AlertDialog.Builder(PreferenceActivity.this)
    								.setTitle("ログイン完了")
    								.setMessage("次回起動時より、メールアドレスとパスワードの入力は必要ありません。")
    								.setPositiveButton("OK", new LoginOkListener())
    								.show();
    								dialog.dismiss();
    							} else {
    								new AlertDialog.Builder(PreferenceActivity.this)
    								.setTitle("ログインできませんでした")
    								.setMessage("メールアドレスまたはパスワードが違います。")
    								.setPositiveButton("OK", null)
    								.show();
    							}
    						} catch(Exception e) {
    							// do nothing
    						}
    					}
    				};

    				// AsyncTaskの実行
    				loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    			}
    		});
    		dialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				dialog.dismiss();
    			}
    		});
    		dialog.show();
    	}
    }
    
    /**
     * Activityが停止する時に行う処理です。
     */
    @Override
	public void onStop() {
        super.onStop();
    }
    
    /** プログレスダイアログ */
    private ProgressDialog progressDialog;
    
    /**
     * ProgressDialogを生成します。
     */
    @Override
	protected Dialog onCreateDialog(int id) {
    	// Ids other than 0 get whatever the superclass returns.
    	Dialog dialog = super.onCreateDialog(id);
        switch (id) {
        case 0:
        	// Under the managed-dialog API, this runs the first time showDialog(0) is called, and
        	// the same ProgressDialog is reused by later calls.
        	progressDialog = new ProgressDialog(this);
        	progressDialog.setMessage("ログインしています。しばらくお待ちください。");
        	progressDialog.setIndeterminate(false);
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            return progressDialog;
        }
        return dialog; 		// 通常ここに来ることはない。
    }
    
    /**
     * 起動時に行う処理です。
     */
    @Override
	protected void onStart() {
        super.onStart();

        // ログイン状態
		SharedPreferences data = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		// This runs after onCreate and again on each return to the screen, so prefsEmail follows
		// the stored email and is empty when none is stored.
		prefsEmail = data.getString(getText(R.string.email).toString(), "");
    }
    
    /**
     * Posts the email and hashed password as a UTF-8 form to the login path on the configured
     * server and returns the response body as text. Any non-200 status or any exception, network
     * failures included, yields null. The network I/O blocks, so the method is called from
     * doInBackground.
     */
    public String doLogin(String email, String hashedPassword) {
    	final String LOGIN_PATH = "/mapp/userLogin.htm";		/** ログインサーブレットパス */
		// The URL joins the https string resource, the serverUrl resource and LOGIN_PATH in that
		// order, with no separator added between them.
		String serverUrl = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + LOGIN_PATH;
		String resStr = null;				/** 戻り値 */
    	// ログインする
        try {
            /** HTTPクライアント生成 */
            HttpClient client = HttpClients.createDefault();
    		ArrayList<BasicNameValuePair> queryList = new ArrayList<BasicNameValuePair>();

			queryList.add(new BasicNameValuePair("email", email));
			queryList.add(new BasicNameValuePair("hashedPassword", hashedPassword));
    		
            /** HttpPost生成 */
   	    	HttpPost method = new HttpPost(serverUrl);
   	    	method.setEntity(new UrlEncodedFormEntity(queryList, "UTF-8"));
   	    	// クライアント識別のためヘッダ情報を保持する
   	    	method.setHeader("ClientName", "myojiAndroid");
   	    	
	    	/** レスポンス */
    		HttpResponse response = client.execute(method);

            int status = response.getStatusLine().getStatusCode();
            // A non-200 status is turned into an exception so the single catch below maps it to
            // null like any other failure.
            if(status != HttpStatus.SC_OK){
                // エラー
                throw new Exception("");
            }
	        // The whole body is read and decoded as UTF-8; callers compare it with "success".
	        resStr = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
        	// ログイン失敗
    		return null;
        }
        return resStr;
    }
    
    /**
     * メッセージを受け取る Receiver
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String newMessage = intent.getExtras().getString("hoge");

        }
    };

	/**
	 * OKボタンの処理
	 */
	public class LoginOkListener implements DialogInterface.OnClickListener {
		/**
		 * Only the positive button leads to TopActivity; this activity is not finished, so it
		 * stays on the back stack.
		 */
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// トップ画面へ遷移
				Intent intent = new Intent(PreferenceActivity.this, TopActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	}
    
	/**
	 * ログアウトOKボタン押下時のリスナメソッド
	 */
	public class PrefDelListener implements DialogInterface.OnClickListener {
		/**
		 * On the positive button, both stored keys are set to empty strings rather than removed,
		 * and the login row treats an empty value as logged out.
		 */
		public void onClick(DialogInterface dialog, int button) {
			switch (button) {
			case DialogInterface.BUTTON_POSITIVE:
				// ログインIDクリア
				SharedPreferences data = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				SharedPreferences.Editor editor = data.edit();
				editor.putString(getText(R.string.email).toString(), "");
				editor.putString(getText(R.string.hashedPassword).toString(), "");
				editor.commit();
				// prefsEmail is cleared along with the stored keys so a login dialog opened later
				// starts blank; the application's showLoginFailDialog flag is then lowered.
				prefsEmail = "";
				((NamaeBabyNotebookApplication) getApplication()).showLoginFailDialog = false;		// ログイン失敗ダイアログ表示フラグを下ろす

				// The OK button of this notice goes to TopActivity through PrefDelOkListener.
				new AlertDialog.Builder(PreferenceActivity.this)
				.setTitle("")
				.setMessage("ログアウトしました")
				.setPositiveButton("OK", new PrefDelOkListener())
				.show();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * ログアウト完了OKボタン処理
	 */
	public class PrefDelOkListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// トップ画面へ遷移
				Intent intent = new Intent(PreferenceActivity.this, TopActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	}

    @Override
    public void onPause() {
    	// The ad view is paused before super.onPause, resumed after super.onResume and destroyed
    	// before super.onDestroy.
    	adView.pause();
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }
    
    @Override
    public void onDestroy() {
    	adView.destroy();
        super.onDestroy();
    }
}
