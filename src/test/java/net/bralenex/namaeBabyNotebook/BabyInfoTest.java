/*
 * Tests a child's page and its record screens under Robolectric against the test web service, with
 * native graphics so picked photos can be checked pixel by pixel. Each test seeds the service
 * through TestSupport.get and opens screens the way a user reaches them. It edits and saves
 * through the confirmation dialogs, then reads the service's JSON to see what was stored. The
 * helpers wait for the loading dialog after setup or resume, keep the controller of the last
 * screen opened by next(), and drive save's confirm and done dialogs. The closing subclasses
 * replace doGet with a failure reply.
 */
package net.bralenex.namaeBabyNotebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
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

import stub.webservice.WebService;


/** A child's page (BabyInfoActivity and its edit screen) and its birth, first-week and leaving-hospital records. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BabyInfoTest {

    @Test
    public void infoShowsChildAndEditSavesNameAndPhotoThenDeletesIt() throws Exception {
        // The account serves as the base parameters of each seeding request.
        String[] login = TestSupport.login();
        // Two children are seeded so the test can check that editing child 2 leaves child 1 alone.
        TestSupport.get("/mapp/saveBabyInfo.htm?", TestSupport.with(login, "page", "1", "babyName", "太郎"));
        TestSupport.get("/mapp/saveBabyInfo.htm?", TestSupport.with(login, "page", "2", "babyName", "花子"));
        TestSupport.get("/mapp/saveBabyBirth.htm?", TestSupport.with(login, "page", "2", "sex", "1"));
        // The childbirth date carries a time, which the page drops: 2024/5/3 10:20 shows as
        // 2024/5/3.
        TestSupport.get("/mapp/saveMamaChildbirthInfo.htm?", TestSupport.with(login, "page", "2", "childbirthDate", "2024/5/3 10:20"));

        // In open, page 2 maps to position 1, the second entry of the top list.
        ActivityController<BabyInfoActivity> info = open(2);
        assertEquals("花子", text(info.get(), R.id.name));
        // The name suffix begins with a space, and with no photo saved the image view is gone.
        assertEquals(" ちゃん", text(info.get(), R.id.name2));
        assertEquals("2024/5/3", text(info.get(), R.id.birthday));
        assertEquals(View.GONE, info.get().findViewById(R.id.imageView).getVisibility());

        // The edit screen starts filled in with the page's name and birthday.
        BabyInfoEditActivity edit = next(info.get(), R.id.editButton, BabyInfoEditActivity.class);
        assertEquals("花子", text(edit, R.id.etName));
        assertEquals("2024/5/3", text(edit, R.id.birthday));
        ((EditText) edit.findViewById(R.id.etName)).setText("さくら");
        // A solid green image is supplied as the picked photo.
        TestSupport.pickImage(edit, Color.GREEN);
        assertEquals("完了しました。", save(edit));
        // A confirmed, successful save closes the edit screen.
        assertTrue(edit.isFinishing());

        // babyTopJSON lists children in page order, so index 1 is page 2; the unedited SEX
        // survives the save.
        JSONObject saved = top(login).getJSONObject(1);
        assertEquals("さくら", saved.getString("BABYNAME"));
        assertFalse(saved.getString("BABYIMAGE").isEmpty());
        assertEquals("1", saved.getString("SEX"));
        // Child 1 is untouched.
        assertEquals("太郎", top(login).getJSONObject(0).getString("BABYNAME"));

        // Resuming the page reloads it from the service.
        back(info);
        assertEquals("さくら", text(info.get(), R.id.name));
        ImageView photo = info.get().findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, photo.getVisibility());
        // The photo arrives asynchronously, so the drawable is polled for.
        TestSupport.waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The shown bitmap is 320 pixels wide, and its sample pixel is still clearly green, with
        // red below 60.
        assertEquals(320, shown.getWidth());
        assertTrue(Color.green(shown.getPixel(100, 100)) > 200 && Color.red(shown.getPixel(100, 100)) < 60);

        edit = next(info.get(), R.id.editButton, BabyInfoEditActivity.class);
        ((CheckBox) edit.findViewById(R.id.cbDeleteImage)).setChecked(true);
        // Ticking the delete box and saving empties BABYIMAGE on the service; the reloaded page
        // then hides the image view.
        assertEquals("完了しました。", save(edit));
        assertEquals("", top(login).getJSONObject(1).getString("BABYIMAGE"));
        back(info);
        assertEquals(View.GONE, photo.getVisibility());
        // The name survives a photo-only change.
        assertEquals("さくら", text(info.get(), R.id.name));
    }

    @Test
    public void buttonsOpenTheChildsRecordsAndRelatedApps() throws Exception {
        TestSupport.login();
        // Page 3 has no seeded data, and the buttons work anyway.
        BabyInfoActivity info = open(3).get();
        int[] buttons = {R.id.babyBirthButton, R.id.babyBirthWeekButton, R.id.babyHospitalizedButton, R.id.babyLeftHospitalButton,
                R.id.babyMedicalCheckButton, R.id.babySickButton, R.id.babyFirstTimeButton};
        Class<?>[] screens = {BabyBirthLookActivity.class, BabyBirthWeekLookActivity.class, BabyHospitalizedActivity.class,
                BabyLeftHospitalLookActivity.class, BabyMedicalCheckActivity.class, BabySickActivity.class, BabyFirstTimeActivity.class};
        // Each record button starts its screen with the same page extra, 3 here.
        for (int i = 0; i < buttons.length; i++) {
            info.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(info).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(3, intent.getIntExtra("page", 0));
        }

        // the vaccination app is not installed: ask, then open its market page
        info.findViewById(R.id.namaeVaccinationButton).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("予防接種アプリがインストールされていません", shadowOf(ask).getTitle().toString());
        // The positive answer starts an ACTION_VIEW intent for the store page of that package.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=net.bralenex.namaeVaccination", market.getDataString());

        // the goods-price app is installed: open it
        PackageInfo goods = new PackageInfo();
        goods.packageName = "net.bralenex.namaeGoodsPrice";
        goods.applicationInfo = new ApplicationInfo();
        goods.applicationInfo.packageName = goods.packageName;
        // Installing a package record into the shadow package manager makes the app look present.
        shadowOf(info.getPackageManager()).installPackage(goods);
        info.findViewById(R.id.namaeGoodsPriceButton).performClick();
        Intent app = shadowOf(info).getNextStartedActivity();
        assertEquals("net.bralenex.namaeGoodsPrice.TopActivity", app.getComponent().getClassName());
        // The other app's activity is started in a new task.
        assertTrue((app.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void birthRecordIsShownAndEditedWithPhoto() throws Exception {
        String[] login = TestSupport.login();
        // Only page 1 gets sex 0 and height 50.5, so page 2 should start blank, which shows that
        // the screens read by page.
        TestSupport.get("/mapp/saveBabyBirth.htm?", TestSupport.with(login, "page", "1", "sex", "0", "height", "50.5"));
        TestSupport.get("/mapp/saveBabyInfo.htm?", TestSupport.with(login, "page", "2", "babyName", "花子"));

        ActivityController<BabyInfoActivity> info = open(2);
        BabyBirthLookActivity look = next(info.get(), R.id.babyBirthButton, BabyBirthLookActivity.class);
        // next overwrites controller, so this screen's controller is kept for the later resume.
        ActivityController<BabyBirthLookActivity> lookController = controller;
        // With no birth record for page 2, the fields are empty and the photo is hidden.
        assertEquals("", text(look, R.id.sex));
        assertEquals("", text(look, R.id.height));
        assertEquals(View.GONE, look.findViewById(R.id.imageView).getVisibility());

        BabyBirthEditActivity edit = next(look, R.id.editButton, BabyBirthEditActivity.class);
        ((RadioButton) edit.findViewById(R.id.rbSexTypeGirl)).setChecked(true);
        ((EditText) edit.findViewById(R.id.editHeight)).setText("48.5");
        ((EditText) edit.findViewById(R.id.editWeight)).setText("2.95");
        ((EditText) edit.findViewById(R.id.editChest)).setText("31.5");
        ((EditText) edit.findViewById(R.id.editHead)).setText("33");
        // A blue photo and the girl button are saved together; girl is stored as SEX 1.
        TestSupport.pickImage(edit, Color.BLUE);
        assertEquals("完了しました。", save(edit));
        assertTrue(edit.isFinishing());
        JSONObject saved = top(login).getJSONObject(1);
        assertEquals("1", saved.getString("SEX"));
        assertFalse(saved.getString("BABYBIRTHIMAGE").isEmpty());
        // Saving birth data keeps the name that the info screen saved on the same child.
        assertEquals("花子", saved.getString("BABYNAME"));
        // Page 1's record is unchanged.
        assertEquals("50.5", top(login).getJSONObject(0).getString("HEIGHT"));

        back(lookController);
        assertEquals("女の子", text(look, R.id.sex));
        assertEquals("48.5", text(look, R.id.height));
        assertEquals("2.95", text(look, R.id.weight));
        assertEquals("31.5", text(look, R.id.chest));
        // The head entry 33 is shown as 33.0, while 48.5, 2.95 and 31.5 come back as typed.
        assertEquals("33.0", text(look, R.id.head));
        ImageView photo = look.findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, photo.getVisibility());
        TestSupport.waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable);
        assertTrue(Color.blue(((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(100, 100)) > 200);

        // Reopening the editor shows the saved values, including the checked girl button.
        edit = next(look, R.id.editButton, BabyBirthEditActivity.class);
        assertTrue(((RadioButton) edit.findViewById(R.id.rbSexTypeGirl)).isChecked());
        assertEquals("48.5", text(edit, R.id.editHeight));
    }

    @Test
    public void birthIsSavedWithoutChoosingASex() throws Exception {
        String[] login = TestSupport.login();
        // This editor is opened directly with only a page extra and no sex chosen, and saving
        // still succeeds.
        BabyBirthEditActivity edit = Robolectric.buildActivity(BabyBirthEditActivity.class,
                new Intent(TestSupport.context(), BabyBirthEditActivity.class).putExtra("page", 1)).setup().get();
        ((EditText) edit.findViewById(R.id.editHeight)).setText("49.5");
        assertEquals("完了しました。", save(edit));
        assertEquals("49.5", top(login).getJSONObject(0).getString("HEIGHT"));
    }

    @Test
    public void firstWeekIsShownAndEdited() throws Exception {
        String[] login = TestSupport.login();
        // Only page 1 has a first-week record; page 2 is opened and edited below.
        TestSupport.get("/mapp/saveBabyBirthWeek.htm?", TestSupport.with(login, "page", "1", "days", "3", "weight", "3000", "suck", "0", "jaundice", "0"));

        ActivityController<BabyInfoActivity> info = open(2);
        BabyBirthWeekLookActivity look = next(info.get(), R.id.babyBirthWeekButton, BabyBirthWeekLookActivity.class);
        ActivityController<BabyBirthWeekLookActivity> lookController = controller;
        // Page 2 starts without an age in days.
        assertEquals("", text(look, R.id.ageInDays));

        BabyBirthWeekEditActivity edit = next(look, R.id.editButton, BabyBirthWeekEditActivity.class);
        ((EditText) edit.findViewById(R.id.etAgeInDays)).setText("5");
        ((EditText) edit.findViewById(R.id.editWeight)).setText("2900");
        ((RadioButton) edit.findViewById(R.id.rbSucklingPowerTypeNormal)).setChecked(true);
        ((RadioButton) edit.findViewById(R.id.rbJaundiceTypeStrong)).setChecked(true);
        // The normal suckling and strong jaundice buttons come back as 普通 and 強 on the look
        // screen.
        assertEquals("完了しました。", save(edit));
        assertTrue(edit.isFinishing());

        back(lookController);
        assertEquals("5", text(look, R.id.ageInDays));
        assertEquals("2900", text(look, R.id.weight));
        assertEquals("普通", text(look, R.id.suck));
        assertEquals("強", text(look, R.id.jaundice));

        edit = next(look, R.id.editButton, BabyBirthWeekEditActivity.class);
        // The editor restores both the numbers and the radio choices.
        assertEquals("5", text(edit, R.id.etAgeInDays));
        assertEquals("2900", text(edit, R.id.editWeight));
        assertTrue(((RadioButton) edit.findViewById(R.id.rbSucklingPowerTypeNormal)).isChecked());
        assertTrue(((RadioButton) edit.findViewById(R.id.rbJaundiceTypeStrong)).isChecked());
        // the first child's record is its own
        assertEquals("3", new JSONObject(TestSupport.get("/mapp/babyBirthWeekJSON.htm?", TestSupport.with(login, "page", "1"))).getString("DAYS"));
    }

    @Test
    public void leavingHospitalIsShownAndEditedSavingWithoutDateFirst() throws Exception {
        TestSupport.login();
        // Page 1 starts without a leaving-hospital record.
        ActivityController<BabyInfoActivity> info = open(1);
        BabyLeftHospitalLookActivity look = next(info.get(), R.id.babyLeftHospitalButton, BabyLeftHospitalLookActivity.class);
        ActivityController<BabyLeftHospitalLookActivity> lookController = controller;

        // saved without choosing a date: the label is not taken for one
        BabyLeftHospitalEditActivity edit = next(look, R.id.editButton, BabyLeftHospitalEditActivity.class);
        ((EditText) edit.findViewById(R.id.etWeight)).setText("3100");
        ((RadioButton) edit.findViewById(R.id.rbNourishmentTypeMixMilk)).setChecked(true);
        // Weight 3100 and mixed feeding are saved without any date.
        assertEquals("完了しました。", save(edit));
        back(lookController);
        assertEquals("", text(look, R.id.tvDateMessage));
        assertEquals("3100", text(look, R.id.weight));
        assertEquals("混合", text(look, R.id.nourishmentType));

        edit = next(look, R.id.editButton, BabyLeftHospitalEditActivity.class);
        // The editor shows the prompt again rather than a date.
        assertEquals("退院日を入力", text(edit, R.id.btnDateInput));
        assertTrue(((RadioButton) edit.findViewById(R.id.rbNourishmentTypeMixMilk)).isChecked());
        edit.findViewById(R.id.btnDateInput).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 4 is May and the button reads 2024/5/10.
        picker.updateDate(2024, 4, 10);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's confirm handling finish before the label is read.
        idle();
        assertEquals("2024/5/10", text(edit, R.id.btnDateInput));
        ((RadioButton) edit.findViewById(R.id.rbNourishmentTypeMotherMilk)).setChecked(true);
        assertEquals("完了しました。", save(edit));
        assertTrue(edit.isFinishing());

        back(lookController);
        // The saved date now appears, the weight is kept from the first save, and the feeding has
        // changed to breast milk.
        assertEquals("2024/5/10", text(look, R.id.tvDateMessage));
        assertEquals("3100", text(look, R.id.weight));
        assertEquals("母乳", text(look, R.id.nourishmentType));
    }

    @Test
    public void saveRefusedByTheServiceSaysSoAndStays() throws Exception {
        TestSupport.login();
        // Overwriting the saved hash makes the service refuse this account's requests.
        TestSupport.context().getSharedPreferences(TestSupport.context().getString(R.string.prefs_name), Context.MODE_PRIVATE)
                .edit().putString(TestSupport.context().getString(R.string.hashedPassword), "changed").commit();
        BabyBirthWeekEditActivity edit = load(Robolectric.buildActivity(BabyBirthWeekEditActivity.class,
                new Intent(TestSupport.context(), BabyBirthWeekEditActivity.class).putExtra("page", 1))).get();
        ((EditText) edit.findViewById(R.id.etAgeInDays)).setText("2");
        // The refusal is reported with the failure message, and the editor stays open for another
        // try.
        assertEquals("完了できませんでした。", save(edit));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void screensOpenedWithoutExtrasShowUp() throws Exception {
        TestSupport.login();
        // an intent that carries nothing, not even a page
        BabyBirthEditActivity birthEdit = Robolectric.buildActivity(BabyBirthEditActivity.class).setup().get();
        // Built with no intent extras at all, the birth editor does not finish itself.
        assertFalse(birthEdit.isFinishing());
        BabyInfoEditActivity infoEdit = Robolectric.buildActivity(BabyInfoEditActivity.class).setup().get();
        // The info editor opens with an empty name, and the birth look screen loads with empty
        // fields.
        assertEquals("", text(infoEdit, R.id.etName));
        BabyBirthLookActivity birthLook = load(Robolectric.buildActivity(BabyBirthLookActivity.class)).get();
        assertEquals("", text(birthLook, R.id.sex));
    }

    @Test
    public void rotatedScreensKeepTheirChild() throws Exception {
        String[] login = TestSupport.login();
        TestSupport.get("/mapp/saveBabyInfo.htm?", TestSupport.with(login, "page", "1", "babyName", "太郎"));
        TestSupport.get("/mapp/saveBabyInfo.htm?", TestSupport.with(login, "page", "2", "babyName", "花子"));

        ActivityController<BabyInfoActivity> info = open(2);
        // Recreating the page, as on rotation, reloads it; the wait is for that reload's dialog to
        // close.
        info.recreate();
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("花子", text(info.get(), R.id.name));
        info.get().findViewById(R.id.babyBirthWeekButton).performClick();
        // After recreation the buttons still pass page 2.
        assertEquals(2, shadowOf(info.get()).getNextStartedActivity().getIntExtra("page", 0));

        // edit, rotate, save: the second child is updated
        BabyInfoEditActivity edit = next(info.get(), R.id.editButton, BabyInfoEditActivity.class);
        ((EditText) edit.findViewById(R.id.etName)).setText("さくら");
        // The typed but unsaved name survives recreation of the editor, which is fetched again
        // from the controller.
        controller.recreate();
        edit = (BabyInfoEditActivity) controller.get();
        assertEquals("さくら", text(edit, R.id.etName));
        assertEquals("完了しました。", save(edit));
        // The save goes to the second child only.
        assertEquals("さくら", top(login).getJSONObject(1).getString("BABYNAME"));
        assertEquals("太郎", top(login).getJSONObject(0).getString("BABYNAME"));
    }

    @Test
    public void unsavedEditsSurviveLeavingAndComingBack() throws Exception {
        String[] login = TestSupport.login();
        // Both records exist for page 1 before the editors open.
        TestSupport.get("/mapp/saveBabyLeftHospital.htm?", TestSupport.with(login, "page", "1", "leftHospitalWeight", "3100", "milkKind", "0"));
        TestSupport.get("/mapp/saveBabyBirthWeek.htm?", TestSupport.with(login, "page", "1", "days", "3", "weight", "3000", "suck", "0", "jaundice", "0"));

        ActivityController<BabyLeftHospitalEditActivity> left = load(Robolectric.buildActivity(BabyLeftHospitalEditActivity.class,
                new Intent(TestSupport.context(), BabyLeftHospitalEditActivity.class).putExtra("page", 1)));
        // The editor loads the saved weight.
        assertEquals("3100", text(left.get(), R.id.etWeight));
        ((EditText) left.get().findViewById(R.id.etWeight)).setText("3200");
        ((RadioButton) left.get().findViewById(R.id.rbNourishmentTypeMixMilk)).setChecked(true);
        // Pausing and resuming must not reload over the typed weight and feeding choice.
        back(left);
        assertEquals("3200", text(left.get(), R.id.etWeight));
        assertTrue(((RadioButton) left.get().findViewById(R.id.rbNourishmentTypeMixMilk)).isChecked());

        ActivityController<BabyBirthWeekEditActivity> week = load(Robolectric.buildActivity(BabyBirthWeekEditActivity.class,
                new Intent(TestSupport.context(), BabyBirthWeekEditActivity.class).putExtra("page", 1)));
        assertEquals("3", text(week.get(), R.id.etAgeInDays));
        ((EditText) week.get().findViewById(R.id.etAgeInDays)).setText("4");
        back(week);
        assertEquals("4", text(week.get(), R.id.etAgeInDays));
        // The kept value is what gets saved: 4, not the loaded 3.
        assertEquals("完了しました。", save(week.get()));
        assertEquals("4", new JSONObject(TestSupport.get("/mapp/babyBirthWeekJSON.htm?", TestSupport.with(login, "page", "1"))).getString("DAYS"));
    }

    @Test
    public void aReplyThatIsNoRecordIsShownAsNothingLoaded() throws Exception {
        TestSupport.login();
        // Each subclass answers its load with the failure object instead of a record.
        Class<?>[] screens = {FailReplyWeekLook.class, FailReplyWeekEdit.class, FailReplyLeftLook.class, FailReplyLeftEdit.class};
        Activity[] shown = new Activity[screens.length];
        for (int i = 0; i < screens.length; i++) {
            @SuppressWarnings("unchecked")
            Class<Activity> screen = (Class<Activity>) screens[i];
            // The page extra is given as for a real child, so only the reply differs.
            shown[i] = load(Robolectric.buildActivity(screen, new Intent(TestSupport.context(), screen).putExtra("page", 1))).get();
        }
        assertEquals("", text(shown[0], R.id.ageInDays));
        assertEquals("", text(shown[1], R.id.etAgeInDays));
        assertEquals("", text(shown[2], R.id.weight));
        // A failure reply is treated like no record: fields stay empty and the date button shows
        // its prompt.
        assertEquals("退院日を入力", text(shown[3], R.id.btnDateInput));
        shown[3].findViewById(R.id.btnDateInput).performClick();
        // The date button still opens a picker, so no date was taken from the failure reply.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
    }

    @Test
    public void aLoadThatEndsAfterTheScreenClosedLeavesIt() throws Exception {
        String[] login = TestSupport.login();
        TestSupport.get("/mapp/saveBabyInfo.htm?", TestSupport.with(login, "page", "2", "babyName", "花子"));
        ActivityController<BabyInfoActivity> info;
        // The lock is the service state object, so the load reply cannot be produced until this
        // block has destroyed the screen.
        synchronized (System.getProperties().get(WebService.STATE_KEY)) {
            // the service answers only once the user has left the screen
            info = Robolectric.buildActivity(BabyInfoActivity.class, new Intent(TestSupport.context(), BabyInfoActivity.class)
                    .putExtra("page", 2).putExtra("position", 1)).setup();
            info.pause().stop().destroy();
        }
        // The reply did reach the activity's field, so the wait ends only after the late load has
        // run.
        TestSupport.waitUntil(() -> info.get().strMamaChildbirthInfo != null);
        TestSupport.settle();
        // The destroyed screen neither dismisses the loading dialog nor fills in the name.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
        assertEquals("", text(info.get(), R.id.name));
    }

    @Test
    public void photosWithoutAFilePathAreTakenUnturned() throws Exception {
        String[] login = TestSupport.login();
        BabyInfoEditActivity edit = Robolectric.buildActivity(BabyInfoEditActivity.class,
                new Intent(TestSupport.context(), BabyInfoEditActivity.class).putExtra("page", 1)).setup().get();
        // The two picks give images whose file path is unknown or refused, and the save still
        // sends a photo.
        TestSupport.pickImage(edit, Color.GREEN, TestSupport.Path.UNKNOWN);
        TestSupport.pickImage(edit, Color.RED, TestSupport.Path.REFUSED);
        assertEquals("完了しました。", save(edit));
        assertFalse(top(login).getJSONObject(0).getString("BABYIMAGE").isEmpty());

        BabyBirthEditActivity birth = Robolectric.buildActivity(BabyBirthEditActivity.class,
                new Intent(TestSupport.context(), BabyBirthEditActivity.class).putExtra("page", 1)).setup().get();
        ((RadioButton) birth.findViewById(R.id.rbSexTypeBoy)).setChecked(true);
        // The birth editor is held to the same rule for its photo.
        TestSupport.pickImage(birth, Color.BLUE, TestSupport.Path.UNKNOWN);
        TestSupport.pickImage(birth, Color.RED, TestSupport.Path.REFUSED);
        assertEquals("完了しました。", save(birth));
        assertFalse(top(login).getJSONObject(0).getString("BABYBIRTHIMAGE").isEmpty());
    }

    // --- the screens as a user goes through them

    /** The controller of the screen last opened by next(). */
    private ActivityController controller;

    /**
     * Position is always page minus one here, for example page 2 at position 1, and the page is
     * returned once its load has finished.
     */
    private static ActivityController<BabyInfoActivity> open(int page) throws Exception {
        // as BabyTopActivity opens a child's row
        return load(Robolectric.buildActivity(BabyInfoActivity.class, new Intent(TestSupport.context(), BabyInfoActivity.class)
                .putExtra("page", page).putExtra("position", page - 1)));
    }

    /**
     * Assumes each screen shows a dialog while it loads; the wait ends when the latest one is
     * hidden.
     */
    private static <T extends Activity> ActivityController<T> load(ActivityController<T> screen) throws Exception {
        screen.setup();
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    /** Taps a button and builds the screen it opens, once its data has come. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T next(Activity from, int button, Class<T> screen) throws Exception {
        // The click only records the intent; the screen is built from it here, so its extras are
        // exactly what the button passed.
        from.findViewById(button).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // controller is overwritten on every call, so tests copy it when they need an earlier
        // screen again.
        controller = load(Robolectric.buildActivity(screen, intent));
        return (T) controller.get();
    }

    /** Back on a screen that reloads when it shows again. */
    private static void back(ActivityController<?> screen) throws Exception {
        // Pausing and then resuming is enough to trigger the reload; the wait covers its loading
        // dialog.
        screen.pause().resume();
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps save, confirms, and returns the message shown; a success is confirmed with OK. */
    private static String save(Activity edit) throws Exception {
        edit.findViewById(R.id.saveButton).performClick();
        // The confirmation is the latest alert dialog right after the click.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("保存しますか？", shadowOf(confirm).getMessage().toString());
        // Confirming the question starts the save.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both outcomes start with 完了, so the wait covers success, 完了しました。, and refusal,
        // 完了できませんでした。.
        TestSupport.waitUntil(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("完了"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(done).getMessage().toString();
        // Only success is acknowledged, which lets the editor finish; a refusal dialog is left
        // open for the caller.
        if (message.equals("完了しました。")) {
            done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        return message;
    }

    private static JSONArray top(String[] login) throws Exception {
        // Returns one JSON object per child, in page order, as the tests index it.
        return new JSONArray(TestSupport.get("/mapp/babyTopJSON.htm?", login));
    }

    private static void idle() {
        // Runs everything already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity screen, int id) {
        // It works for buttons too, since Button is a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // --- screens whose load is answered with the failure object instead of a record

    static final String FAIL_REPLY = "{\"result\":\"fail\"}";

    /**
     * Because doGet is overridden, these screens never ask the service and always get the failure
     * object.
     */
    public static class FailReplyWeekLook extends BabyBirthWeekLookActivity {
        @Override public String doGet() { return FAIL_REPLY; }
    }

    public static class FailReplyWeekEdit extends BabyBirthWeekEditActivity {
        @Override public String doGet() { return FAIL_REPLY; }
    }

    public static class FailReplyLeftLook extends BabyLeftHospitalLookActivity {
        @Override public String doGet() { return FAIL_REPLY; }
    }

    public static class FailReplyLeftEdit extends BabyLeftHospitalEditActivity {
        @Override public String doGet() { return FAIL_REPLY; }
    }
}
