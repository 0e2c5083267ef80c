// Stand-in for androidx.core's ActivityCompat: the permission check, asked of the platform.
package androidx.core.app;

import android.content.Context;

public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
