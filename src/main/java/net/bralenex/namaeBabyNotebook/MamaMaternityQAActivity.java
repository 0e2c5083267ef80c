/*
 * Shows the bundled maternity Q&A page for one child. The child's number arrives as the "page"
 * extra and is appended to the screen title.
 */
package net.bralenex.namaeBabyNotebook;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * マタニティQ&A：選択中の子（page）の画面として、同梱のQ&Aページを表示する
 */
public class MamaMaternityQAActivity extends TemplateActivity {

    private int page;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mama_maternity_qa);

        // Without extras, page keeps its default 0, so the title then ends in （0人目）.
        if (getIntent().getExtras() != null) {
            page = getIntent().getExtras().getInt("page");
        }
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(titleView.getText() + "（" + page + "人目）");

        ((WebView) findViewById(R.id.maternityQAWebView)).loadUrl("file:///android_asset/maternityQA.html");
    }
}
