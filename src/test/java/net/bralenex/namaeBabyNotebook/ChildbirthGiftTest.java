/*
 * Tests adding, listing, viewing, editing and deleting childbirth gifts against the stub web
 * service. Each test drives ChildbirthGiftActivity (the list), ChildbirthGiftEditActivity (add or
 * edit) and ChildbirthGiftLookActivity (one gift) with Robolectric. A screen is opened by taking
 * the intent the previous screen started and building the target activity from it. The tests check
 * the server's stored data through gifts() and the screen's answers through the latest alert
 * dialog's message. Saves and deletes wait for that message, and OK is tapped before the next
 * step. Re-listing happens through pause and resume, and some tests change records behind a
 * screen's back or recreate a screen to check what it keeps.
 */
package net.bralenex.namaeBabyNotebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class ChildbirthGiftTest {

    /**
     * Login data from setUp, passed with every direct call to the service.
     */
    private String[] login;

    @Before
    public void setUp() throws Exception {
        // The service URL is resolved before logging in, and each test then starts from a fresh
        // login.
        TestSupport.serviceUrl();
        login = TestSupport.login();
    }

    /** The whole job: two gifts added (one with a photo), listed, looked at, edited with a new photo, deleted. */
    @Test
    public void giftsAreAddedListedLookedAtEditedAndDeleted() throws Exception {
        ActivityController<ChildbirthGiftActivity> listController = Robolectric.buildActivity(ChildbirthGiftActivity.class).setup();
        ChildbirthGiftActivity list = listController.get();
        TextView none = list.findViewById(R.id.NoResistTextView);
        // A new user has no gifts, so the list shows its empty-list text once loading finishes.
        TestSupport.waitUntil(() -> none.getVisibility() == View.VISIBLE);
        WebView apps = list.findViewById(R.id.appsWebView);
        // The list screen also loads a bundled HTML page into its web view.
        assertEquals("file:///android_asset/apps.html", shadowOf(apps).getLastLoadedUrl());

        // first gift: every field and a photo
        list.findViewById(R.id.giftRegistButton).performClick();
        ChildbirthGiftEditActivity add = startNext(list, ChildbirthGiftEditActivity.class);
        // Opening from the register button passes no existing gift, which puts the edit screen in
        // add mode.
        assertNull(add.getIntent().getSerializableExtra("resultMap"));
        fill(add, "山田花子", "ベビー服", R.id.rbReturnGiftNonEnd);
        // The date picker's months start at 0, so (2024, 0, 5) is shown later as 2024/1/5.
        pickDate(add, 2024, 0, 5);
        TestSupport.pickImage(add, Color.RED);
        assertEquals("完了しました。", save(add));
        clickOk();
        assertTrue(add.isFinishing());

        // second gift: the date is forgotten (the screen sends none) and the first save is called off
        list.findViewById(R.id.giftRegistButton).performClick();
        ChildbirthGiftEditActivity add2 = startNext(list, ChildbirthGiftEditActivity.class);
        fill(add2, "佐藤一郎", "タオル", R.id.rbReturnGiftEnd);
        add2.findViewById(R.id.saveButton).performClick();
        // The first save's confirmation is answered with the negative button, so nothing is sent
        // and the server still holds only the first gift.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.settle();
        assertEquals(1, gifts().length());
        assertFalse(add2.isFinishing());
        assertEquals("完了しました。", save(add2));
        clickOk();

        // back on the list: both gifts, in the order they were added
        listController.pause().resume();
        ListView rows = list.findViewById(R.id.giftListView);
        TestSupport.waitUntil(() -> rows.getAdapter().getCount() == 2);
        assertEquals(View.GONE, none.getVisibility());
        View row0 = rows.getAdapter().getView(0, null, rows);
        // Each row field is a label, a full-width space and the value; the second gift has no
        // date, so its date row ends after the space.
        assertRow(row0, "頂いた方　山田花子", "頂いた日　2024/1/5", "品物名　ベビー服", "内祝い　未");
        assertRow(rows.getAdapter().getView(1, null, rows), "頂いた方　佐藤一郎", "頂いた日　", "品物名　タオル", "内祝い　済");
        ImageView rowImage = row0.findViewById(R.id.giftImageView);
        TestSupport.waitUntil(() -> rowImage.getDrawable() instanceof BitmapDrawable);
        // The stored image name from before the edit is kept to show later that a new photo
        // replaced it.
        String firstImage = gifts().getJSONObject(0).getString("GIFTIMAGE");

        // the first row opens its look screen
        rows.performItemClick(row0, 0, 0);
        ActivityController<ChildbirthGiftLookActivity> lookController = lookOf(list);
        ChildbirthGiftLookActivity look = lookController.get();
        TextView name = look.findViewById(R.id.name);
        TestSupport.waitUntil(() -> name.getText().length() > 0);
        assertEquals("山田花子", name.getText().toString());
        assertEquals("2024/1/5", text(look, R.id.tvDayMessage));
        assertEquals("ベビー服", text(look, R.id.giftName));
        assertEquals("未", text(look, R.id.returnGift));
        ImageView lookImage = look.findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, lookImage.getVisibility());
        TestSupport.waitUntil(() -> lookImage.getDrawable() instanceof BitmapDrawable);

        // edit: the screen opens on the gift; a new photo replaces the old one
        look.findViewById(R.id.editButton).performClick();
        ChildbirthGiftEditActivity edit = startNext(look, ChildbirthGiftEditActivity.class);
        assertEquals("山田花子", text(edit, R.id.etName));
        // In edit mode the date button shows the stored date as its text.
        assertEquals("2024/1/5", text(edit, R.id.btnDayMessage));
        assertTrue(((RadioButton) edit.findViewById(R.id.rbReturnGiftNonEnd)).isChecked());
        ((EditText) edit.findViewById(R.id.etPresentName)).setText("ベビー服と帽子");
        ((RadioButton) edit.findViewById(R.id.rbReturnGiftEnd)).setChecked(true);
        TestSupport.pickImage(edit, Color.BLUE);
        assertEquals("完了しました。", save(edit));
        clickOk();
        assertTrue(edit.isFinishing());

        // Resuming the look screen reloads the gift, so the edited item name appears once the
        // fetch completes.
        lookController.pause().resume();
        TestSupport.waitUntil(() -> text(look, R.id.giftName).equals("ベビー服と帽子"));
        assertEquals("済", text(look, R.id.returnGift));
        JSONObject first = gifts().getJSONObject(0);
        // A new, non-empty image name proves the photo was replaced, not kept or cleared.
        assertNotEquals(firstImage, first.getString("GIFTIMAGE"));
        assertTrue(first.getString("GIFTIMAGE").length() > 0);
        // Editing changed the first record in place; the count is still two.
        assertEquals(2, gifts().length());

        // delete the first gift from its look screen
        look.findViewById(R.id.deleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete runs in the background, so the test waits for the done message rather than
        // reading it at once.
        TestSupport.waitUntil(() -> "完了しました。".equals(message()));
        clickOk();
        assertTrue(look.isFinishing());

        listController.pause().resume();
        TestSupport.waitUntil(() -> rows.getAdapter().getCount() == 1);
        assertRow(rows.getAdapter().getView(0, null, rows), "頂いた方　佐藤一郎", "頂いた日　", "品物名　タオル", "内祝い　済");
        // Only the second gift remains, now at index 0.
        assertEquals("佐藤一郎", gifts().getJSONObject(0).getString("NAME"));
    }

    /** Ticking "delete the image" clears the photo; deleting the only gift leaves the list empty. */
    @Test
    public void photoDeletedThenLastGiftDeletedLeavesAnEmptyList() throws Exception {
        ActivityController<ChildbirthGiftActivity> listController = Robolectric.buildActivity(ChildbirthGiftActivity.class).setup();
        ChildbirthGiftActivity list = listController.get();
        list.findViewById(R.id.giftRegistButton).performClick();
        ChildbirthGiftEditActivity add = startNext(list, ChildbirthGiftEditActivity.class);
        fill(add, "鈴木", "絵本", R.id.rbReturnGiftNonEnd);
        TestSupport.pickImage(add, Color.GREEN);
        assertEquals("完了しました。", save(add));
        clickOk();

        listController.pause().resume();
        ListView rows = list.findViewById(R.id.giftListView);
        TestSupport.waitUntil(() -> rows.getAdapter().getCount() == 1);
        // After settling, the list has laid out its one row, so a real child view exists to tap.
        TestSupport.settle();
        assertEquals(1, rows.getChildCount());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ActivityController<ChildbirthGiftLookActivity> lookController = lookOf(list);
        ChildbirthGiftLookActivity look = lookController.get();
        TestSupport.waitUntil(() -> text(look, R.id.name).equals("鈴木"));
        assertEquals(View.VISIBLE, look.findViewById(R.id.imageView).getVisibility());

        look.findViewById(R.id.editButton).performClick();
        ChildbirthGiftEditActivity edit = startNext(look, ChildbirthGiftEditActivity.class);
        ((CheckBox) edit.findViewById(R.id.cbDeleteImage)).setChecked(true);
        assertEquals("完了しました。", save(edit));
        clickOk();
        // The delete-image checkbox makes the save store an empty image name.
        assertEquals("", gifts().getJSONObject(0).getString("GIFTIMAGE"));
        lookController.pause().resume();
        // Without a photo the look screen hides its image view.
        TestSupport.waitUntil(() -> look.findViewById(R.id.imageView).getVisibility() == View.GONE);
        assertEquals("絵本", text(look, R.id.giftName));

        look.findViewById(R.id.deleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> "完了しました。".equals(message()));
        clickOk();
        listController.pause().resume();
        TextView none = list.findViewById(R.id.NoResistTextView);
        TestSupport.waitUntil(() -> none.getVisibility() == View.VISIBLE);
        TestSupport.settle();
        assertEquals(0, rows.getAdapter().getCount());
        // The list reports no items and lays out no row views.
        assertEquals(0, rows.getChildCount());
        assertEquals(0, gifts().length());
    }

    /** A gift removed elsewhere while its look screen is open can be neither deleted nor saved; the screens stay. */
    @Test
    public void giftRemovedElsewhereIsNeitherDeletedNorSaved() throws Exception {
        // The gift is inserted straight through the service, so the look screen is opened by
        // position 0 alone; returnFlg 1 shows the same mark as the returned radio button.
        TestSupport.get("/mapp/insertChildbirthGift.htm?", TestSupport.with(login,
                "name", "田中", "giftDate", "2024/3/9", "item", "商品券", "returnFlg", "1"));
        String id = gifts().getJSONObject(0).getString("CHILDBIRTHGIFTID");
        ChildbirthGiftLookActivity look = Robolectric.buildActivity(ChildbirthGiftLookActivity.class,
                new Intent().putExtra("position", 0)).setup().get();
        TestSupport.waitUntil(() -> text(look, R.id.name).equals("田中"));
        assertEquals("済", text(look, R.id.returnGift));
        // The record is deleted behind the open look screen, which still shows it.
        TestSupport.get("/mapp/deleteChildbirthGift.htm?", TestSupport.with(login, "childbirthGiftId", id));

        look.findViewById(R.id.deleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting a record that no longer exists ends with the failure message, and the look
        // screen stays open.
        TestSupport.waitUntil(() -> "完了できませんでした。".equals(message()));
        clickOk();
        assertFalse(look.isFinishing());

        look.findViewById(R.id.editButton).performClick();
        ChildbirthGiftEditActivity edit = startNext(look, ChildbirthGiftEditActivity.class);
        ((EditText) edit.findViewById(R.id.etPresentName)).setText("図書カード");
        assertEquals("完了できませんでした。", save(edit));
        clickOk();
        // Saving the edit fails the same way, and the empty list shows the save did not add the
        // gift as new.
        assertFalse(edit.isFinishing());
        assertEquals(0, gifts().length());
    }

    /** A gift edited across a rotation is saved over the same record, not added a second time. */
    @Test
    public void giftEditedAcrossARotationIsUpdatedNotAddedAgain() throws Exception {
        TestSupport.get("/mapp/insertChildbirthGift.htm?", TestSupport.with(login,
                "name", "田中", "giftDate", "2024/3/9", "item", "商品券", "returnFlg", "1"));
        ChildbirthGiftLookActivity look = Robolectric.buildActivity(ChildbirthGiftLookActivity.class,
                new Intent().putExtra("position", 0)).setup().get();
        TestSupport.waitUntil(() -> text(look, R.id.name).equals("田中"));
        look.findViewById(R.id.editButton).performClick();
        ActivityController<ChildbirthGiftEditActivity> controller =
                Robolectric.buildActivity(ChildbirthGiftEditActivity.class, shadowOf(look).getNextStartedActivity()).setup();
        ((EditText) controller.get().findViewById(R.id.etPresentName)).setText("図書カード");

        // Recreating the edit screen must keep the loaded gift and the unsaved item text.
        controller.recreate();
        ChildbirthGiftEditActivity edit = controller.get();
        assertEquals("田中", text(edit, R.id.etName));
        assertEquals("2024/3/9", text(edit, R.id.btnDayMessage));
        assertEquals("図書カード", text(edit, R.id.etPresentName));
        assertEquals("完了しました。", save(edit));
        JSONArray all = gifts();
        // One record, with the new item and the old date, shows the save updated the existing
        // gift.
        assertEquals(1, all.length());
        assertEquals("図書カード", all.getJSONObject(0).getString("ITEM"));
        assertEquals("2024/3/9", all.getJSONObject(0).getString("GIFTDATE"));
    }

    /** A rotated look screen still shows the gift that was tapped, and deletes that one. */
    @Test
    public void rotatedLookScreenShowsAndDeletesTheTappedGift() throws Exception {
        TestSupport.get("/mapp/insertChildbirthGift.htm?", TestSupport.with(login,
                "name", "田中", "giftDate", "2024/3/9", "item", "商品券", "returnFlg", "1"));
        TestSupport.get("/mapp/insertChildbirthGift.htm?", TestSupport.with(login,
                "name", "佐藤", "giftDate", "2024/4/1", "item", "タオル", "returnFlg", "0"));
        // Position 1 is the second gift inserted.
        ActivityController<ChildbirthGiftLookActivity> controller = Robolectric.buildActivity(ChildbirthGiftLookActivity.class,
                new Intent().putExtra("position", 1)).setup();
        TestSupport.waitUntil(() -> text(controller.get(), R.id.name).equals("佐藤"));

        controller.recreate();
        ChildbirthGiftLookActivity look = controller.get();
        // After recreation the fields refill asynchronously, so the test waits for any name before
        // checking it is still the second gift.
        TestSupport.waitUntil(() -> text(look, R.id.name).length() > 0);
        assertEquals("佐藤", text(look, R.id.name));
        assertEquals("タオル", text(look, R.id.giftName));

        look.findViewById(R.id.deleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> "完了しました。".equals(message()));
        // The delete removed the shown gift, leaving the first one.
        assertEquals(1, gifts().length());
        assertEquals("田中", gifts().getJSONObject(0).getString("NAME"));
    }

    /** A picked photo whose file path the media store doesn't know is still shown and saved. */
    @Test
    public void photoWithoutAFilePathIsShownAndSaved() throws Exception {
        ChildbirthGiftEditActivity add = Robolectric.buildActivity(ChildbirthGiftEditActivity.class).setup().get();
        fill(add, "鈴木", "絵本", R.id.rbReturnGiftNonEnd);
        // Two picks, first with a path the media store doesn't know and then with one it refuses;
        // the second pick replaces the first, and either way a bitmap is shown.
        TestSupport.pickImage(add, Color.GREEN, TestSupport.Path.UNKNOWN);
        TestSupport.pickImage(add, Color.RED, TestSupport.Path.REFUSED);
        assertTrue(((ImageView) add.findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable);
        assertEquals("完了しました。", save(add));
        assertTrue(gifts().getJSONObject(0).getString("GIFTIMAGE").length() > 0);
    }

    /** A look screen that comes back after its gift was removed elsewhere keeps what it showed. */
    @Test
    public void lookScreenBackAfterItsGiftWasRemovedElsewhereStays() throws Exception {
        TestSupport.get("/mapp/insertChildbirthGift.htm?", TestSupport.with(login,
                "name", "田中", "giftDate", "2024/3/9", "item", "商品券", "returnFlg", "1"));
        String id = gifts().getJSONObject(0).getString("CHILDBIRTHGIFTID");
        ActivityController<ChildbirthGiftLookActivity> controller = Robolectric.buildActivity(ChildbirthGiftLookActivity.class,
                new Intent().putExtra("position", 0)).setup();
        ChildbirthGiftLookActivity look = controller.get();
        TestSupport.waitUntil(() -> text(look, R.id.name).equals("田中"));
        TestSupport.get("/mapp/deleteChildbirthGift.htm?", TestSupport.with(login, "childbirthGiftId", id));

        controller.pause().resume();
        // The dialog shown on resume is the one that loads the gift again; the test waits for it
        // to close.
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        TestSupport.waitUntil(() -> !loading.isShowing());
        // The reload found no record, yet the screen keeps the name it showed and stays open.
        assertEquals("田中", text(look, R.id.name));
        assertFalse(look.isFinishing());
    }

    private JSONArray gifts() throws Exception {
        // The service's list of the user's gifts, in stored order, each with fields such as NAME,
        // ITEM, GIFTDATE, GIFTIMAGE and CHILDBIRTHGIFTID.
        return new JSONArray(TestSupport.get("/mapp/childbirthGiftJSON.htm?", login));
    }

    /**
     * Takes the intent the from screen started, checks it targets type and builds that screen to
     * its resumed state.
     */
    private static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Like startNext but returns the controller, so the tests can later pause, resume or recreate
     * the look screen.
     */
    private static ActivityController<ChildbirthGiftLookActivity> lookOf(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(ChildbirthGiftLookActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ChildbirthGiftLookActivity.class, next).setup();
    }

    private static void fill(Activity edit, String name, String item, int returnButton) {
        ((EditText) edit.findViewById(R.id.etName)).setText(name);
        ((EditText) edit.findViewById(R.id.etPresentName)).setText(item);
        ((RadioButton) edit.findViewById(returnButton)).setChecked(true);
    }

    /**
     * Opens the picker from the date button, sets the date on it and confirms with the positive
     * button.
     */
    private static void pickDate(Activity edit, int year, int month, int day) {
        edit.findViewById(R.id.btnDayMessage).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps save, answers the confirmation with yes and returns the message the screen then shows. */
    private static String save(Activity edit) throws Exception {
        edit.findViewById(R.id.saveButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The success and the failure message both begin with the same prefix, so this wait ends
        // on either and the caller compares the full text.
        TestSupport.waitUntil(() -> message() != null && message().startsWith("完了"));
        return message();
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown yet or the latest one has no message, which keeps the
        // waits polling.
        CharSequence message = dialog == null ? null : shadowOf(dialog).getMessage();
        return message == null ? null : message.toString();
    }

    private static void clickOk() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pending work started by OK, such as finishing the screen, is allowed to run before the
        // next step.
        TestSupport.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Compares the four text fields of one list row against the full expected strings, labels
     * included.
     */
    private static void assertRow(View row, String name, String date, String item, String returned) {
        assertEquals(name, ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals(date, ((TextView) row.findViewById(R.id.dateTextView)).getText().toString());
        assertEquals(item, ((TextView) row.findViewById(R.id.itemTextView)).getText().toString());
        assertEquals(returned, ((TextView) row.findViewById(R.id.returnTextView)).getText().toString());
    }
}
