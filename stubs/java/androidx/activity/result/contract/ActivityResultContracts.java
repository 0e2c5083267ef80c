// Stand-in for androidx.activity's ActivityResultContracts: the image picker and the single
// permission request the app uses.
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.PickVisualMediaRequest;

public final class ActivityResultContracts {

    private ActivityResultContracts() {
    }

    /** Picks one image; the result is its Uri, or null when the picker was closed. */
    public static class PickVisualMedia extends ActivityResultContract<PickVisualMediaRequest, Uri> {

        public interface VisualMediaType {
        }

        public static final class ImageOnly implements VisualMediaType {
            public static final ImageOnly INSTANCE = new ImageOnly();

            private ImageOnly() {
            }
        }

        @Override
        public void start(Activity activity, int requestCode, PickVisualMediaRequest input) {
            // ImageOnly is the only media type here.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            activity.startActivityForResult(intent, requestCode);
        }

        @Override
        public Uri parseResult(int resultCode, Intent intent) {
            return resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
        }
    }

    /** Asks for one permission; the result is whether it was granted. */
    public static final class RequestPermission extends ActivityResultContract<String, Boolean> {

        @Override
        public void start(Activity activity, int requestCode, String input) {
            activity.requestPermissions(new String[] {input}, requestCode);
        }

        @Override
        public Boolean parseResult(int resultCode, Intent intent) {
            return resultCode == Activity.RESULT_OK;
        }
    }
}
