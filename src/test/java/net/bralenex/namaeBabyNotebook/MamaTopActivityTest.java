/*
 * Drives MamaTopActivity under Robolectric by picking a child in the spinner, tapping buttons and
 * checking titles, colours, page extras and market links. Each helper acts on a view, idles the
 * main looper so posted work runs, then reads the shadow activity's queue of started intents.
 * Every read removes the intent it returns. The review test reopens the screen against the same
 * SharedPreferences, so its steps must stay in order: each seeded evalDialogTime decides what the
 * next open() shows.
 */
package net.bralenex.namaeBabyNotebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The mother's top screen: the child selector, the record buttons, related apps and review. */
@RunWith(RobolectricTestRunner.class)
public class MamaTopActivityTest {

    /**
     * One day in milliseconds, 86,400,000; the review test goes back 13 or 15 of these to land on
     * either side of the threshold.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * setup() runs create, start and resume; the idle then runs whatever the screen posted while
     * starting, before the caller asserts.
     */
    private static MamaTopActivity open() {
        MamaTopActivity top = Robolectric.buildActivity(MamaTopActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return top;
    }

    /**
     * Passing false skips the selection animation; the idle lets the selection callback run before
     * the caller reads the title or taps a button.
     */
    private static void choose(MamaTopActivity top, int position) {
        ((Spinner) top.findViewById(R.id.spinner1)).setSelection(position, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when the tap only showed something such as a dialog; because each read consumes
     * the intent, a later call sees only later starts.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The cast throws unless the background view holds a plain ColorDrawable.
     */
    private static int background(Activity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.background).getBackground()).getColor();
    }

    private static SharedPreferences prefs() {
        Context c = TestSupport.context();
        return c.getSharedPreferences(c.getString(R.string.prefs_name), Context.MODE_PRIVATE);
    }

    /**
     * Position 0 is shown on open; choosing position 2 gives the third child's title and a page
     * extra of 3, so each button passes position plus one.
     */
    @Test
    public void childSelectorSetsTitleBackgroundAndThePageEveryButtonPasses() {
        MamaTopActivity top = open();
        assertEquals("ママの情報（1人目）", ((TextView) top.findViewById(R.id.mamaTopTitle)).getText().toString());
        assertEquals(Color.rgb(255, 220, 225), background(top));

        choose(top, 2);
        assertEquals("ママの情報（3人目）", ((TextView) top.findViewById(R.id.mamaTopTitle)).getText().toString());
        assertEquals(Color.rgb(255, 228, 225), background(top));

        int[] buttons = {R.id.mamaBasicInfoButton, R.id.mamaCheckupButton, R.id.mamaMaternityQAButton,
                R.id.mamaChildbirthButton, R.id.mamaChildbirthProgressButton, R.id.mamaMemoryNoteButton};
        Class<?>[] screens = {MamaBasicInfoLookActivity.class, MamaCheckupActivity.class, MamaMaternityQAActivity.class,
                MamaChildbirthInfoLookActivity.class, MamaChildbirthProgressActivity.class, MamaMemoryNoteActivity.class};
        // Buttons and screens are paired by index, so both arrays must keep the same order and
        // length.
        for (int i = 0; i < buttons.length; i++) {
            Intent started = click(top, buttons[i]);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(3, started.getIntExtra("page", 0));
        }

        Intent review = click(top, R.id.reviewButton);
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("market://details?id=net.bralenex.namaeBabyNotebook", review.getDataString());
    }

    /**
     * The started intent is fed unchanged into a fresh Q&A screen, so position 4 must arrive as
     * the fifth child's title along with the bundled asset page.
     */
    @Test
    public void maternityQAOpensForTheChosenChildAndShowsItsPage() {
        MamaTopActivity top = open();
        choose(top, 4);
        Intent started = click(top, R.id.mamaMaternityQAButton);

        Activity qa = Robolectric.buildActivity(MamaMaternityQAActivity.class, started).setup().get();
        assertEquals("マタニティQ&A（5人目）", ((TextView) qa.findViewById(R.id.title)).getText().toString());
        assertEquals("file:///android_asset/maternityQA.html",
                shadowOf((WebView) qa.findViewById(R.id.maternityQAWebView)).getLastLoadedUrl());
    }

    @Test
    public void relatedAppNotInstalledAsksBeforeOpeningItsMarketPage() {
        MamaTopActivity top = open();
        // A missing related app starts nothing on tap; only the confirmation dialog appears, and
        // its positive button leads to the market page.
        assertNull(click(top, R.id.namaeAndroidButton));

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(top.getString(R.string.namae_android_not_installed), shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent market = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=net.bralenex.namaeAndroid", market.getDataString());
    }

    @Test
    public void relatedAppInstalledIsOpenedInItsOwnTask() {
        // Registering the package with the shadow package manager makes the related app look
        // installed, so the tap launches it instead of asking.
        PackageInfo app = new PackageInfo();
        app.packageName = "net.bralenex.namaeAndroid";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        shadowOf(TestSupport.context().getPackageManager()).installPackage(app);

        MamaTopActivity top = open();
        Intent started = click(top, R.id.namaeAndroidButton);
        assertEquals("net.bralenex.namaeAndroid.TopActivity", started.getComponent().getClassName());
        // Flags are compared exactly, so any extra flag would fail here.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, started.getFlags());
    }

    /**
     * The first open only records evalDialogTime; 13 days back shows nothing, 15 days back shows
     * the dialog and resets the time to now, so the last open shows nothing new.
     */
    @Test
    public void reviewDialogShowsAtMostEveryFourteenDays() {
        open();
        assertNull(ShadowDialog.getLatestDialog());
        long first = prefs().getLong("evalDialogTime", 0);
        assertTrue(first > 0);

        prefs().edit().putLong("evalDialogTime", System.currentTimeMillis() - 13 * DAY).commit();
        open();
        assertNull(ShadowDialog.getLatestDialog());

        prefs().edit().putLong("evalDialogTime", System.currentTimeMillis() - 15 * DAY).commit();
        MamaTopActivity top = open();
        Dialog review = ShadowDialog.getLatestDialog();
        assertTrue(review.isShowing());
        assertTrue(prefs().getLong("evalDialogTime", 0) > System.currentTimeMillis() - DAY);
        review.findViewById(R.id.reviewButton).performClick();
        assertEquals("market://details?id=net.bralenex.namaeBabyNotebook", shadowOf(top).getNextStartedActivity().getDataString());
        review.findViewById(R.id.reviewCloseButton).performClick();
        assertFalse(review.isShowing());

        open();
        // The latest dialog is still the earlier one, proving this open created none.
        assertEquals(review, ShadowDialog.getLatestDialog());
    }
}
