// Stand-in for androidx.activity's ActivityResultContract: how a request is started and how its
// answer becomes the result handed to the callback.
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Intent;

public abstract class ActivityResultContract<I, O> {

    /** Starts the request; the answer comes back to the activity under requestCode. */
    public abstract void start(Activity activity, int requestCode, I input);

    public abstract O parseResult(int resultCode, Intent intent);
}
