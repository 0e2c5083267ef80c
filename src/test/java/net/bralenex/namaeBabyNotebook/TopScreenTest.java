/*
 * Exercises TopActivity against the local web service from TestSupport: news lines and popup, the
 * login gate on buttons and menu items, the login-fail dialog, and push registration and
 * notifications. Most checks build the screen with top(), wait for background replies with
 * waitUntil or settle, act on a view, dialog or menu item, then read the started intent off the
 * shadow activity. Login lives in the app's SharedPreferences and service state in system
 * properties, so logging in or changing the stored hash affects every later step of that test.
 */
package net.bralenex.namaeBabyNotebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import net.myoji_yurai.util.string.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.webservice.WebService;

/** TopActivity: news lines, popup, the login gate and menu, the login-fail dialog and push. */
@RunWith(RobolectricTestRunner.class)
public class TopScreenTest {

    /**
     * Touching serviceUrl first makes sure the local service is up before the screen's background
     * calls begin.
     */
    private static TopActivity top() {
        TestSupport.serviceUrl();
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        // Each call removes one intent, so this empty loop drains all the screen started while
        // opening and later reads see only what the test causes.
        while (shadowOf(top).getNextStartedActivity() != null) {
            // the notification permission request
        }
        return top;
    }

    @Test
    public void newsLinesAndPopup() throws Exception {
        String base = TestSupport.serviceUrl();
        TopActivity top = top();
        TextView line1 = top.findViewById(R.id.infoTextView);
        TextView line2 = top.findViewById(R.id.info2TextView);
        FrameLayout topFl = top.findViewById(R.id.topFrameLayout);
        // Two children in the frame layout means the popup has been added over the main content;
        // both it and the first line come from background calls.
        TestSupport.waitUntil(() -> line1.getVisibility() == View.VISIBLE && topFl.getChildCount() == 2);
        assertEquals("利用規約を掲載しました。タップするとご覧いただけます。", line1.getText().toString());
        assertEquals("個人情報保護に関する方針はこちらです。", line2.getText().toString());
        assertEquals(View.VISIBLE, ((View) line2.getParent()).getVisibility());

        line2.performClick();
        Intent browser = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(base + "/privacy.txt", browser.getDataString());
        line1.performClick();
        assertEquals(base + "/android/namaeBabyNotebook/terms.txt", shadowOf(top).getNextStartedActivity().getDataString());
        // The first event logged is from the second line, clicked first, which is why it must name
        // Message2.
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertEquals(2, events.size());
        assertTrue(events.get(0).msg, events.get(0).msg.startsWith("logEvent select_content") && events.get(0).msg.contains("Message2"));

        View image = top.findViewById(R.id.popupImageButton);
        TestSupport.waitUntil(() -> image.getVisibility() == View.VISIBLE);
        image.performClick();
        assertEquals(base + "/android/namaeBabyNotebook/terms.txt", shadowOf(top).getNextStartedActivity().getDataString());
        // Closing removes the popup view itself, bringing the frame back to one child.
        top.findViewById(R.id.popupCloseImageButton).performClick();
        assertEquals(1, topFl.getChildCount());

        // the same popupId again: no popup
        TopActivity again = top();
        TextView line = again.findViewById(R.id.infoTextView);
        TestSupport.waitUntil(() -> line.getVisibility() == View.VISIBLE);
        // settle waits a fixed while after the news appears, so a popup arriving late would still
        // show before the check.
        TestSupport.settle();
        assertEquals(1, ((FrameLayout) again.findViewById(R.id.topFrameLayout)).getChildCount());
        assertNull(again.findViewById(R.id.popupImageButton));
    }

    /** The class of the screen the activity started last, or null. */
    private static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** The options menu as the system builds it for the action bar. */
    private static Menu menu(Activity a) {
        // onCreateOptionsMenu is called by hand on a RoboMenu so enabled states can be read
        // without clicking anything.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Fails unless the latest alert is showing, then idles so the button's handler and any start
     * it makes finish before next() looks.
     */
    private static void clickDialogButton(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginGateAndMenu() throws Exception {
        TopActivity top = top();
        assertFalse(menu(top).findItem(R.id.menu_mypage).isEnabled());
        // without a login: the buttons and the record menu items ask to log in or register
        top.findViewById(R.id.mamaButton).performClick();
        // Positive leads to settings, neutral to registration, negative starts nothing.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PreferenceActivity.class.getName(), next(top));
        top.findViewById(R.id.babyButton).performClick();
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(UserRegistSelectActivity.class.getName(), next(top));
        top.findViewById(R.id.giftButton).performClick();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(next(top));
        int[] gated = {R.id.menu_info_mama, R.id.menu_info_baby, R.id.menu_info_gift};
        for (int id : gated) {
            shadowOf(top).clickMenuItem(id);
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals(PreferenceActivity.class.getName(), next(top));
        }
        // Unlike the gift button, the gift menu item's negative choice starts TopActivity.
        shadowOf(top).clickMenuItem(R.id.menu_info_gift);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(TopActivity.class.getName(), next(top));
        // Ungated items open their screens directly; home restarts TopActivity.
        Object[][] open = {{R.id.menu_info, AboutActivity.class}, {R.id.menu_preferences, PreferenceActivity.class},
                {R.id.menu_user_regist, UserRegistSelectActivity.class}, {R.id.menu_howtouse, HowToUseActivity.class},
                {R.id.menu_info_help, HowToUseActivity.class}, {android.R.id.home, TopActivity.class}};
        for (Object[] o : open) {
            shadowOf(top).clickMenuItem((Integer) o[0]);
            assertEquals(((Class<?>) o[1]).getName(), next(top));
        }

        // with a login the same buttons and items open the screens
        TestSupport.login();
        // The screen is reopened after logging in; on the new instance my page is enabled and the
        // same taps open the record screens.
        top = top();
        assertTrue(menu(top).findItem(R.id.menu_mypage).isEnabled());
        Object[][] buttons = {{R.id.mamaButton, MamaTopActivity.class}, {R.id.babyButton, BabyTopActivity.class},
                {R.id.giftButton, ChildbirthGiftActivity.class}};
        for (Object[] o : buttons) {
            top.findViewById((Integer) o[0]).performClick();
            assertEquals(((Class<?>) o[1]).getName(), next(top));
        }
        Object[][] items = {{R.id.menu_info_mama, MamaTopActivity.class}, {R.id.menu_info_baby, BabyTopActivity.class},
                {R.id.menu_info_gift, ChildbirthGiftActivity.class}, {R.id.menu_mypage, UserMyPageActivity.class}};
        for (Object[] o : items) {
            shadowOf(top).clickMenuItem((Integer) o[0]);
            assertEquals(((Class<?>) o[1]).getName(), next(top));
        }
    }

    private static SharedPreferences prefs() {
        Context c = TestSupport.context();
        return c.getSharedPreferences(c.getString(R.string.prefs_name), Context.MODE_PRIVATE);
    }

    /** The message of the dialog TopActivity shows 3 s after it starts, or null. */
    private static String topDialogAfterThreeSeconds() {
        // Reset so a dialog from an earlier top() cannot be taken for this one.
        ShadowAlertDialog.reset();
        top();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog created but already dismissed counts as none.
        return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    @Test
    public void loginFailDialog() throws Exception {
        NamaeBabyNotebookApplication app = (NamaeBabyNotebookApplication) RuntimeEnvironment.getApplication();
        // a stored login the service accepts: no dialog
        TestSupport.login();
        // onCreate reruns the application's start-up login check against the current preferences;
        // settle lets that background check finish.
        app.onCreate();
        TestSupport.settle();
        assertNull(topDialogAfterThreeSeconds());

        // the password was changed elsewhere: the stored hash is refused when the app starts
        prefs().edit().putString(TestSupport.context().getString(R.string.hashedPassword),
                StringUtil.encryptionPassword("old-password")).commit();
        // The hash of a different password is refused; waiting for showLoginFailDialog makes sure
        // the refusal is recorded before TopActivity opens.
        app.onCreate();
        TestSupport.waitUntil(() -> app.showLoginFailDialog);
        assertEquals("他端末やアプリでログイン情報が変更されています。アプリ内「設定」よりログアウトし、再度最新の情報でログインしてください。",
                topDialogAfterThreeSeconds());

        // logging out in the settings, as the dialog says, ends it
        PreferenceActivity pref = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        ListView list = pref.findViewById(R.id.preferenceListView);
        // Item 1 of the settings list and the positive button log out, after which the dialog no
        // longer appears.
        shadowOf(list).performItemClick(1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(topDialogAfterThreeSeconds());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> pushRegistrations() {
        // The stub service keeps its state in a map in system properties under STATE_KEY; its push
        // entry maps each registered token to a name.
        return (Map<String, String>) ((Map<String, Object>) System.getProperties().get(WebService.STATE_KEY)).get("push");
    }

    @Test
    public void push() throws Exception {
        top();
        // getResult() is read at once, so the token task is already complete here; the wait lasts
        // until the background registration stores it as oldregId.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        TestSupport.waitUntil(() -> token.equals(prefs().getString("oldregId", "")));
        assertEquals("namaeBabyNotebook", pushRegistrations().get(token));

        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        // No wait follows onNewToken, so storing and registering the new token both finish before
        // the call returns.
        service.onNewToken("new-token-" + System.nanoTime());
        String newToken = prefs().getString("oldregId", "");
        assertTrue(newToken.startsWith("new-token-"));
        assertEquals("namaeBabyNotebook", pushRegistrations().get(newToken));

        Map<String, String> data = new HashMap<String, String>();
        data.put("message", "明日は1か月健診です");
        service.onMessageReceived(new RemoteMessage("sender", data));
        NotificationManager nm = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification must use id 0 and the channel channelId, take its text from the data
        // map's message field, and reopen TopActivity when tapped.
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("channelId", n.getChannelId());
        assertNotNull(nm.getNotificationChannel("channelId"));
        assertEquals("母子手帳＋パパ", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("明日は1か月健診です", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(TopActivity.class.getName(), open.getComponent().getClassName());
    }
}
