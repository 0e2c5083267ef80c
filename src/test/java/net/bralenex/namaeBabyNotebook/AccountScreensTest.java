/*
 * Drives the account screens under Robolectric against the test web service and checks both the
 * screens and the users the service stores. The helpers build screens, wait for alert dialogs by
 * title, press dialog buttons, follow WebView links through the screen's WebViewClient and read
 * the saved preferences. Each test then walks one flow: registration and first login, a failed
 * login and logout, the help page's link routing, the about screen, and a password change from my
 * page.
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
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import net.myoji_yurai.util.string.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stub.webservice.WebService;

/** Registration, login and logout, how to use, about and my page. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Every screen here is built only after TestSupport.serviceUrl() has run.
        TestSupport.serviceUrl();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static SharedPreferences prefs() {
        Context c = TestSupport.context();
        // This is the same preferences file the app uses for email and hashedPassword.
        return c.getSharedPreferences(c.getString(R.string.prefs_name), Context.MODE_PRIVATE);
    }

    private static String pref(int key) {
        // A missing key reads as "", which is how a cleared or logged-out state shows.
        return prefs().getString(TestSupport.context().getString(key), "");
    }

    /** Waits for an alert dialog with this title (a progress dialog may come first) and returns its message. */
    private static String waitForDialog(String title) throws InterruptedException {
        // Only the most recently created alert dialog is compared, so the wait ends on the newest
        // matching dialog.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void clickDialogButton(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Fails at once if the dialog was already dismissed, rather than clicking a button that
        // could not be seen.
        assertTrue(d.isShowing());
        d.getButton(which).performClick();
        // Runs what the click handler posted to the main looper before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent link(Activity screen, int webViewId, String url) {
        WebView webView = screen.findViewById(webViewId);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The client must claim the URL; the returned intent is null when the client claimed it
        // without starting anything.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Types into PreferenceActivity's login dialog and taps its login button. */
    private static void loginInDialog(Dialog login, String email, String password) {
        assertTrue(login.isShowing());
        ((TextView) login.findViewById(R.id.emailText)).setText(email);
        ((TextView) login.findViewById(R.id.passwordText)).setText(password);
        // This click sends the login request; callers wait for the resulting dialog themselves.
        login.findViewById(R.id.loginButton).performClick();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> serviceUser(String email) {
        // The service keeps its state in a system property map, with users keyed by email, so an
        // unknown address gives null.
        Map<String, Object> state = (Map<String, Object>) System.getProperties().get(WebService.STATE_KEY);
        return ((Map<String, Map<String, String>>) state.get("users")).get(email);
    }

    @Test
    public void registration() throws Exception {
        Activity select = start(UserRegistSelectActivity.class, null);
        assertEquals("file:///android_asset/userRegistSelect.html",
                shadowOf((WebView) select.findViewById(R.id.userRegistWebView)).getLastLoadedUrl());
        Intent premium = link(select, R.id.userRegistWebView, "file:///android_asset/userRegistPremium.htm");
        assertEquals(UserRegistActivity.class.getName(), premium.getComponent().getClassName());
        assertTrue(premium.getBooleanExtra("isPremium", false));
        Intent free = link(select, R.id.userRegistWebView, "file:///android_asset/userRegist.htm");
        assertFalse(free.getBooleanExtra("isPremium", true));

        UserRegistActivity form = start(UserRegistActivity.class, free);
        // nanoTime makes the address new on every run, so the service has no such user yet.
        String email = "regist." + System.nanoTime() + "@example.com";
        ((TextView) form.findViewById(R.id.nicknameText)).setText("はなこ");
        ((TextView) form.findViewById(R.id.emailText)).setText(email);
        ((TextView) form.findViewById(R.id.emailConfirmText)).setText("other@example.com");
        ((Spinner) form.findViewById(R.id.age_spinner)).setSelection(3);
        ((RadioButton) form.findViewById(R.id.radio1)).setChecked(true);
        ((Spinner) form.findViewById(R.id.job_spinner)).setSelection(11);
        ((Spinner) form.findViewById(R.id.baby_age_spinner)).setSelection(12);
        // With the confirmation set to another address, the form refuses before any user is
        // created, as the null check below proves.
        form.findViewById(R.id.registButton).performClick();
        assertEquals("メールアドレスとメールアドレス(再入力)には同じ文字を入力してください。", waitForDialog("お知らせ"));
        assertNull(serviceUser(email));

        ((TextView) form.findViewById(R.id.emailConfirmText)).setText(email);
        // The same form, now with matching addresses, reaches the service.
        form.findViewById(R.id.registButton).performClick();
        waitForDialog("会員登録完了");
        Map<String, String> user = serviceUser(email);
        // Spinner positions 3, 11 and 12 and radio1 are expected to reach the service as age 30,
        // job 99, babyAge 12 and sex 1.
        assertEquals("はなこ 30 1 99 12", user.get("nickname") + " " + user.get("age") + " " + user.get("sex")
                + " " + user.get("job") + " " + user.get("babyAge"));
        // Closing the completion dialog is what sends the user on to the login screen.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        Intent toLogin = shadowOf(form).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), toLogin.getComponent().getClassName());

        // the same address again
        form.findViewById(R.id.registButton).performClick();
        // The service refuses a second registration of an address it already holds.
        assertTrue(waitForDialog("お知らせ").startsWith("このメールアドレスはすでに登録されています。"));

        // the login dialog opens by itself; the temporary password from the mail logs in
        PreferenceActivity pref = start(PreferenceActivity.class, toLogin);
        // WebService.temporaryPassword gives the password the service holds for this address; it
        // is typed in clear.
        loginInDialog(ShadowDialog.getLatestDialog(), email, WebService.temporaryPassword(email));
        waitForDialog("ログイン完了");
        assertEquals(email, pref(R.string.email));
        // The preference holds the hash of that password, not the typed text.
        assertEquals(StringUtil.encryptionPassword(WebService.temporaryPassword(email)), pref(R.string.hashedPassword));

        // privacy and terms texts
        form.findViewById(R.id.privacyButton).performClick();
        // The policy and terms buttons still work on the registration form after the flow has
        // moved on.
        assertTrue(waitForDialog("個人情報保護に関する方針").startsWith("個人情報保護に関する方針\n\n1. 会員登録で"));
        form.findViewById(R.id.termsButton).performClick();
        String terms = waitForDialog("利用規約");
        // The text is passed as the assertion message, so a mismatch shows the full terms.
        assertTrue(terms, terms.startsWith("母子手帳＋パパ 利用規約\n\n1. 本規約は、母子手帳＋パパ（以下「本アプリ」）"));
    }

    @Test
    public void loginAndLogout() throws Exception {
        // Index 1 of the account from TestSupport.login is the email used throughout.
        String[] account = TestSupport.login();
        String email = account[1];
        String password = WebService.temporaryPassword(email);
        // Clearing the preferences logs the app out locally while the account stays on the
        // service.
        prefs().edit().clear().commit();

        PreferenceActivity pref = start(PreferenceActivity.class, null);
        ListView list = pref.findViewById(R.id.preferenceListView);
        // Row 2 of the settings list carries the version caption; rows 0 and 1 are login and
        // logout, as used below.
        TextView version = list.getAdapter().getView(2, null, list).findViewById(R.id.preferenceCaption);
        assertEquals("13.0", version.getText().toString());

        shadowOf(list).performItemClick(0);
        Dialog login = ShadowDialog.getLatestDialog();
        // A wrong password, one extra character long, fails and saves nothing, so the email
        // preference stays empty.
        loginInDialog(login, email, password + "x");
        assertEquals("メールアドレスまたはパスワードが違います。", waitForDialog("ログインできませんでした"));
        assertEquals("", pref(R.string.email));
        // Dismissing the error leaves the login dialog showing, so the same dialog is used for the
        // second try.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        loginInDialog(login, email, password);
        waitForDialog("ログイン完了");
        assertEquals(StringUtil.encryptionPassword(password), pref(R.string.hashedPassword));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the login starts TopActivity, which is built from the intent the settings
        // screen recorded.
        TopActivity top = start(TopActivity.class, shadowOf(pref).getNextStartedActivity());
        top.findViewById(R.id.babyButton).performClick();
        assertEquals(BabyTopActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());

        // logged in, the login row says so instead of opening the dialog
        shadowOf(list).performItemClick(0);
        assertTrue(waitForDialog("ログイン").startsWith("すでにログインされています。"));

        // Row 1 asks for confirmation first; the positive button logs out.
        shadowOf(list).performItemClick(1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The logout notice has an empty title, hence the empty string passed to waitForDialog.
        assertEquals("ログアウトしました", waitForDialog(""));
        assertEquals("", pref(R.string.email));
        // Logout removes both the email and the hash.
        assertEquals("", pref(R.string.hashedPassword));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the notice returns to TopActivity.
        assertEquals(TopActivity.class.getName(), shadowOf(pref).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void howToUse() throws Exception {
        Activity help = start(HowToUseActivity.class, null);
        assertEquals("https://www.maker.example/howToUseAndroid/namaeBabyNotebook/howToUse.html",
                shadowOf((WebView) help.findViewById(R.id.howToUseWebView)).getLastLoadedUrl());
        // The WebViewClient routes links inside the help page: free registration opens the form
        // without premium, and premium registration opens the selection screen.
        Intent free = link(help, R.id.howToUseWebView, "https://www.maker.example/mapp/userRegist.htm");
        assertEquals(UserRegistActivity.class.getName(), free.getComponent().getClassName());
        assertFalse(free.getBooleanExtra("isPremium", true));
        Intent premium = link(help, R.id.howToUseWebView, "https://www.maker.example/mapp/userRegistPremium.htm");
        assertEquals(UserRegistSelectActivity.class.getName(), premium.getComponent().getClassName());
        String[] sites = {"https://www.maker.example/howToUseAndroid/namaeBabyNotebook/faq.html",
                "https://service.example/news.html", "http://partner-a.example/", "http://partner-b.example/app"};
        // The listed help, news and partner sites are each handed out with ACTION_VIEW and the
        // same URL.
        for (String site : sites) {
            Intent browser = link(help, R.id.howToUseWebView, site);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(site, browser.getDataString());
        }
        // Any other site is claimed but opens nothing.
        assertNull(link(help, R.id.howToUseWebView, "https://elsewhere.example/"));

        help.findViewById(R.id.inquiryButton).performClick();
        waitForDialog("お問い合わせ");
        // The negative button of the inquiry dialog starts nothing.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(help).getNextStartedActivity());
        help.findViewById(R.id.inquiryButton).performClick();
        // The positive button starts an intent whose data is the contact page.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://www.maker.example/contact_app.html", shadowOf(help).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutAndMyPage() throws Exception {
        Activity about = start(AboutActivity.class, null);
        assertEquals("母子手帳＋パパ", ((TextView) about.findViewById(R.id.appNameTextView)).getText().toString());
        // The version text is the build's version name after a fixed prefix.
        assertEquals("バージョン 13.0", ((TextView) about.findViewById(R.id.versionTextView)).getText().toString());

        // The login happens after About is built; my page reads the email when it is created, so
        // it shows the new account.
        String email = TestSupport.login()[1];
        // The my-page menu item works from About as well as from TopActivity.
        shadowOf(about).clickMenuItem(R.id.menu_mypage);
        Activity myPage = start(UserMyPageActivity.class, shadowOf(about).getNextStartedActivity());
        assertEquals(email, ((TextView) myPage.findViewById(R.id.emailTextView)).getText().toString());
    }

    @Test
    public void myPageChangesTheTemporaryPassword() throws Exception {
        String[] login = TestSupport.login();
        Activity top = start(TopActivity.class, null);
        shadowOf(top).clickMenuItem(R.id.menu_mypage);
        Activity myPage = start(UserMyPageActivity.class, shadowOf(top).getNextStartedActivity());
        ((TextView) myPage.findViewById(R.id.passwordText)).setText("newpass1");
        ((TextView) myPage.findViewById(R.id.passwordConfirmText)).setText("newpass2");
        myPage.findViewById(R.id.changePasswordButton).performClick();
        assertTrue(waitForDialog("お知らせ").contains("同じ文字を入力してください"));
        // A mismatch sends nothing: the saved hash is still the one from login, index 3 of the
        // account.
        assertEquals(login[3], pref(R.string.hashedPassword));

        ((TextView) myPage.findViewById(R.id.passwordConfirmText)).setText("newpass1");
        myPage.findViewById(R.id.changePasswordButton).performClick();
        waitForDialog("パスワード変更完了");
        String hash = StringUtil.encryptionPassword("newpass1");
        assertEquals(hash, pref(R.string.hashedPassword));
        // The service now accepts the new hash for this email.
        assertEquals("success", TestSupport.get("/mapp/userLogin.htm?", "email", login[1], "hashedPassword", hash));
        // The account's original credentials are refused, which shows the change reached the
        // server too.
        assertEquals("fail", TestSupport.get("/mapp/userLogin.htm?", login));
    }
}
