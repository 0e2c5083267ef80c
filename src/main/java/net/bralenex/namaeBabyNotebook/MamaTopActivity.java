/*
 * Builds the mother's top screen: a WebView of bundled HTML whose links open outside the app, a
 * spinner that picks child 1 to 5, buttons that open per-child record screens or other apps, a
 * timed review prompt and a banner ad. The spinner listener writes the chosen number into page,
 * and each of the six record-screen listeners sends it as the "page" extra, so the child shown
 * decides which records open. onCreate wires all of this and keeps the review timestamp in shared
 * preferences. onPause, onResume and onDestroy forward to the ad view that onCreate builds.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MamaTopActivity extends TemplateActivity {

	private Spinner spiBabyNum;
	private AdView adView;
	/**
	 * Y coordinate of the last ACTION_DOWN on the WebView; the touch listener moves later move, up
	 * and cancel events back to this height.
	 */
	float m_downY;
	/**
	 * Child number from the spinner, 1 to 5; it stays 0 until the spinner reports a selection, and
	 * until then the record buttons pass 0 as "page".
	 */
	private int page;

	// テンプレート内の関数をオーバーライドして必要なコンテンツ描画を行う.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mama_top);

		// WebView設定
		WebView myWebView = (WebView) findViewById(R.id.appsWebView);
		myWebView.loadUrl("file:///android_asset/apps.html");
		myWebView.setWebViewClient(new WebViewClient() {
			// リンクをタップしたときはWebView内で読み込まず外部アプリで開く
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Both branches return true, so the WebView never navigates by itself; a null URL
				// is dropped, and any other URL goes to whichever app handles ACTION_VIEW.
				if (url == null) {
					return true;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// NEW_TASK together with MULTIPLE_TASK starts the target in a task of its own
				// instead of on this activity's stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
				return true;
			}
		});
		// 無駄な白枠をなくす
		myWebView.setVerticalScrollBarEnabled(false);
		// 無駄な縦スクロールをなくす
		myWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				// Pinning every later event to the down Y removes vertical motion, so the page
				// cannot scroll up or down, while horizontal motion and taps still pass through.
				case MotionEvent.ACTION_DOWN:
					m_downY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_MOVE:
					event.setLocation(event.getX(), m_downY);
					break;
				}
				// Returning false lets the WebView handle the edited event; returning true would
				// also swallow taps on links.
				return false;
			}
		});

		// スピナー
		spiBabyNum = (Spinner) findViewById(R.id.spinner1);
		// These labels are also match keys: SelectBabyNum compares the selected row's text with
		// them, so a label changed here but not there leaves that choice unmatched.
		String[] items = { "1人目", "2人目", "3人目", "4人目", "5人目" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spiBabyNum.setAdapter(adapter);
		spiBabyNum.setOnItemSelectedListener(new SelectBabyNum());

		( (Button)findViewById(R.id.mamaBasicInfoButton   ) ).setOnClickListener(mamaBasicInfoListener   );
		( (Button)findViewById(R.id.mamaCheckupButton     ) ).setOnClickListener(mamaCheckupListener     );
		( (Button)findViewById(R.id.mamaMaternityQAButton ) ).setOnClickListener(mamaMaternityQAListener );
		( (Button)findViewById(R.id.mamaChildbirthButton  ) ).setOnClickListener(mamaChildbirthListener  );
		( (Button)findViewById(R.id.mamaChildbirthProgressButton) ).setOnClickListener(mamaChildbirthProgressListener);
		( (Button)findViewById(R.id.mamaMemoryNoteButton  ) ).setOnClickListener(mamaMemoryNoteListener  );

		( (Button)findViewById(R.id.namaeAndroidButton    ) ).setOnClickListener(namaeAndroidListener    );
		( (Button)findViewById(R.id.namaeLaborButton      ) ).setOnClickListener(namaeLaborListener      );
		( (Button)findViewById(R.id.namaePrenatalTrainingButton) ).setOnClickListener(namaePrenatalTrainingListener);

		( (Button)findViewById(R.id.myojiSengokuButton    ) ).setOnClickListener(myojiSengokuListener    );
		( (Button)findViewById(R.id.myojiWorldButton      ) ).setOnClickListener(myojiWorldListener      );

		( (Button)findViewById(R.id.reviewButton          ) ).setOnClickListener(reviewListener          );

		// 起動時レビュー促進ダイアログ表示に必要な情報の取得
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		// 現在の時間を取得
		long nowTime = System.currentTimeMillis();
		// First の場合は Prefereces に現在の時間を保存
        if ( prefs.getLong( "evalDialogTime", 0) == 0 ) {
        	// On first launch the stored value reads 0, meaning there is no timestamp yet, so only
        	// the current time is saved and no dialog appears; the 14-day wait starts here.
        	editor.putLong( "evalDialogTime", nowTime );
	    	// commit writes synchronously, so the timestamp is stored before onCreate continues.
	    	editor.commit();
        // 最終的にダイアログ出力してから14日以上経過していたら出力
        } else if ( prefs.getLong( "evalDialogTime", 0) + 1000*60*60*24*14 < nowTime ) {
        	// The wait is 1000*60*60*24*14 = 1,209,600,000 ms, which still fits in an int; if the
        	// time T was stored, the dialog appears on the first launch after T plus 14 days.
        	final Dialog reviewDialog = new Dialog(this);
        	reviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	reviewDialog.setContentView(R.layout.review_dialog);
    		reviewDialog.findViewById(R.id.reviewButton).setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				Uri r_uri = Uri.parse("market://details?id=net.bralenex.namaeBabyNotebook");
    				Intent r_intent = new Intent(Intent.ACTION_VIEW, r_uri);
    				startActivity(r_intent);
    			}
    		});
    		reviewDialog.findViewById(R.id.reviewCloseButton).setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				reviewDialog.dismiss();
    			}
    		});
    		reviewDialog.show();
        	// Saving the time again restarts the 14-day wait, whether the user then reviews or
        	// just closes the dialog.
        	editor.putLong( "evalDialogTime", nowTime );
	    	editor.commit();
        }

		// 広告
		// 広告バナーを表示するビューを作成
		adView = (AdView) findViewById(R.id.adView);
		// 広告リクエストを作成
		AdRequest adRequest = new AdRequest.Builder().build();
		// レイアウトの指定
		ViewGroup layout = (ViewGroup) adView.getParent();
		// The AdView from the layout is removed and a new one is built in code, so the unit id and
		// the size from getAdSize can be set before loading; addView without an index appends it
		// at the end of the same parent.
		layout.removeView(adView);
		// From here on the adView field holds this replacement, and it is the view that onPause,
		// onResume and onDestroy act on.
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		AdSize adSize = getAdSize();
		adView.setAdSize(adSize);
		layout.addView(adView);
		// Start loading the ad in the background.
		adView.loadAd(adRequest);
	}

	/** スタート時の処理がある場合はここへ */
	public void onStart() {
		super.onStart();
	}

	/** アクティブではなくなった時の処理がある場合はここへ */
	public void onStop() {
		super.onStop();
	}

  /***************************************************
   * 　　その他のクラス（メンバ変数を使うなど）
   ***************************************************/

  /** ママ基本情報ボタンクリック時 */
  View.OnClickListener mamaBasicInfoListener = new View.OnClickListener() {
    public void onClick(View v) {
      // Each record-screen button opens its screen with the current page as the "page" extra;
      // before any spinner selection that value is 0.
      Intent intent = new Intent(getApplicationContext(), MamaBasicInfoLookActivity.class);
  		intent.putExtra("page", page);
      startActivity(intent);
    }
  };

  /** ママ検診記録ボタンクリック時 */
  View.OnClickListener mamaCheckupListener = new View.OnClickListener() {
    public void onClick(View v) {
      Intent intent = new Intent(getApplication(), MamaCheckupActivity.class);
  		intent.putExtra("page", page);
      startActivity(intent);
    }
  };

  /** ママ妊娠期Q&Aボタンクリック時 */
  View.OnClickListener mamaMaternityQAListener = new View.OnClickListener() {
    public void onClick(View v) {
      Intent intent = new Intent(getApplication(), MamaMaternityQAActivity.class);
  		intent.putExtra("page", page);
      startActivity(intent);
    }
  };

  /** ママ出産記録ボタンクリック時 */
  View.OnClickListener mamaChildbirthListener = new View.OnClickListener() {
    public void onClick(View v) {
      Intent intent = new Intent(getApplication(), MamaChildbirthInfoLookActivity.class);
  		intent.putExtra("page", page);
      startActivity(intent);
    }
  };

  /** ママ出産経過ボタンクリック時 */
  View.OnClickListener mamaChildbirthProgressListener = new View.OnClickListener() {
    public void onClick(View v) {
      Intent intent = new Intent(getApplication(), MamaChildbirthProgressActivity.class);
  		intent.putExtra("page", page);
      startActivity(intent);
    }
  };

  /** ママ回顧録ボタンクリック時 */
  View.OnClickListener mamaMemoryNoteListener = new View.OnClickListener() {
    public void onClick(View v) {
      Intent intent = new Intent(getApplication(), MamaMemoryNoteActivity.class);
  		intent.putExtra("page", page);
      startActivity(intent);
    }
  };


  /***************************************************
   * 　　起動ボタン
   ***************************************************/

  /** なまえあんどろいどボタンクリック時 */
  View.OnClickListener namaeAndroidListener = new View.OnClickListener() {
    public void onClick(View v) {
  		// getApplicationInfo serves as the install check: it throws NameNotFoundException when the
  		// package is absent, and the catch then shows the store-confirm dialog instead of starting
  		// an activity.
  		PackageManager pm = getPackageManager();
  		try { // なまえあんどろいどインストール済みか否かで遷移先変更
  			pm.getApplicationInfo("net.bralenex.namaeAndroid", 0);
			Intent intent = new Intent();
			// An explicit package and class name targets one named activity of the other app, not
			// its launcher entry.
			intent.setClassName("net.bralenex.namaeAndroid", "net.bralenex.namaeAndroid.TopActivity");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent);
		} catch (PackageManager.NameNotFoundException e) {
			confirmMarketNamaeAndroid();
		}
    }
  };

  /** なまえらーぼトップボタンクリック時 */
  View.OnClickListener namaeLaborListener = new View.OnClickListener() {
    public void onClick(View v) {
  		PackageManager pm = getPackageManager();
  		try { // なまえらーぼインストール済みか否かで遷移先変更
  			pm.getApplicationInfo("net.bralenex.namaeLabor", 0);
			Intent intent = new Intent();
			intent.setClassName("net.bralenex.namaeLabor", "net.bralenex.namaeLabor.InfoLaborActivity");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent);
		} catch (PackageManager.NameNotFoundException e) {
			confirmMarketNamaeLabor();
		}
    }
  };

  /** 胎教学校ボタンクリック時 */
  View.OnClickListener namaePrenatalTrainingListener = new View.OnClickListener() {
    public void onClick(View v) {
  		PackageManager pm = getPackageManager();
  		try { // 胎教学校インストール済みか否かで遷移先変更
  			pm.getApplicationInfo("net.bralenex.namaePrenatalTraining", 0);
			// Here the other app's own launcher intent is used instead of a fixed class name;
			// setFlags then replaces whatever flags that intent carried.
			Intent intent = pm.getLaunchIntentForPackage("net.bralenex.namaePrenatalTraining");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent);
		} catch (PackageManager.NameNotFoundException e) {
			confirmMarketNamaePrenatalTraining();
		}
    }
  };

  /** 名字戦国ボタンクリック時 */
  View.OnClickListener myojiSengokuListener = new View.OnClickListener() {
    public void onClick(View v) {
  		PackageManager pm = getPackageManager();
  		try { // 名字戦国インストール済みか否かで遷移先変更
  			pm.getApplicationInfo("net.myoji_yurai.myojiSengoku", 0);
  			// Same check-then-launch pattern as the prenatal-training button, using the launcher
  			// intent of this package.
  			Intent intent = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiSengoku");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent);
		} catch (PackageManager.NameNotFoundException e) {
			confirmMarketMyojiSengoku();
		}
    }
  };

  /** 名字ワールドボタンクリック時 */
  View.OnClickListener myojiWorldListener = new View.OnClickListener() {
    public void onClick(View v) {
  		PackageManager pm = getPackageManager();
  		try { // 名字ワールドインストール済みか否かで遷移先変更
  			pm.getApplicationInfo("net.myoji_yurai.myojiWorld", 0);
  			Intent intent = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiWorld");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent);
		} catch (PackageManager.NameNotFoundException e) {
			confirmMarketMyojiWorld();
		}
    }
  };

  /** レビューボタンクリック時 */
  View.OnClickListener reviewListener = new View.OnClickListener() {
    public void onClick(View v) {
      // Opens this app's store page through the market scheme, which needs an app on the device
      // that handles that scheme.
      Uri r_uri = Uri.parse("market://details?id=net.bralenex.namaeBabyNotebook");
      Intent r_intent = new Intent(Intent.ACTION_VIEW, r_uri);
      startActivity(r_intent);
    }
  };

  /**　スピナーのクラス */
  class SelectBabyNum implements AdapterView.OnItemSelectedListener{
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      // The view passed in is the selected row built from simple_spinner_item, which is a
      // TextView, so its text is what gets matched against the labels.
      TextView s_spiBabyNum = (TextView)view;
      // Each match sets page and a background color; for example, choosing "3人目" sets page to 3,
      // and the title below becomes "ママの情報（3人目）".
      if (s_spiBabyNum.getText().equals("1人目")) {
        page = 1;
        LinearLayout background = (LinearLayout)findViewById(R.id.background);
        background.setBackgroundColor(Color.rgb(255, 220, 225));
      }
      if (s_spiBabyNum.getText().equals("2人目")) {
        page = 2;
        LinearLayout background = (LinearLayout)findViewById(R.id.background);
        background.setBackgroundColor(Color.rgb(255, 239, 213));
      }
      if (s_spiBabyNum.getText().equals("3人目")) {
        page = 3;
        LinearLayout background = (LinearLayout)findViewById(R.id.background);
        background.setBackgroundColor(Color.rgb(255, 228, 225));
      }
      if (s_spiBabyNum.getText().equals("4人目")) {
        page = 4;
        LinearLayout background = (LinearLayout)findViewById(R.id.background);
        background.setBackgroundColor(Color.rgb(245, 222, 179));
      }
      if (s_spiBabyNum.getText().equals("5人目")) {
        page = 5;
        LinearLayout background = (LinearLayout)findViewById(R.id.background);
        background.setBackgroundColor(Color.rgb(244, 202, 181));
      }
      // The title is rebuilt from page after every selection, so text that matched no label shows
      // the previous number.
      TextView title = (TextView)findViewById(R.id.mamaTopTitle);
      title.setText("ママの情報（" + page + "人目）");
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
      // Do nothing.
    }
  }

  /** なまえあんどろいどマーケット確認 */
  private void confirmMarketNamaeAndroid() {
    // Asks whether to open the store page of the missing app: Yes starts ACTION_VIEW on its market
    // address, and No passes a null listener, so the dialog only closes.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.namae_android_not_installed);
    builder.setMessage(R.string.namae_android_confirm_goto_market);
    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
      public void onClick(DialogInterface dialog, int which) {
        Uri uri = Uri.parse("market://details?id=net.bralenex.namaeAndroid");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
      }
    });
    builder.setNegativeButton(R.string.no, null);
    AlertDialog alert = builder.create();
    alert.show();
  }
  /** なまえらーぼマーケット確認 */
  private void confirmMarketNamaeLabor() {
    // Same dialog as confirmMarketNamaeAndroid, with this app's strings and store address.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.namae_labor_not_installed);
    builder.setMessage(R.string.namae_labor_confirm_goto_market);
    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
      public void onClick(DialogInterface dialog, int which) {
        Uri uri = Uri.parse("market://details?id=net.bralenex.namaeLabor");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
      }
    });
    builder.setNegativeButton(R.string.no, null);
    AlertDialog alert = builder.create();
    alert.show();
  }
  /** 胎教学校マーケット確認 */
  private void confirmMarketNamaePrenatalTraining() {
    // Same dialog as confirmMarketNamaeAndroid, with this app's strings and store address.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.namae_prenatal_training_not_installed);
    builder.setMessage(R.string.namae_prenatal_training_confirm_goto_market);
    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
      public void onClick(DialogInterface dialog, int which) {
        Uri uri = Uri.parse("market://details?id=net.bralenex.namaePrenatalTraining");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
      }
    });
    builder.setNegativeButton(R.string.no, null);
    AlertDialog alert = builder.create();
    alert.show();
  }
  /** 名字戦国マーケット確認 */
  private void confirmMarketMyojiSengoku() {
    // Same dialog as confirmMarketNamaeAndroid, with this app's strings and store address.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.myoji_sengoku_not_installed);
    builder.setMessage(R.string.myoji_sengoku_confirm_goto_market);
    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
      public void onClick(DialogInterface dialog, int which) {
        Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiSengoku");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
      }
    });
    builder.setNegativeButton(R.string.no, null);
    AlertDialog alert = builder.create();
    alert.show();
  }
  /** 名字ワールドマーケット確認 */
  private void confirmMarketMyojiWorld() {
    // Same dialog as confirmMarketNamaeAndroid, with this app's strings and store address.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.myoji_world_not_installed);
    builder.setMessage(R.string.myoji_world_confirm_goto_market);
    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
      public void onClick(DialogInterface dialog, int which) {
        Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiWorld");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
      }
    });
    builder.setNegativeButton(R.string.no, null);
    AlertDialog alert = builder.create();
    alert.show();
  }


  /** レビューダイアログ用リスナーのクラス */
  public class EvalListener implements DialogInterface.OnClickListener {
      @Override
      public void onClick(DialogInterface dialog, int which) {
          // The positive button opens this app's store page; the negative button, like any other
          // value of which, does nothing.
          switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
  	          Uri r_uri = Uri.parse("market://details?id=net.bralenex.namaeBabyNotebook");
  	          Intent r_intent = new Intent(Intent.ACTION_VIEW, r_uri);
  	          startActivity(r_intent);
  	          break;
            case AlertDialog.BUTTON_NEGATIVE:
                break;
          }
      }

  }

  /** ポーズ時にonPauseメソッドを呼び出す */
  @Override
  public void onPause() {
      // The ad is paused before the superclass pauses the activity and is resumed only after the
      // activity resumes, so it stays stopped across the whole paused period.
      adView.pause();
      super.onPause();
  }

  /** 再開時にonResumeメソッドを呼び出す */
  @Override
  public void onResume() {
      super.onResume();
      adView.resume();
  }

  /** 破棄時にonDestroyメソッドを呼び出す */
  @Override
  public void onDestroy() {
      // The ad view is destroyed before the superclass tears the activity down.
      adView.destroy();
      super.onDestroy();
  }

}
