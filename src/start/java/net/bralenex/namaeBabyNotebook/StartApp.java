/*
 * Runs the app from its launch screen under Robolectric and prints what a user would see. It
 * starts the test web service on port 8089, builds SplashActivity and lets its main looper run for
 * a second. It then builds whatever activity the splash started, from that same intent, and lets
 * it load before printing its visible view tree.
 */
package net.bralenex.namaeBabyNotebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import stub.webservice.WebService;

/**
 * The README's start command: the web service stand-in, then SplashActivity under Robolectric,
 * followed to the screen it opens, whose contents are printed.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        WebService.startOnce(8089);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("== " + splash.getClass().getSimpleName());
        print(splash.getWindow().getDecorView(), "  ");
        // Advances the main looper by a second, so work the splash posted in that time runs before
        // the started intent is read.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        for (int i = 0; i < 30; i++) {        // let the news page and popup arrive
            // The real sleep gives background network threads time to reply, and the looper idle
            // then runs what they posted to the UI thread, about three seconds in all.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("== " + top.getClass().getSimpleName() + " (title: " + top.getTitle() + ")");
        print(top.getWindow().getDecorView(), "  ");
    }

    private static void print(View v, String indent) {
        // Invisible or gone views are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id report View.NO_ID, which is -1, so they print with an empty name.
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + " " + id + ": " + ((TextView) v).getText());
        } else if (v instanceof WebView) {
            System.out.println(indent + "WebView " + id + ": " + ((WebView) v).getUrl());
        } else if (!(v instanceof ViewGroup) && !id.isEmpty()) {
            System.out.println(indent + v.getClass().getSimpleName() + " " + id);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Children keep the parent's indent, so the output is a flat list.
                print(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }
}
