/*
 * Runs the mother's record screens under Robolectric the way a user would and checks the result
 * both on screen and through the service's JSON endpoints. Each test logs in first, opens a screen
 * with a "page" extra for the child number, and taps buttons. It follows each newly started screen
 * with next, fills fields, and saves through confirm or done. It then reads the record back with
 * one or list, and re-shows the older screen with pause().resume() followed by loaded(). The
 * helpers rely on the main looper being idled after each tap, and on Robolectric's record of the
 * latest dialog, so every step must finish before the next looks for its dialog.
 */
package net.bralenex.namaeBabyNotebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.Consumer;

import stub.webservice.WebService;

/** The mother's record screens against the local service, each job as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class MamaRecordsTest {

    /**
     * Runs every task queued on the main looper, so work a click handler posts, such as showing a
     * dialog, has happened before the caller inspects the screen.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the screen the activity just started, from the intent it started it with. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
        // Robolectric records the intents an activity starts; this takes the next one the given
        // screen started, so it must be called once per tap that opens a screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        // The target class is read from the intent's component name, so the test drives whatever
        // screen the app chose rather than one it names; the cast is unchecked and a wrong T fails
        // only later.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // The screen is built with the started intent itself, so extras such as "page" and "row"
        // reach it as they would on a device; setup() takes it through create, start and resume.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        loaded();
        return screen;
    }

    /** Turns the device: Android recreates the screen from its intent and its views' saved state. */
    private static <T extends Activity> T rotate(ActivityController<T> screen) throws InterruptedException {
        // Recreation gives a new activity instance from the same controller, which is why callers
        // use the returned activity and not one they held before.
        screen.recreate();
        loaded();
        return screen.get();
    }

    /**
     * Builds the screen and does what the user does while the service holds its replies back, as on
     * a slow network; then waits for the screen's fetch.
     */
    private static <T extends Activity> ActivityController<T> openWhileLoading(Class<T> type, int page,
            Consumer<ActivityController<T>> meanwhile) throws InterruptedException {
        ActivityController<T> screen;
        // The block holds the monitor of the one object stored under WebService.STATE_KEY, so any
        // code that locks that same object waits until meanwhile has returned.
        synchronized (System.getProperties().get(WebService.STATE_KEY)) {
            // Building the screen inside the lock lets meanwhile act while the screen's first
            // fetch is still unanswered.
            screen = Robolectric.buildActivity(type, new Intent().putExtra("page", page)).setup();
            meanwhile.accept(screen);
        }
        // Earlier screens in the same test may have shown progress dialogs too; reducing to the
        // last one picks the dialog of this screen, and get() throws if none was shown at all.
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog)
                .reduce((first, last) -> last).get();
        TestSupport.waitUntil(() -> !progress.isShowing());
        return screen;
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> type, int page) throws Exception {
        ActivityController<T> screen = Robolectric.buildActivity(type, new Intent().putExtra("page", page)).setup();
        loaded();
        return screen;
    }

    /** Waits until the screen's progress dialog is gone. */
    private static void loaded() throws InterruptedException {
        // Only the latest dialog is checked, so a screen counts as loaded as soon as any other
        // dialog, such as an error alert, has replaced its progress dialog.
        TestSupport.waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return !(d instanceof ProgressDialog) || !d.isShowing();
        });
    }

    private static void click(Activity a, int id) {
        // performClick runs the view's listener directly, whether or not the view is visible or
        // laid out.
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Takes an AlertDialog button constant such as BUTTON_POSITIVE; the dialog must be an
     * AlertDialog or the cast fails.
     */
    private static void press(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        idle();
    }

    /** Taps the button, answers はい to the question it asks, and returns the dialog that follows. */
    private static AlertDialog confirm(Activity a, int id) throws InterruptedException {
        // The tap is expected to raise a yes-or-no question as the latest alert; its positive
        // button is the one pressed.
        click(a, id);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        press(ask, DialogInterface.BUTTON_POSITIVE);
        // Saving runs in the background behind a progress dialog, so this waits for a new alert
        // that is neither the question nor a progress dialog and that is showing: the result or
        // error message.
        TestSupport.waitUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != ask && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(Dialog d) {
        // The message is read through the shadow because AlertDialog offers no public getter for
        // the text it was given.
        return shadowOf((AlertDialog) d).getMessage().toString();
    }

    /** Saves (or deletes) and closes the 完了しました dialog with OK. */
    private static void done(Activity a, int id) throws InterruptedException {
        AlertDialog d = confirm(a, id);
        // Fails here if the save ends in an error dialog instead, so callers that expect an error
        // use confirm directly.
        assertEquals("完了しました。", message(d));
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void check(Activity a, int id) {
        ((RadioButton) a.findViewById(id)).setChecked(true);
    }

    /** Taps a date button and sets the date in the picker it opens (month from 0). */
    private static void pickDate(Activity a, int id, int year, int month, int day) {
        click(a, id);
        // The dialog the tap opened is taken as the latest one; updateDate takes months from 0, so
        // (2024, 4, 10) means 10 May 2024 and is shown as "2024/5/10".
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps a button that opens a list dialog and chooses one of its items. */
    private static void chooseItem(Activity a, int id, int index) {
        click(a, id);
        // clickOnItem selects by position in the list; in the postpartum screens the position
        // equals the number shown, e.g. index 2 gives "2ヶ月".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /** Adds, from the progress list, the record of the tenth day of the first month with every check good. */
    private static void addFirstMonthProgress(Activity list) throws Exception {
        // btnSignUp on the progress list opens the add screen that next picks up.
        click(list, R.id.btnSignUp);
        Activity add = next(list).get();
        // Month position 1 and day position 10 give the label "産後 1 ヶ月 10 日" that later tests
        // expect for this record.
        chooseItem(add, R.id.btnMotherProgressMonthNum, 1);
        chooseItem(add, R.id.btnMotherProgressDaysNum, 10);
        // The four radio groups that the add screen requires are all filled, so the save succeeds.
        for (int id : new int[] {R.id.rbUterusRevivalGood, R.id.rbLochiaGood, R.id.rbProteinuriaTypeMinus, R.id.rbUrinarySugarTypeMinus}) {
            check(add, id);
        }
        done(add, R.id.btnSave);
    }

    private static JSONObject one(String[] login, String endpoint, String page) throws Exception {
        // Fetches one record as a JSON object from /mapp/<endpoint>.htm with the login parameters
        // and the child's page; list below does the same for endpoints that answer with an array.
        return new JSONObject(TestSupport.get("/mapp/" + endpoint + ".htm?", TestSupport.with(login, "page", page)));
    }

    private static JSONArray list(String[] login, String endpoint, String page) throws Exception {
        return new JSONArray(TestSupport.get("/mapp/" + endpoint + ".htm?", TestSupport.with(login, "page", page)));
    }

    @Test
    public void basicInfoIsSavedWithAPickedPhotoShownAndThePhotoDeleted() throws Exception {
        String[] login = TestSupport.login();
        // Page 2 is the second child, which the title shows as （2人目）.
        ActivityController<MamaBasicInfoLookActivity> look = open(MamaBasicInfoLookActivity.class, 2);
        assertEquals("ママの基本情報（2人目）", text(look.get(), R.id.title));
        // With no photo stored yet the image view is hidden.
        assertEquals(View.GONE, look.get().findViewById(R.id.imageView).getVisibility());

        click(look.get(), R.id.editButton);
        Activity edit = next(look.get()).get();
        type(edit, R.id.editHeight, "158.5");
        type(edit, R.id.editWeight, "52.0");
        check(edit, R.id.rbBloodTypeAB);
        // Chooses a red picture as the mother's photo through the screen's image picker.
        TestSupport.pickImage(edit, Color.RED);
        done(edit, R.id.saveButton);
        // After OK on the completion dialog the edit screen closes itself.
        assertTrue(edit.isFinishing());

        JSONObject saved = one(login, "mamaBasicInfoJSON", "2");
        assertEquals("AB", saved.getString("BLOODTYPE"));
        // A stored photo makes MAMAIMAGE non-empty; the later delete brings it back to "".
        assertNotEquals("", saved.getString("MAMAIMAGE"));

        // The look screen shows the saved values only because it fetches again on resume; loaded()
        // then waits for that fetch.
        look.pause().resume();
        loaded();
        assertEquals("158.5", text(look.get(), R.id.textHeight));
        assertEquals("52.0", text(look.get(), R.id.textWeight));
        assertEquals("AB", text(look.get(), R.id.textBlood));
        ImageView photo = look.get().findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, photo.getVisibility());
        // The photo is loaded after the view turns visible, so the test waits until a bitmap has
        // been set.
        TestSupport.waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable);

        click(look.get(), R.id.editButton);
        Activity again = next(look.get()).get();
        // A second edit screen is filled from the stored record, so the saved height and blood
        // type come back.
        assertEquals("158.5", text(again, R.id.editHeight));
        assertTrue(((RadioButton) again.findViewById(R.id.rbBloodTypeAB)).isChecked());
        ((android.widget.CheckBox) again.findViewById(R.id.cbDeleteImage)).setChecked(true);
        done(again, R.id.saveButton);
        // Ticking the delete box and saving clears the stored photo.
        assertEquals("", one(login, "mamaBasicInfoJSON", "2").getString("MAMAIMAGE"));

        look.pause().resume();
        loaded();
        assertEquals(View.GONE, look.get().findViewById(R.id.imageView).getVisibility());
    }

    @Test
    public void childbirthInfoNeedsDateAndTimeThenIsSavedAndShown() throws Exception {
        String[] login = TestSupport.login();
        ActivityController<MamaChildbirthInfoLookActivity> look = open(MamaChildbirthInfoLookActivity.class, 1);
        click(look.get(), R.id.editButton);
        Activity edit = next(look.get()).get();
        type(edit, R.id.etWeeksNum, "39");
        type(edit, R.id.etAmountOfBleeding, "300");
        ((Spinner) edit.findViewById(R.id.hourSpinner)).setSelection(5);
        ((Spinner) edit.findViewById(R.id.minuteSpinner)).setSelection(30);
        // No birth date or time has been picked yet, so the save is refused with the date-and-time
        // message.
        AlertDialog error = confirm(edit, R.id.saveButton);
        assertEquals("保存できませんでした。分娩日時を入力してください。", message(error));
        press(error, DialogInterface.BUTTON_POSITIVE);

        // Month 4 from 0 is May.
        pickDate(edit, R.id.btnChildBirthDate, 2024, 4, 10);
        click(edit, R.id.btnChildBirthTime);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 5);
        press(time, DialogInterface.BUTTON_POSITIVE);
        // This save has the date and time that the first attempt lacked, so it completes.
        done(edit, R.id.saveButton);
        JSONObject saved = one(login, "mamaChildbirthInfoJSON", "1");
        // Date and time are stored together as "yyyy/M/d H:mm" text, with no leading zero on the
        // month and a padded minute.
        assertEquals("2024/5/10 14:05", saved.getString("CHILDBIRTHDATE"));
        // The labour time is stored in minutes: 5 hours × 60 + 30 = 330, shown back below as "5 時間
        // 30 分".
        assertEquals(330, saved.getInt("CHILDBIRTHTIME"));

        look.pause().resume();
        loaded();
        assertEquals("39", text(look.get(), R.id.weeks));
        assertEquals("2024/5/10", text(look.get(), R.id.birthDate));
        assertEquals("14:05", text(look.get(), R.id.birthTime));
        assertEquals("5 時間  30 分", text(look.get(), R.id.requiredTime));
        assertEquals("300", text(look.get(), R.id.bleeding));

        click(look.get(), R.id.editButton);
        Activity again = next(look.get()).get();
        assertEquals("2024/5/10", text(again, R.id.btnChildBirthDate));
        // The edit screen restores the minute spinner to position 30 from the stored 330 minutes.
        assertEquals(30, ((Spinner) again.findViewById(R.id.minuteSpinner)).getSelectedItemPosition());
    }

    @Test
    public void childbirthProgressDatesAreEditedAndShown() throws Exception {
        String[] login = TestSupport.login();
        ActivityController<MamaChildbirthProgressActivity> progress = open(MamaChildbirthProgressActivity.class, 1);
        click(progress.get(), R.id.editButton);
        Activity edit = next(progress.get()).get();
        // The button shows a prompt text until a date is set.
        assertEquals("産後初入浴日を入力", text(edit, R.id.btnChildBathDay));
        // (2024, 5, 1) with months from 0 is 1 June 2024, stored as "2024/6/1".
        pickDate(edit, R.id.btnChildBathDay, 2024, 5, 1);
        pickDate(edit, R.id.btnChildHouseworkDay, 2024, 5, 20);
        done(edit, R.id.saveButton);
        JSONObject saved = one(login, "mamaChildbirthProgressJSON", "1");
        assertEquals("2024/6/1", saved.getString("BATHDATE"));
        // The menstruation date was never picked, so it is stored as JSON null and shown as an
        // empty text.
        assertTrue(saved.isNull("PERIODDATE"));

        progress.pause().resume();
        loaded();
        assertEquals("2024/6/1", text(progress.get(), R.id.tvChildBathDayMessage));
        assertEquals("2024/6/20", text(progress.get(), R.id.tvChildHouseworkDayMessage));
        assertEquals("", text(progress.get(), R.id.tvMenstruationStartMessage));

        // the saved date is where its picker opens again
        click(progress.get(), R.id.editButton);
        Activity again = next(progress.get()).get();
        // The date that was never set still shows its prompt on the second edit.
        assertEquals("月経再開日を入力", text(again, R.id.btnMenstruationStart));
        click(again, R.id.btnChildHouseworkDay);
        DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        // The picker opens on the stored 20 June, given back as month 5 because DatePicker counts
        // months from 0.
        assertEquals(Arrays.asList(2024, 5, 20), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
    }

    @Test
    public void postpartumRecordsAreCheckedAddedListedEditedAndDeleted() throws Exception {
        String[] login = TestSupport.login();
        ActivityController<MamaChildbirthProgressActivity> progress = open(MamaChildbirthProgressActivity.class, 1);
        // With no records yet the list shows its empty-list text.
        assertEquals(View.VISIBLE, progress.get().findViewById(R.id.NoResistTextView).getVisibility());
        click(progress.get(), R.id.btnSignUp);
        Activity add = next(progress.get()).get();
        // The names in the order the add screen reports them as missing.
        String[] missing = {"産後月数", "産後日数", "子宮復古", "悪露", "尿蛋白", "尿糖"};
        Runnable[] fill = {
            () -> chooseItem(add, R.id.btnMotherProgressMonthNum, 2),
            () -> chooseItem(add, R.id.btnMotherProgressDaysNum, 3),
            () -> check(add, R.id.rbUterusRevivalGood),
            () -> check(add, R.id.rbLochiaBad),
            () -> check(add, R.id.rbProteinuriaTypePlus),
            () -> check(add, R.id.rbUrinarySugarTypePlusPlus)};
        // Each save attempt reports only the first field still missing; filling that field
        // afterwards makes the next attempt report the next name, so the six tries walk through
        // all six.
        for (int i = 0; i < missing.length; i++) {
            AlertDialog error = confirm(add, R.id.btnSave);
            assertEquals("保存できませんでした。" + missing[i] + "を入力してください。", message(error));
            press(error, DialogInterface.BUTTON_POSITIVE);
            fill[i].run();
        }
        // The free-text and number fields are optional, so they are filled only after the required
        // ones pass.
        type(add, R.id.etMamma, "張りあり");
        type(add, R.id.etBloodHighPressure, "120");
        type(add, R.id.etBloodLowPressure, "80");
        type(add, R.id.etWeight, "58.5");
        done(add, R.id.btnSave);

        // A second record, month 1 day 10, so the list has two rows to order and delete from.
        addFirstMonthProgress(progress.get());

        progress.pause().resume();
        loaded();
        // The same layout object is read again after each resume because the activity is not
        // recreated; resuming only refills its rows.
        LinearLayout rows = progress.get().findViewById(R.id.linearLayoutChildbirthProgress);
        assertEquals(2, rows.getChildCount());
        // The 2 months 3 days record is listed above the 1 month 10 days one, although it was
        // added first.
        assertEquals("産後 2 ヶ月 3 日", ((Button) rows.getChildAt(0)).getText().toString());
        assertEquals("産後 1 ヶ月 10 日", ((Button) rows.getChildAt(1)).getText().toString());
        assertEquals(View.GONE, progress.get().findViewById(R.id.NoResistTextView).getVisibility());

        rows.getChildAt(0).performClick();
        Activity look = next(progress.get()).get();
        // The look screen's text views paired with what each must show for the record entered
        // above.
        int[] ids = {R.id.tvMotherProgressMonthNumMessage, R.id.tvMotherProgressDaysNumMessage, R.id.womb, R.id.locha,
                R.id.mamma, R.id.bloodHighPressure, R.id.bloodLowPressure, R.id.proteinuria, R.id.urinarySugar, R.id.weight};
        // The radio choices are shown as 良 or 否 for good or bad and as +, ++ or - for the urine
        // tests.
        String[] shown = {"2ヶ月", "3日", "良", "否", "張りあり", "120", "80", "+", "++", "58.5"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], text(look, ids[i]));
        }
        click(look, R.id.editButton);
        Activity edit = next(look).get();
        assertEquals("2ヶ月", text(edit, R.id.btnMotherProgressMonthNum));
        assertTrue(((RadioButton) edit.findViewById(R.id.rbLochiaBad)).isChecked());
        type(edit, R.id.etWeight, "57.0");
        done(edit, R.id.btnSave);
        JSONArray saved = list(login, "mamaChildbirthProgressHistoryJSON", "1");
        assertEquals(2, saved.length());
        // The edited weight is in the record the service lists first.
        assertEquals(57.0, saved.getJSONObject(0).getDouble("WEIGHT"), 0);

        progress.pause().resume();
        loaded();
        // Row 1 is the month-one record; deleting it from its look screen closes that screen.
        rows.getChildAt(1).performClick();
        Activity other = next(progress.get()).get();
        done(other, R.id.deleteButton);
        assertTrue(other.isFinishing());
        progress.pause().resume();
        loaded();
        // Only the 2 months 3 days record is left in the list.
        assertEquals(1, rows.getChildCount());
        assertEquals("産後 2 ヶ月 3 日", ((Button) rows.getChildAt(0)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void checkupsAreListedWithTheWeightGraphAddedEditedWithAnEchoImageAndDeleted() throws Exception {
        String[] login = TestSupport.login();
        Activity first = open(MamaCheckupActivity.class, 1).get();
        // Without a weight in the mother's basic info the list shows its comment prompt.
        assertEquals(View.VISIBLE, first.findViewById(R.id.comment).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.NoResistTextView).getVisibility());
        // The two advice buttons each open an alert whose message is matched by its opening words.
        click(first, R.id.weightAdviceButton);
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("通常は妊娠中の体重増加は"));
        click(first, R.id.weightControlButton);
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("妊娠初期は食事の内容は"));

        click(first, R.id.checkupRegistButton);
        Activity add = next(first).get();
        type(add, R.id.etWeeks, "20");
        type(add, R.id.etWeight, "55.5");
        type(add, R.id.etCheckupMemo, "順調");
        check(add, R.id.rbSwellingTypePlus);
        check(add, R.id.rbProteinuriaTypeMinus);
        // Weeks, weight and the radio groups are set, but the date is not, so the save is refused
        // with the consultation-day message.
        AlertDialog error = confirm(add, R.id.saveButton);
        assertEquals("保存できませんでした。診察月日を入力してください。", message(error));
        press(error, DialogInterface.BUTTON_POSITIVE);
        // (2024, 2, 5) is 5 March 2024, listed as "2024/3/5".
        pickDate(add, R.id.btnSetMonthDay, 2024, 2, 5);
        AlertDialog saved = confirm(add, R.id.saveButton);
        assertEquals("完了しました。", message(saved));
        press(saved, DialogInterface.BUTTON_POSITIVE);
        // After the completion dialog the screen shows advice matched to the answers: a section
        // for swelling +, one for proteinuria -, and none for urine sugar, which was not answered.
        String advice = message(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(advice, advice.startsWith("浮腫が＋の方：") && advice.contains("尿蛋白が―の方：") && !advice.contains("尿糖"));
        // The screen closes only after the advice dialog is dismissed.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(add.isFinishing());

        click(first, R.id.checkupRegistButton);
        Activity second = next(first).get();
        // 2 April 2024, so this checkup sorts above the first one.
        pickDate(second, R.id.btnSetMonthDay, 2024, 3, 2);
        type(second, R.id.etWeeks, "24");
        type(second, R.id.etWeight, "57.0");
        done(second, R.id.saveButton);
        assertTrue(second.isFinishing());

        // with the mother's weight in her basic info, the list comes with the graph from there
        TestSupport.get("/mapp/saveMamaBasicInfo.htm?", TestSupport.with(login, "page", "1", "weight", "50.0"));
        ActivityController<MamaCheckupActivity> checkups = open(MamaCheckupActivity.class, 1);
        Activity list = checkups.get();
        // With the basic-info weight present the prompt is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.comment).getVisibility());
        LinearLayout rows = list.findViewById(R.id.linearLayoutCheckup);
        assertEquals(2, rows.getChildCount());
        // Checkups are listed newest first.
        assertEquals("2024/4/2", ((Button) rows.getChildAt(0)).getText().toString());
        assertEquals("2024/3/5", ((Button) rows.getChildAt(1)).getText().toString());
        View graph = ((LinearLayout) list.findViewById(R.id.linearLayoutGraph)).getChildAt(0);
        // createBitmap throws on a zero width or height, so this also requires the graph to have
        // been laid out.
        Bitmap drawn = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
        graph.draw(new Canvas(drawn));
        // the points on the 80-40 kg axis from 50 kg: x = 50 + week * 14 / 3, y = (80 - weight) * 2 + 10
        float d = list.getResources().getDisplayMetrics().widthPixels / 320.0f;
        assertEquals(Color.RED, drawn.getPixel((int) (143.3f * d), (int) (59 * d)));
        assertEquals(Color.RED, drawn.getPixel((int) (162 * d), (int) (56 * d)));

        // Row 1 is the older 2024/3/5 checkup.
        rows.getChildAt(1).performClick();
        Activity look = next(list).get();
        int[] ids = {R.id.consultationDay, R.id.weeks, R.id.weight, R.id.swelling, R.id.proteinuriaType, R.id.checkupMemo};
        String[] shown = {"2024/3/5", "20", "55.5", "+", "-", "順調"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], text(look, ids[i]));
        }
        // No echo image has been added to this checkup yet.
        assertEquals(View.GONE, look.findViewById(R.id.imageView).getVisibility());
        click(look, R.id.editButton);
        Activity edit = next(look).get();
        assertEquals("2024/3/5", text(edit, R.id.btnSetMonthDay));
        assertTrue(((RadioButton) edit.findViewById(R.id.rbSwellingTypePlus)).isChecked());
        type(edit, R.id.etWeight, "56.0");
        // A blue picture becomes the checkup's echo image.
        TestSupport.pickImage(edit, Color.BLUE);
        done(edit, R.id.saveButton);
        // Dismisses the advice dialog that follows the completion dialog.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The edited checkup is the second item of the service's list, matching its row position
        // on screen.
        JSONObject echo = list(login, "mamaCheckupJSON", "1").getJSONObject(1);
        assertEquals(56.0, echo.getDouble("WEIGHT"), 0);
        assertNotEquals("", echo.getString("ECHOIMAGE"));

        checkups.pause().resume();
        loaded();
        rows.getChildAt(1).performClick();
        Activity withImage = next(list).get();
        ImageView image = withImage.findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The echo image is set after the view turns visible, so the test waits for a bitmap.
        TestSupport.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        done(withImage, R.id.deleteButton);
        checkups.pause().resume();
        loaded();
        assertEquals(1, rows.getChildCount());
        assertEquals("2024/4/2", ((Button) rows.getChildAt(0)).getText().toString());
    }

    @Test
    public void memoryNotesOfEachKindAreShownAndEdited() throws Exception {
        String[] login = TestSupport.login();
        ActivityController<MamaMemoryNoteActivity> notes = open(MamaMemoryNoteActivity.class, 1);
        // Button i opens the note of kind i + 1, with each label as its heading on both the look
        // and the edit screen.
        int[] buttons = {R.id.papaFeelingButton, R.id.mamaFeelingButton, R.id.papaMessageButton, R.id.mamaMessageButton};
        String[] labels = {"妊娠が分かった時のパパの気持ち", "妊娠が分かった時のママの気持ち",
                "どんな家族になりたいか、パパから赤ちゃんへのメッセージ", "どんな家族になりたいか、ママから赤ちゃんへのメッセージ"};
        for (int i = 0; i < buttons.length; i++) {
            click(notes.get(), buttons[i]);
            // The look screen's class depends on the button, so next is called with the plain
            // Activity type.
            ActivityController<Activity> look = next(notes.get());
            assertEquals(labels[i], text(look.get(), R.id.tvMessage));
            // No note of any kind exists yet, so each look screen starts empty.
            assertEquals("", text(look.get(), R.id.message));
            click(look.get(), R.id.editButton);
            Activity edit = next(look.get()).get();
            assertEquals(labels[i], text(edit, R.id.tvMessage));
            type(edit, R.id.message, "ノート" + (i + 1));
            done(edit, R.id.saveButton);
            // The look screen refetches on resume and shows the note just saved.
            look.pause().resume();
            loaded();
            assertEquals("ノート" + (i + 1), text(look.get(), R.id.message));
        }

        notes.pause().resume();
        loaded();
        // The mother's-feelings button is kind 2, the second note saved above.
        click(notes.get(), R.id.mamaFeelingButton);
        Activity look = next(notes.get()).get();
        assertEquals("ノート2", text(look, R.id.message));
        click(look, R.id.editButton);
        Activity edit = next(look).get();
        assertEquals("ノート2", text(edit, R.id.message));
        type(edit, R.id.message, "うれしかった");
        done(edit, R.id.saveButton);
        JSONArray saved = list(login, "mamaMemoryNoteJSON", "1");
        assertEquals(4, saved.length());
        for (int i = 0; i < saved.length(); i++) {
            int kind = saved.getJSONObject(i).getInt("NOTEKIND");
            // Only kind 2 was overwritten; the other three keep "ノート" followed by their kind
            // number.
            assertEquals(kind == 2 ? "うれしかった" : "ノート" + kind, saved.getJSONObject(i).getString("NOTE"));
        }
    }

    @Test
    public void aSaveTheServiceRefusesIsReportedAndTheScreenStays() throws Exception {
        String[] login = TestSupport.login();
        // This look screen is opened directly with a "row" extra beside the page, as its list
        // would start it.
        ActivityController<MamaMemoryNoteLookActivity> look = Robolectric.buildActivity(MamaMemoryNoteLookActivity.class,
                new Intent().putExtra("page", 3).putExtra("row", 1)).setup();
        loaded();
        click(look.get(), R.id.editButton);
        Activity edit = next(look.get()).get();
        type(edit, R.id.message, "ノート");
        // Replacing the stored hashed password makes the save's credentials wrong, so the service
        // refuses it.
        TestSupport.context().getSharedPreferences(edit.getString(R.string.prefs_name), 0).edit()
                .putString(edit.getString(R.string.hashedPassword), "wrong").commit();
        AlertDialog refused = confirm(edit, R.id.saveButton);
        assertEquals("完了できませんでした。", message(refused));
        press(refused, DialogInterface.BUTTON_POSITIVE);
        // On a refused save the edit screen stays open with the user's text.
        assertFalse(edit.isFinishing());
        // Nothing was stored for child 3.
        assertEquals(0, list(login, "mamaMemoryNoteJSON", "3").length());
    }

    @Test
    public void basicInfoAndCheckupsKeepTheirChildAndRecordWhenTheDeviceTurns() throws Exception {
        String[] login = TestSupport.login();
        ActivityController<MamaBasicInfoLookActivity> look = open(MamaBasicInfoLookActivity.class, 2);
        // After recreation the title still names child 2, so the page survives the turn.
        assertEquals("ママの基本情報（2人目）", text(rotate(look), R.id.title));
        click(look.get(), R.id.editButton);
        // The edit screen is turned before it is filled, so the edits go to the recreated
        // instance.
        Activity edit = rotate(next(look.get()));
        assertEquals("ママの基本情報（2人目）", text(edit, R.id.title));
        type(edit, R.id.editWeight, "51.5");
        // a picture whose file path the media store doesn't know
        TestSupport.pickImage(edit, Color.GREEN, TestSupport.Path.UNKNOWN);
        // Two pictures are picked in a row, with different file paths, before saving; the test
        // checks only that a photo is stored.
        TestSupport.pickImage(edit, Color.RED, TestSupport.Path.REFUSED);
        done(edit, R.id.saveButton);
        JSONObject basic = one(login, "mamaBasicInfoJSON", "2");
        assertEquals(51.5, basic.getDouble("WEIGHT"), 0);
        assertNotEquals("", basic.getString("MAMAIMAGE"));

        ActivityController<MamaCheckupActivity> checkups = open(MamaCheckupActivity.class, 2);
        // The list screen is turned right after it loads, and the rest of the test uses the
        // recreated instance.
        Activity list = rotate(checkups);
        assertEquals("妊婦健診（2人目）", text(list, R.id.titleTextView));
        // the weight of child 2's basic info is there, so no prompt to enter it
        assertEquals(View.GONE, list.findViewById(R.id.comment).getVisibility());
        click(list, R.id.checkupRegistButton);
        Activity add = rotate(next(list));
        pickDate(add, R.id.btnSetMonthDay, 2024, 2, 5);
        type(add, R.id.etWeeks, "20");
        TestSupport.pickImage(add, Color.BLUE, TestSupport.Path.UNKNOWN);
        TestSupport.pickImage(add, Color.RED, TestSupport.Path.REFUSED);
        done(add, R.id.saveButton);
        // The new checkup is child 2's only record, so its echo image is item 0.
        assertNotEquals("", list(login, "mamaCheckupJSON", "2").getJSONObject(0).getString("ECHOIMAGE"));

        checkups.pause().resume();
        loaded();
        ((LinearLayout) list.findViewById(R.id.linearLayoutCheckup)).getChildAt(0).performClick();
        // Turning the checkup screen keeps the record it shows, so the delete removes that record
        // and leaves child 2 with no checkups.
        Activity checkup = rotate(next(list));
        assertEquals("妊婦健診（2人目）", text(checkup, R.id.title));
        assertEquals("2024/3/5", text(checkup, R.id.consultationDay));
        assertEquals("20", text(checkup, R.id.weeks));
        done(checkup, R.id.deleteButton);
        assertEquals(0, list(login, "mamaCheckupJSON", "2").length());
    }

    @Test
    public void childbirthInfoAndProgressKeepTheirChildAndRecordWhenTheDeviceTurns() throws Exception {
        String[] login = TestSupport.login();
        ActivityController<MamaChildbirthInfoLookActivity> info = open(MamaChildbirthInfoLookActivity.class, 2);
        Activity infoLook = rotate(info);
        assertEquals("分娩情報（2人目）", text(infoLook, R.id.title));
        click(infoLook, R.id.editButton);
        Activity infoEdit = rotate(next(infoLook));
        pickDate(infoEdit, R.id.btnChildBirthDate, 2024, 4, 10);
        click(infoEdit, R.id.btnChildBirthTime);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        press(time, DialogInterface.BUTTON_POSITIVE);
        done(infoEdit, R.id.saveButton);
        // A time of 9:30 is stored without a leading zero on the hour.
        assertEquals("2024/5/10 9:30", one(login, "mamaChildbirthInfoJSON", "2").getString("CHILDBIRTHDATE"));

        ActivityController<MamaChildbirthProgressActivity> progress = open(MamaChildbirthProgressActivity.class, 2);
        Activity p = rotate(progress);
        assertEquals("産後の経過（2人目）", text(p, R.id.title));
        click(p, R.id.editButton);
        // The page reaches the date screen and survives its recreation, so its title still names
        // child 2.
        Activity dates = rotate(next(p));
        assertEquals("産後の経過（2人目）", text(dates, R.id.title));
        pickDate(dates, R.id.btnChildBathDay, 2024, 5, 1);
        done(dates, R.id.saveButton);
        assertEquals("2024/6/1", one(login, "mamaChildbirthProgressJSON", "2").getString("BATHDATE"));

        // Called with the recreated list screen p, which starts the add screen that next follows.
        addFirstMonthProgress(p);
        progress.pause().resume();
        loaded();
        ((LinearLayout) p.findViewById(R.id.linearLayoutChildbirthProgress)).getChildAt(0).performClick();
        Activity look = rotate(next(p));
        assertEquals("1ヶ月", text(look, R.id.tvMotherProgressMonthNumMessage));
        // A screen showing an existing record offers the delete button.
        assertEquals(View.VISIBLE, look.findViewById(R.id.deleteButton).getVisibility());
        click(look, R.id.editButton);
        Activity edit = rotate(next(look));
        assertEquals("1ヶ月", text(edit, R.id.btnMotherProgressMonthNum));
        type(edit, R.id.etWeight, "55.0");
        done(edit, R.id.btnSave);
        JSONArray records = list(login, "mamaChildbirthProgressHistoryJSON", "2");
        // Child 2 has only the one progress record, so the edit replaced its weight instead of
        // adding a record.
        assertEquals(1, records.length());
        assertEquals(55.0, records.getJSONObject(0).getDouble("WEIGHT"), 0);
    }

    @Test
    public void memoryNotesKeepTheirChildAndKindWhenTheDeviceTurns() throws Exception {
        String[] login = TestSupport.login();
        ActivityController<MamaMemoryNoteActivity> notes = open(MamaMemoryNoteActivity.class, 2);
        Activity n = rotate(notes);
        assertEquals("メモリーノート（2人目）", text(n, R.id.title));
        click(n, R.id.mamaFeelingButton);
        Activity look = rotate(next(n));
        assertEquals("妊娠が分かった時のママの気持ち", text(look, R.id.tvMessage));
        click(look, R.id.editButton);
        Activity edit = rotate(next(look));
        type(edit, R.id.message, "うれしかった");
        done(edit, R.id.saveButton);
        JSONArray saved = list(login, "mamaMemoryNoteJSON", "2");
        assertEquals(1, saved.length());
        // The mother's-feelings note keeps its kind 2 across both turns.
        assertEquals(2, saved.getJSONObject(0).getInt("NOTEKIND"));
        assertEquals("うれしかった", saved.getJSONObject(0).getString("NOTE"));
    }

    @Test
    public void dateButtonsOpenTheirPickersBeforeTheRecordArrivesAndForANewRecord() throws Exception {
        TestSupport.login();
        // Page 0 opens the edit screen with no child's record to wait for.
        Activity fresh = open(MamaChildbirthInfoEditActivity.class, 0).get();
        opensItsPicker(fresh, R.id.btnChildBirthDate, DatePickerDialog.class);
        opensItsPicker(fresh, R.id.btnChildBirthTime, TimePickerDialog.class);
        // Each picker is opened while the screen's fetch is still held, so the date and time
        // buttons must work before any record has arrived.
        openWhileLoading(MamaChildbirthInfoEditActivity.class, 1, edit -> {
            opensItsPicker(edit.get(), R.id.btnChildBirthDate, DatePickerDialog.class);
            opensItsPicker(edit.get(), R.id.btnChildBirthTime, TimePickerDialog.class);
        });
        openWhileLoading(MamaChildbirthProgressStartEditActivity.class, 1, dates -> {
            // All three date buttons of the postpartum dates screen are tried before its record
            // arrives.
            for (int id : new int[] {R.id.btnChildBathDay, R.id.btnChildHouseworkDay, R.id.btnMenstruationStart}) {
                opensItsPicker(dates.get(), id, DatePickerDialog.class);
            }
        });
    }

    private static void opensItsPicker(Activity a, int button, Class<? extends Dialog> type) {
        click(a, button);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The newest dialog must be of the expected picker type and showing; it is dismissed so
        // the next tap's dialog becomes the newest.
        assertTrue(type.isInstance(picker) && picker.isShowing());
        picker.dismiss();
    }

    @Test
    public void aChildbirthDateWithoutATimeIsShownAndEdited() throws Exception {
        String[] login = TestSupport.login();
        // A childbirth record with time "0" is saved straight through the service, as a date with
        // no time.
        TestSupport.get("/mapp/saveMamaChildbirthInfo.htm?", TestSupport.with(login, "page", "1", "pregnantWeeks", "39",
                "childbirthDate", "2024/5/10", "childbirthTime", "0", "bleeding", "0"));
        ActivityController<MamaChildbirthInfoLookActivity> look = open(MamaChildbirthInfoLookActivity.class, 1);
        assertEquals("2024/5/10", text(look.get(), R.id.birthDate));
        // A time of 0 is shown as no time, and the edit button keeps its prompt.
        assertEquals("", text(look.get(), R.id.birthTime));
        click(look.get(), R.id.editButton);
        Activity edit = next(look.get()).get();
        assertEquals("2024/5/10", text(edit, R.id.btnChildBirthDate));
        assertEquals("分娩時間を入力", text(edit, R.id.btnChildBirthTime));
        // A date alone is not enough: the save is refused with the same date-and-time message.
        AlertDialog error = confirm(edit, R.id.saveButton);
        assertEquals("保存できませんでした。分娩日時を入力してください。", message(error));
    }

    @Test
    public void aFailedFetchOfTheNotesIsReported() throws Exception {
        TestSupport.login();
        // The wrong password is stored before the screen opens, so its first fetch already fails.
        TestSupport.context().getSharedPreferences(TestSupport.context().getString(R.string.prefs_name), 0).edit()
                .putString(TestSupport.context().getString(R.string.hashedPassword), "wrong").commit();
        ActivityController<MamaMemoryNoteActivity> notes = open(MamaMemoryNoteActivity.class, 1);
        // The failure is shown as an alert in place of the list's content.
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("完了できませんでした。", message(failed));
        press(failed, DialogInterface.BUTTON_POSITIVE);
        click(notes.get(), R.id.papaFeelingButton);
        // The look screen opens anyway, and its own fetch fails with the same message.
        next(notes.get());
        assertEquals("完了できませんでした。", message(ShadowAlertDialog.getLatestAlertDialog()));
    }
}
