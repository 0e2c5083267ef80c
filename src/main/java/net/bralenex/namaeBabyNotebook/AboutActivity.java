/*
 * Shows the about screen: inflates its layout, then fills in the app name from a string resource
 * and the version name from the build config.
 */
package net.bralenex.namaeBabyNotebook;

import android.os.Bundle;
import android.widget.TextView;

/**
 * このアプリについて：アプリ名とバージョンを表示する
 */
public class AboutActivity extends TemplateActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        ((TextView) findViewById(R.id.appNameTextView)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.versionTextView)).setText("バージョン " + BuildConfig.VERSION_NAME);
    }
}
