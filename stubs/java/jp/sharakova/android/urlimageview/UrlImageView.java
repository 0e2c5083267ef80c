// Stand-in for the urlimageview library's UrlImageView: an ImageView that downloads an image
// from a URL on a background thread and shows it on the main thread. A failed download keeps
// the current image.
package jp.sharakova.android.urlimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlImageView extends ImageView {

    // The last URL asked for; an older download that ends later is not shown.
    private volatile String url;

    public UrlImageView(Context context) {
        super(context);
    }

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(final String url) {
        this.url = url;
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                final Bitmap bitmap;
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    connection.disconnect();
                }
                if (bitmap != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (url.equals(this.url)) {
                            setImageBitmap(bitmap);
                        }
                    });
                }
            } catch (Exception e) {
                // keep the current image
            }
        }).start();
    }
}
