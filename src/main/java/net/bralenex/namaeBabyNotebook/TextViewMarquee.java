/*
 * Keeps a TextView's marquee scrolling whichever view really holds focus.
 */
package net.bralenex.namaeBabyNotebook;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 1行をマーキーで流し続けるTextView。マーキーはフォーカス中だけ流れるため、常にフォーカス中として扱う。
 */
public class TextViewMarquee extends TextView {

    /**
     * This two-argument constructor lets the view be inflated from XML layouts.
     */
    public TextViewMarquee(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
