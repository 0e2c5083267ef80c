/*
 * Tests the screen that lists the signed-in user's five children, using a stub web service reached
 * through TestSupport. Each test first logs in and saves child data straight to the service over
 * HTTP, then builds BabyTopActivity with Robolectric and waits for the list that loads in the
 * background. The first test checks row labels, photos, the screen opened by a tap and the store
 * link on the extra sixth row. The second uses the saved evalDialogTime preference to check how
 * often the in-app review runs. The third checks that a pause and resume during loading leaves no
 * dialog showing.
 */
package net.bralenex.namaeBabyNotebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;
import stub.webservice.WebService;

/** BabyTopActivity: the five child rows, opening a child, the review row and the in-app review. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BabyTopTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, used to move the stored review
     * time back by whole days.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void listsFiveChildrenWithPhotoOrPlaceholderAndOpensOne() throws Exception {
        // Child 1 gets a name, a red photo and sex 0, and child 2 gets a name and sex 1; children
        // 3 to 5 are never saved, so their rows must fall back to defaults.
        String[] login = TestSupport.login();
        saveBabyInfo(login, "1", "太郎", Color.RED);
        TestSupport.get("/mapp/saveBabyBirth.htm?", TestSupport.with(login, "page", "1", "sex", "0"));
        TestSupport.get("/mapp/saveBabyInfo.htm?", TestSupport.with(login, "page", "2", "babyName", "花子"));
        TestSupport.get("/mapp/saveBabyBirth.htm?", TestSupport.with(login, "page", "2", "sex", "1"));

        BabyTopActivity top = Robolectric.buildActivity(BabyTopActivity.class).setup().get();
        ListView list = top.findViewById(R.id.babyListView);
        // The adapter is set only once the list has come back from the service, so the rows are
        // read after this wait.
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        // Five child rows plus the review row at index 5.
        assertEquals(6, adapter.getCount());
        View[] rows = new View[6];
        for (int i = 0; i < 6; i++) {
            rows[i] = adapter.getView(i, null, list);
        }
        // The label suffix follows the saved sex (0 here, 1 on the next row), and rows without a
        // saved name show a numbered label instead.
        assertEquals("太郎 くん", name(rows[0]));
        assertEquals("花子 ちゃん", name(rows[1]));
        assertEquals("3人目", name(rows[2]));
        assertEquals("5人目", name(rows[4]));

        // the photo row loads the uploaded image; a row without one shows the camera placeholder
        ImageView photo = rows[0].findViewById(R.id.babyImageView);
        // The photo is loaded after the row is built, so the test waits until a bitmap is in place
        // before reading it.
        TestSupport.waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable);
        Bitmap loaded = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // Any pixel inside the uploaded 16 × 12 image will do; it was filled with one colour.
        assertEquals(Color.RED, loaded.getPixel(4, 4));
        Bitmap camera = BitmapFactory.decodeResource(top.getResources(), R.drawable.noimage_camera);
        // The expected placeholder is the camera drawable scaled to a width of 240 with the aspect
        // ratio kept by integer division, e.g. a 480 × 360 source gives 240 × 180; sameAs then
        // needs pixel-for-pixel equality.
        camera = Bitmap.createScaledBitmap(camera, 240, camera.getHeight() * 240 / camera.getWidth(), false);
        for (int i = 1; i < 5; i++) {
            Drawable placeholder = ((ImageView) rows[i].findViewById(R.id.babyImageView)).getDrawable();
            assertTrue("row " + i, placeholder instanceof BitmapDrawable && ((BitmapDrawable) placeholder).getBitmap().sameAs(camera));
        }

        // Tapping list position 1 must open the info screen for page 2, so the page number is the
        // position plus one.
        list.performItemClick(rows[1], 1, 1);
        Intent info = shadowOf(top).getNextStartedActivity();
        assertEquals(BabyInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(2, info.getIntExtra("page", 0));
        assertEquals(1, info.getIntExtra("position", -1));

        // The sixth row is not a child: tapping it opens the app's store page.
        list.performItemClick(rows[5], 5, 5);
        Intent market = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=net.bralenex.namaeBabyNotebook", market.getDataString());
    }

    @Test
    public void inAppReviewRunsAtMostEveryFourteenDays() throws Exception {
        TestSupport.login();
        // The same private preferences file the activity writes evalDialogTime to.
        SharedPreferences prefs = TestSupport.context().getSharedPreferences(
                TestSupport.context().getString(R.string.prefs_name), Context.MODE_PRIVATE);

        // the first visit only records the time
        long before = System.currentTimeMillis();
        Robolectric.buildActivity(BabyTopActivity.class).setup();
        // A default of 0 means the key was never written, so any value at or after the start time
        // shows the first visit stored it.
        long first = prefs.getLong("evalDialogTime", 0);
        assertTrue(first >= before);

        // 13 days later: no review yet, the time stays
        long thirteen = before - 13 * DAY;
        prefs.edit().putLong("evalDialogTime", thirteen).commit();
        Robolectric.buildActivity(BabyTopActivity.class).setup();
        // Less than fourteen days have passed, so the stored time is left exactly as it was.
        assertEquals(thirteen, prefs.getLong("evalDialogTime", 0));

        // 15 days later: the review flow runs and the time starts again
        prefs.edit().putLong("evalDialogTime", before - 15 * DAY).commit();
        Robolectric.buildActivity(BabyTopActivity.class).setup();
        // The review flow runs after setup, so the test lets pending work finish before it checks
        // that the time was reset.
        TestSupport.settle();
        assertTrue(prefs.getLong("evalDialogTime", 0) >= before);
    }

    @Test
    public void resumedAgainWhileLoadingLeavesNoSpinnerBehind() throws Exception {
        String[] login = TestSupport.login();
        TestSupport.get("/mapp/saveBabyInfo.htm?", TestSupport.with(login, "page", "1", "babyName", "太郎", "sex", "0"));
        ActivityController<BabyTopActivity> top;
        // The object the stub service keeps in the system properties under WebService.STATE_KEY is
        // locked while the screen is built, paused and resumed, and the list is awaited only after
        // the lock is released.
        synchronized (System.getProperties().get(WebService.STATE_KEY)) {
            // the list has not come yet when the screen is paused and resumed (an overlay came and went)
            top = Robolectric.buildActivity(BabyTopActivity.class).setup();
            top.pause().resume();
        }
        ListView list = top.get().findViewById(R.id.babyListView);
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        TestSupport.settle();
        // Any loading dialog shown during the first and second resume must be gone once the list
        // has arrived.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        assertEquals("太郎 くん", name(list.getAdapter().getView(0, null, list)));
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.nameTextView)).getText().toString();
    }

    /** Saves a child's name and a small one-colour photo as the edit screen's multipart post does. */
    private static void saveBabyInfo(String[] login, String page, String name, int color) throws Exception {
        // A 16 × 12 image of one colour, compressed losslessly as PNG so the colour read back
        // later is exact.
        Bitmap image = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentType text = ContentType.create("text/plain", StandardCharsets.UTF_8);
        // Credentials come from the login array (email at index 1, hashed password at index 3) and
        // are sent as UTF-8 text parts beside the name and the image file part.
        MultipartEntityBuilder body = MultipartEntityBuilder.create()
                .addTextBody("email", login[1], text).addTextBody("hashedPassword", login[3], text)
                .addTextBody("page", page, text).addTextBody("babyName", name, text)
                .addBinaryBody("babyImage", png.toByteArray(), ContentType.APPLICATION_OCTET_STREAM, "photo.png");
        HttpPost post = new HttpPost(TestSupport.serviceUrl() + "/mapp/saveBabyInfo.htm");
        post.setEntity(body.build());
        // The service must answer this exact JSON; any other reply fails the test before the
        // screen is built.
        assertEquals("{\"result\":\"success\"}", EntityUtils.toString(HttpClients.createDefault().execute(post).getEntity()));
    }
}
