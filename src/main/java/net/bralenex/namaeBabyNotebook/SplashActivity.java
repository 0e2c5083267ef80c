/*
 * Shows a title-less splash layout for about one second, then opens TopActivity and closes itself,
 * while it starts the mobile ads SDK and registers test device ids for later ad requests.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Arrays;
import java.util.List;

/**
 * 起動時のスプラッシュ画面
 */
public class SplashActivity extends Activity
{
  /* (非 Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);         // タイトル非表示にする
    setContentView(R.layout.splash);
    // Handler() binds to the current thread's looper, the main thread here, so run executes on the
    // UI thread after 1000 ms.
    new Handler().postDelayed(new splashHandler(), 1000);

    // 広告の初期化とテストデバイスの設定
    MobileAds.initialize(this, new OnInitializationCompleteListener() {
      @Override
      public void onInitializationComplete(InitializationStatus initializationStatus) {
      }
    });
    // These ids mark devices that receive test ads; the configuration is set globally and applies
    // to the app's later ad requests.
    List<String> testDeviceIds = Arrays.asList("B51E16706BC2A4CEC17B9566E584EF9A", "A1FF1F4D492EF4EA539E43442701BBD2");
    RequestConfiguration configuration =
        new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
    MobileAds.setRequestConfiguration(configuration);
  }

  class splashHandler implements Runnable
  {
    public void run()
    {
      // A splash left (Back) or recreated (rotation) before the second is up opens nothing.
      if (isFinishing() || isDestroyed()) return;
      Intent intent = new Intent(SplashActivity.this.getApplication(), TopActivity.class);
      startActivity(intent);
      // Finishing removes the splash so Back from TopActivity does not return to it.
      finish();
    }
  }

}
