/*
 * Shows a remote how-to page in a WebView and decides every link tapped inside it. Registration
 * links open the app's own sign-up screens, links to a fixed set of hosts are handed to an
 * external viewer in a new task, and all other links are dropped, so the WebView never navigates
 * away from the first page by itself. The inquiry button asks for confirmation before opening the
 * contact page outside the app. A banner ad replaces the layout's placeholder and follows the
 * activity's pause, resume and destroy callbacks.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class HowToUseActivity extends TemplateActivity {

    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.howtouse);

        WebView webView = (WebView) findViewById(R.id.howToUseWebView);

        // Webページのロード
        webView.loadUrl("https://www.maker.example/howToUseAndroid/namaeBabyNotebook/howToUse.html");

        // JavaScriptを利用可能に設定
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient(){

            // Every branch returns true, so the WebView loads no link itself; unmatched URLs are
            // simply ignored.
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                if (url == null) return true;
                // The premium link goes to a plan-selection screen rather than straight to
                // registration.
                if ( url.contains("userRegistPremium.htm") ) {
                    // 会員登録（プレミアム）画面
                    Intent nextActivity = new Intent(getApplicationContext(), UserRegistSelectActivity.class);
                    startActivity(nextActivity);
                    return true;
                } else if (url.contains("userRegist.htm")) {
                    // 会員登録（フリー）画面
                    Intent nextActivity = new Intent(getApplicationContext(), UserRegistActivity.class);
                    // The free sign-up screen is told explicitly that this is not a premium
                    // registration.
                    nextActivity.putExtra("isPremium", false);
                    startActivity(nextActivity);
                    return true;
                } else if (url.contains("https://service.example/") || url.contains("://www.maker.example")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                    return true;
                } else if (url.contains("http://partner-a.example") || url.contains("http://partner-b.example")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                    return true;
                }
                return true;
            }
        });


        Button inquiryButton = (Button) findViewById(R.id.inquiryButton);
        inquiryButton.setOnClickListener(inquiryListener);

        // AdView
        adView = (AdView) findViewById(R.id.adView);
        // AdMobに接続するAdRequestのインスタンス
        AdRequest adRequest = new AdRequest.Builder().build();
        // AdViewの親のインスタンスを取得
        ViewGroup parent = (ViewGroup) adView.getParent();
        // 一旦AdViewを除去
        parent.removeView(adView);
        // AdMobに接続して広告を読み込むAdViewのインスタンス
        adView = new AdView(this);
        // 広告ユニットIDのセット
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // 広告のサイズのセット
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        // 配置するViewを再度配置する
        parent.addView(adView);
        // Viewに設定された広告ユニットIDとサイズを反映して広告の読み込み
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
    public void onPause() {
        // Pausing the ad before super and resuming it after super keeps it paused for as long as
        // the activity is.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    /**
     * A plain click only opens the confirmation; the browser starts only from OkListener.
     */
    View.OnClickListener inquiryListener = new View.OnClickListener() {
        public void onClick(View v) {
            new AlertDialog.Builder(HowToUseActivity.this)
                    .setTitle("お問い合わせ")
                    .setMessage("お問い合わせページに移動します。\nよろしいですか？\n(ブラウザが開きます)")
                    .setPositiveButton("OK", new OkListener())
                    .setNegativeButton("キャンセル", null)
                    .show();
        }
    };


    public class OkListener implements DialogInterface.OnClickListener{
        public void onClick(DialogInterface dialog, int which){
            // Only the positive button opens the page; any other button value does nothing.
            switch(which){
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.maker.example/contact_app.html"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                    break;
                default :
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The AdView created in onCreate is released here.
        adView.destroy();
        super.onDestroy();
    }
}
