/*
 * Sets up the action bar and the options menu for an activity, and routes menu selections to the
 * app's other screens. Login state is read from private SharedPreferences as a stored email and
 * hashed password, and the user counts as unregistered only when both are empty. The mama, baby
 * and gift items open their screens for registered users; otherwise they show a dialog whose
 * buttons are handled by NoLoginListener. getAdSize derives an anchored adaptive banner size from
 * the screen width.
 */
package net.bralenex.namaeBabyNotebook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdSize;

/**
 * Activityの共通テンプレート。
 */
public class TemplateActivity extends AppCompatActivity {

    /**
     * Assigned only in onCreateOptionsMenu, so it stays null until the menu has been created;
     * onCreate uses its own local variable instead.
     */
    public ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This local shadows the public field, so the field is not set here.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setHomeButtonEnabled(true);// Navigation Button が表示される

        actionBar.setHomeAsUpIndicator(R.drawable.ic_launcher);// Navigation Buttonの変更
        actionBar.setDisplayHomeAsUpEnabled(true);// Navigation Buttonの有効化
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stores the action bar in the field and enables the home button again each time the menu
        // is built.
        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);

        // The same preference file and keys are read again in onOptionsItemSelected, so the two
        // methods must agree on what counts as registered.
        SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        String email = pref.getString(getText(R.string.email).toString(), "");
        String password = pref.getString(getText(R.string.hashedPassword).toString(), "");

        // ユーザー登録前はマイページを無効にする
        if (email.length() == 0 && password.length() == 0) {
            // Disabled only when both values are empty; if either the email or the hashed password
            // is stored, My Page is enabled.
            menu.findItem(R.id.menu_mypage).setEnabled(false);
        } else {
            menu.findItem(R.id.menu_mypage).setEnabled(true);
        }

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Preferences are re-read on every selection, so a login made after the menu was built is
        // seen here.
        SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        String email = pref.getString(getText(R.string.email).toString(), "");
        String password = pref.getString(getText(R.string.hashedPassword).toString(), "");

        // Items that need registration check the same both-empty condition as onCreateOptionsMenu;
        // the other items open their screen without a check.
        switch (item.getItemId()) {
            case R.id.menu_info:
                Intent intentAbout = new Intent(this, AboutActivity.class);
                startActivity(intentAbout);
                break;
            case R.id.menu_preferences:
                Intent intentCustom = new Intent(this, PreferenceActivity.class);
                startActivity(intentCustom);
                break;
            case R.id.menu_user_regist:
                Intent intentRegist = new Intent(this, UserRegistSelectActivity.class);
                startActivity(intentRegist);
                break;
            case R.id.menu_howtouse:
                Intent intentHowtouse = new Intent(this, HowToUseActivity.class);
                startActivity(intentHowtouse);
                break;

            case R.id.menu_info_mama:
                // Each unregistered branch builds the same dialog, giving each button its own new
                // NoLoginListener; nothing else happens until a button is tapped.
                if (email.length() == 0 && password.length() == 0) {
                    new AlertDialog.Builder(this)
                            .setTitle("")
                            .setMessage("母子手帳アプリに無料会員登録いただくと、同じメールアドレスとパスワードを使うことで、健診結果や写真をパパが離れたところにいてもすぐに伝えることができます。\n" +
                                    "登録済みの方は「ログイン」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
                            .setPositiveButton("ログイン", new NoLoginListener())
                            .setNeutralButton("新規登録", new NoLoginListener())
                            .setNegativeButton("キャンセル", new NoLoginListener())
                            .show();
                } else {
                    // Uses the application context rather than the activity to build the intent;
                    // startActivity is still called on the activity.
                    Intent intentMama = new Intent(this.getApplication(), MamaTopActivity.class);
                    startActivity(intentMama);
                }
                break;
            case R.id.menu_info_baby:
                if (email.length() == 0 && password.length() == 0) {
                    new AlertDialog.Builder(this)
                            .setTitle("")
                            .setMessage("母子手帳アプリに無料会員登録いただくと、同じメールアドレスとパスワードを使うことで、健診結果や写真をパパが離れたところにいてもすぐに伝えることができます。\n" +
                                    "登録済みの方は「ログイン」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
                            .setPositiveButton("ログイン", new NoLoginListener())
                            .setNeutralButton("新規登録", new NoLoginListener())
                            .setNegativeButton("キャンセル", new NoLoginListener())
                            .show();
                } else {
                    Intent intentChild = new Intent(this.getApplication(), BabyTopActivity.class);
                    startActivity(intentChild);
                }
                break;
            case R.id.menu_info_help:
                Intent intentHelp = new Intent(this.getApplication(), HowToUseActivity.class);
                startActivity(intentHelp);
                break;
            case R.id.menu_info_gift:
                if (email.length() == 0 && password.length() == 0) {
                    new AlertDialog.Builder(this)
                            .setTitle("")
                            .setMessage("母子手帳アプリに無料会員登録いただくと、同じメールアドレスとパスワードを使うことで、健診結果や写真をパパが離れたところにいてもすぐに伝えることができます。\n" +
                                    "登録済みの方は「ログイン」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
                            .setPositiveButton("ログイン", new NoLoginListener())
                            .setNeutralButton("新規登録", new NoLoginListener())
                            .setNegativeButton("キャンセル", new NoLoginListener())
                            .show();
                } else {
                    Intent intentGift = new Intent(this.getApplication(), ChildbirthGiftActivity.class);
                    startActivity(intentGift);
                }
                break;
            case R.id.menu_mypage:
                Intent intentMyPage = new Intent(this, UserMyPageActivity.class);
                startActivity(intentMyPage);
                break;
            // The Up/home button starts TopActivity as a new activity instead of finishing the
            // current one.
            case android.R.id.home:
                Intent intent = new Intent(this.getApplication(), TopActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        // Returns true for every item, including unmatched ones, so the selection is always
        // treated as handled here.
        return true;
    }

    /**
     * Returns a banner size whose width matches the current display in density-independent pixels.
     */
    public AdSize getAdSize() {

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to dp; for example, 1080 px at density 2.75 gives 392.7, truncated by
        // the cast to 392.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * An inner (non-static) class, so it can use TemplateActivity.this as the context for its
     * intents.
     */
    public class NoLoginListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which carries the constant of the tapped button: positive opens PreferenceActivity
            // as the login route, neutral opens the registration choice, and negative goes to
            // TopActivity.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:// ログイン
                    Intent intentLogin = new Intent(TemplateActivity.this, PreferenceActivity.class);
                    startActivity(intentLogin);
                    break;
                case DialogInterface.BUTTON_NEUTRAL: // 新規登録
                    Intent intentRegist = new Intent(TemplateActivity.this, UserRegistSelectActivity.class);
                    startActivity(intentRegist);
                    break;
                case DialogInterface.BUTTON_NEGATIVE: // キャンセル
                    // Cancel does more than dismiss the dialog; it also navigates to TopActivity.
                    Intent intent = new Intent(TemplateActivity.this, TopActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    }
}
