package net.bralenex.namaeBabyNotebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import net.myoji_yurai.util.network.NetworkUtil;
import net.myoji_yurai.util.string.StringUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import stub.webservice.WebService;

/** Shared by the tests: the web service stand-in, a logged-in user, and waiting for the screens. */
final class TestSupport {

    private static final AtomicInteger users = new AtomicInteger();

    private TestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The service at R.string.https + R.string.serverUrl, started once for the JVM. */
    static String serviceUrl() {
        String host = context().getString(R.string.serverUrl);
        WebService.startOnce(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
        return context().getString(R.string.https) + host;
    }

    /** A call of the service through NetworkUtil (a form POST), e.g. get("/mapp/babyTopJSON.htm?", "email", e, "hashedPassword", h). */
    static String get(String path, String... params) throws Exception {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (int i = 0; i < params.length; i += 2) {
            list.add(new BasicNameValuePair(params[i], params[i + 1]));
        }
        return new NetworkUtil().doGetHttp(serviceUrl() + path, list);
    }

    /** Registers a new user with the service and stores its login as PreferenceActivity does. */
    static String[] login() throws Exception {
        String email = "user" + users.incrementAndGet() + "." + System.nanoTime() + "@example.com";
        get("/mapp/userRegist.htm?", "email", email, "nickname", "test", "age", "30", "sex", "1", "job", "01", "babyAge", "5");
        String hash = StringUtil.encryptionPassword(WebService.temporaryPassword(email));
        context().getSharedPreferences(context().getString(R.string.prefs_name), Context.MODE_PRIVATE).edit()
                .putString(context().getString(R.string.email), email)
                .putString(context().getString(R.string.hashedPassword), hash)
                .commit();
        return new String[] {"email", email, "hashedPassword", hash};
    }

    /** Credentials followed by more parameters, for get(). */
    static String[] with(String[] login, String... more) {
        String[] all = Arrays.copyOf(login, login.length + more.length);
        System.arraycopy(more, 0, all, login.length, more.length);
        return all;
    }

    /** Runs the main looper (and time) until the condition holds, as background calls come back. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    /** Lets background calls finish and runs what they post, for a fixed short while. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What the picture's provider answers when a screen asks it for the file path. */
    enum Path { KNOWN, UNKNOWN, REFUSED }

    /** Taps the screen's photo and answers the picker it opens with an 80x60 picture of one colour. */
    static void pickImage(Activity screen, int color) throws Exception {
        pickImage(screen, color, Path.KNOWN);
    }

    /**
     * The same, but the provider may know no file path for the picture, as most do now, or may
     * refuse the file path column, as some do.
     */
    static void pickImage(Activity screen, int color, Path path) throws Exception {
        screen.findViewById(R.id.imageView).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        File file = File.createTempFile("picked", ".png", screen.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the screens read the picked image as a stream and ask the media store for its path
        Uri uri = Uri.fromFile(file);
        RoboCursor row = path != Path.REFUSED ? new RoboCursor() : new RoboCursor() {
            @Override
            public void setQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                throw new IllegalArgumentException("no column " + projection[0]);
            }
        };
        row.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        row.setResults(new Object[][] {{path == Path.KNOWN ? file.getPath() : null}});
        shadowOf(screen.getContentResolver()).setCursor(uri, row);
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
