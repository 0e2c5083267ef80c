package net.bralenex.namaeBabyNotebook;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

/**
 * マイページ：ログイン中のメールアドレスを表示する
 */
public class UserMyPageActivity extends TemplateActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_my_page);

        SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        ((TextView) findViewById(R.id.emailTextView)).setText(pref.getString(getText(R.string.email).toString(), ""));
    }
}
