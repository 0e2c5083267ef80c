/*
 * Robolectric tests that drive the baby record screens (medical-check growth charts, sickness
 * records, hospital-stay diary and first-time records) against the service reached through
 * TestSupport.get. Each test logs in and seeds records either through that service or through the
 * screens. It then opens every activity from the intent the previous click started, fills the
 * form, presses save, answers the dialogs and checks both the views and the JSON the service
 * returns for page 1. The helpers share Robolectric's dialog shadows: save, delete and ok always
 * act on the latest alert dialog, so their calls must follow the order in which the screens show
 * dialogs. Rotation is simulated by recreating an activity through its ActivityController.
 */
package net.bralenex.namaeBabyNotebook;

import static net.bralenex.namaeBabyNotebook.TestSupport.get;
import static net.bralenex.namaeBabyNotebook.TestSupport.login;
import static net.bralenex.namaeBabyNotebook.TestSupport.waitUntil;
import static net.bralenex.namaeBabyNotebook.TestSupport.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The baby's medical checks with the growth charts, sickness records, hospital-stay diary and first-time records. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BabyRecordsTest {

    /**
     * Birth and childbirth data are seeded first; the day counts in the chart comments below are
     * measured from the childbirth date 2023/1/10, e.g. 2023/2/10 is day 31. Seven checks are then
     * entered through the look and edit screens, and the redrawn charts are probed for red pixels
     * at computed positions.
     */
    @Test
    public void medicalChecksFillTheGrowthCharts() throws Exception {
        String[] user = login();
        get("/mapp/saveBabyBirth.htm?", with(user, "page", "1", "sex", "1", "height", "50", "weight", "3000"));
        get("/mapp/saveMamaChildbirthInfo.htm?", with(user, "page", "1", "pregnantWeeks", "39",
                "childbirthDate", "2023/1/10 8:30", "childbirthTime", "510", "bleeding", "300"));
        // The charts screen is reached by clicking the info screen's button and building the
        // intent it started, so its extras are exactly those BabyInfoActivity passes.
        Activity info = Robolectric.buildActivity(BabyInfoActivity.class,
                new Intent().putExtra("page", 1).putExtra("position", 0)).setup().get();
        // The button is clicked only once the info screen has loaded its record.
        waitUntil(() -> ((BabyInfoActivity) info).babyRecord != null);
        info.findViewById(R.id.babyMedicalCheckButton).performClick();
        // The controller is kept so the charts screen can be paused and resumed later, which makes
        // it load the saved checks again.
        ActivityController<BabyMedicalCheckActivity> controller =
                Robolectric.buildActivity(BabyMedicalCheckActivity.class, shadowOf(info).getNextStartedActivity()).setup();
        BabyMedicalCheckActivity charts = controller.get();
        waitUntil(() -> charts.result != null);
        // A drawing taken before any check exists lets the later comparison show that the red
        // pixel is new and not part of the empty chart.
        Bitmap blank = draw(charts.graph0_12View);

        // Each row holds the label the look screen must show, then the date, height and weight to
        // enter; row i belongs to buttons[i].
        String[][] checks = {
                {"1ヶ月", "2023/2/10", "54.5", "4500"}, {"3~4ヶ月", "2023/5/10", "62", "6.5"},
                {"6~7ヶ月", "2023/8/10", "67", "7.8"}, {"9~10ヶ月", "2023/11/10", "71", "8.6"},
                {"1歳", "2024/1/12", "75", "9.4"}, {"1歳6ヶ月", "2024/7/10", "81", "10.6"}, {"2~6歳", "2025/1/10", "87", "12.0"}};
        int[] buttons = {R.id.babyMedicalCheck1Button, R.id.babyMedicalCheck2Button, R.id.babyMedicalCheck3Button,
                R.id.babyMedicalCheck4Button, R.id.babyMedicalCheck5Button, R.id.babyMedicalCheck6Button, R.id.babyMedicalCheck7Button};
        // Loop over all seven check buttons, from the first check through the 2~6 check.
        for (int i = 0; i < 7; i++) {
            charts.findViewById(buttons[i]).performClick();
            Activity look = next(charts, BabyMedicalCheckLookActivity.class);
            assertEquals(checks[i][0], text(look, R.id.tvMonth));
            look.findViewById(R.id.editButton).performClick();
            Activity edit = next(look, BabyMedicalCheckEditActivity.class);
            // The error dialog from this refused save is left open; pickDate below reads the
            // latest dialog, which is then the date picker it opens.
            if (i == 0) { // the date is required
                save(edit, "保存できませんでした。実施日を入力してください。");
            }
            pickDate(edit, R.id.btnDateMessage, checks[i][1]);
            ((EditText) edit.findViewById(R.id.etHeight)).setText(checks[i][2]);
            ((EditText) edit.findViewById(R.id.etWeight)).setText(checks[i][3]);
            save(edit, "完了しました。");
            // Dismissing the success dialog is expected to finish the edit screen.
            ok();
            assertTrue(edit.isFinishing());
        }
        // the 1-year check is shown and edited again
        charts.findViewById(R.id.babyMedicalCheck5Button).performClick();
        Activity look = next(charts, BabyMedicalCheckLookActivity.class);
        // The look screen fills its fields after loading, so the date is awaited before the other
        // fields are read.
        waitUntil(() -> "2024/1/12".equals(text(look, R.id.tvDateMessage)));
        assertEquals("75.0", text(look, R.id.height));
        // No chest value was entered for this check, so its field stays empty.
        assertEquals("", text(look, R.id.chest));
        look.findViewById(R.id.editButton).performClick();
        Activity edit = next(look, BabyMedicalCheckEditActivity.class);
        assertEquals("2024/1/12", text(edit, R.id.btnDateMessage));
        ((EditText) edit.findViewById(R.id.etBreastLength)).setText("46.5");
        save(edit, "完了しました。");
        String stored = get("/mapp/babyMedicalCheckJSON.htm?", with(user, "page", "1"));
        // The substring fixes both the field order and the number format: the height typed as "75"
        // comes back as 75.0. The JSON is passed as the failure message.
        assertTrue(stored, stored.contains("\"CHECKDATE\":\"2024/1/12\",\"HEIGHT\":75.0,\"WEIGHT\":9.4,\"CHEST\":46.5"));
        // Splitting on a key that occurs n times, never at the end, gives n + 1 pieces, so 8
        // pieces here mean 7 stored checks.
        assertEquals(7, stored.split("CHECKID").length - 1);

        // Pause and resume make the charts screen reload; the wait ends only once all seven checks
        // are back.
        controller.pause().resume();
        waitUntil(() -> charts.result != null && charts.result.size() == 7);
        // the 1-month check: day 31 of the first chart, 4.5 kg
        float density = charts.getResources().getDisplayMetrics().widthPixels / 320f;
        Bitmap drawn = draw(charts.graph0_12View);
        // Worked value: x = 18 + 31 × 0.67671 ≈ 38.98 and y = 30 + (14 − 4.5) × 24.8333 ≈ 265.92,
        // each multiplied by density and truncated by the int cast.
        int x = (int) ((18 + 31 * 0.6767123287671233) * density), y = (int) ((30 + (14 - 4.5) * 24.833333333333332) * density);
        assertNotEquals(blank.getPixel(x, y), drawn.getPixel(x, y));
        // 0xffff0000 is opaque pure red.
        assertEquals(0xffff0000, drawn.getPixel(x, y));
        // the 1-year check, past day 365, is pinned at day 365
        x = (int) ((18 + 365 * 0.6767123287671233) * density);
        // Worked value: 30 + (14 − 9.4) × 24.8333 ≈ 144.23 before scaling.
        y = (int) ((30 + (14 - 9.4) * 24.833333333333332) * density);
        assertEquals(0xffff0000, drawn.getPixel(x, y));
        // the 2~6 check: day 731 of the second chart, 87 cm
        drawn = draw(charts.graph1_6View);
        // Worked value: x = 18 + 82 + 0.113 ≈ 100.11 and, on the next line, y = 30 + 38 × 2.56667
        // ≈ 127.53, both then scaled.
        x = (int) ((18 + 82 + 0.11301369863013698) * density);
        y = (int) ((30 + (125 - 87) * 2.566666666666667) * density);
        assertEquals(0xffff0000, drawn.getPixel(x, y));
    }

    /**
     * Starts from an empty list and adds one full record and one carrying only a medicine. It then
     * checks the row labels and their order, edits the first record, deletes the second and reads
     * the result back from the service.
     */
    @Test
    public void sicknessRecordsAreListedAddedEditedAndDeleted() throws Exception {
        String[] user = login();
        ActivityController<BabySickActivity> controller = list(BabySickActivity.class);
        Activity list = controller.get();
        // The empty-list notice shows while no record exists.
        assertEquals(View.VISIBLE, list.findViewById(R.id.NoResistTextView).getVisibility());

        list.findViewById(R.id.sickRegistButton).performClick();
        Activity edit = next(list, BabySickEditActivity.class);
        pickDate(edit, R.id.btnDate, "2024/3/1");
        pickDate(edit, R.id.btnRecoveryDate, "2024/3/5");
        ((EditText) edit.findViewById(R.id.etSick)).setText("かぜ");
        ((EditText) edit.findViewById(R.id.etMedicine)).setText("シロップ");
        save(edit, "完了しました。");
        ok();
        // The second record gets no dates, so its row is expected to read 日付未入力.
        list.findViewById(R.id.sickRegistButton).performClick();
        edit = next(list, BabySickEditActivity.class);
        ((EditText) edit.findViewById(R.id.etMedicine)).setText("塗り薬");
        save(edit, "完了しました。");
        ok();
        assertTrue(edit.isFinishing());

        // The dated record is expected first and the undated one second.
        Button[] rows = refresh(controller, R.id.linearLayoutBabySick, 2);
        assertEquals("2024/3/1 かぜ", rows[0].getText().toString());
        assertEquals("日付未入力", rows[1].getText().toString());
        assertEquals(View.GONE, list.findViewById(R.id.NoResistTextView).getVisibility());
        rows[0].performClick();
        Activity look = next(list, BabySickLookActivity.class);
        assertEquals("2024/3/1", text(look, R.id.tvDateMessage));
        assertEquals("2024/3/5", text(look, R.id.tvRecoveryDateMessage));
        assertEquals("かぜ", text(look, R.id.sick));
        assertEquals("シロップ", text(look, R.id.medicine));
        look.findViewById(R.id.editButton).performClick();
        edit = next(look, BabySickEditActivity.class);
        // The edit screen opened from the look screen is prefilled with that record's recovery
        // date.
        assertEquals("2024/3/5", text(edit, R.id.btnRecoveryDate));
        ((EditText) edit.findViewById(R.id.etSick)).setText("インフルエンザ");
        save(edit, "完了しました。");

        rows = refresh(controller, R.id.linearLayoutBabySick, 2);
        assertEquals("2024/3/1 インフルエンザ", rows[0].getText().toString());
        rows[1].performClick();
        look = next(list, BabySickLookActivity.class);
        assertEquals("塗り薬", text(look, R.id.medicine));
        delete(look);
        assertTrue(look.isFinishing());
        // Only the row count matters here, so the returned rows are discarded.
        refresh(controller, R.id.linearLayoutBabySick, 1);
        String stored = get("/mapp/babySickJSON.htm?", with(user, "page", "1"));
        // startsWith shows the remaining record is first in the list and carries the edited name
        // and both dates.
        assertTrue(stored, stored.startsWith("[{\"DATEFROM\":\"2024/3/1\",\"DATETO\":\"2024/3/5\",\"SICK\":\"インフルエンザ\""));
    }

    /**
     * Calls the edit screen's delete listener directly on a record built from the service's data,
     * then expects the success message and an empty list.
     */
    @Test
    public void theSicknessEditScreensOwnDeleteRemovesTheRecord() throws Exception {
        // no button calls it, but it sends the login as the other requests do
        String[] user = login();
        get("/mapp/insertBabySick.htm?", with(user, "page", "1", "dateFrom", "2024/3/1", "dateTo", "", "sick", "かぜ", "drug", ""));
        // The greedy leading .* makes the group capture the last SICKID in the text; with the
        // single record seeded above that is its id. If nothing matches, replaceAll returns the
        // whole text unchanged.
        String id = get("/mapp/babySickJSON.htm?", with(user, "page", "1")).replaceAll("(?s).*\"SICKID\":(\\d+).*", "$1");
        // The keys mirror the JSON field names of a stored record and are handed over under the
        // resultMap extra the edit screen reads.
        HashMap<String, String> record = new HashMap<>();
        record.put("DATEFROM", "2024/3/1");
        record.put("DATETO", "");
        record.put("SICK", "かぜ");
        record.put("DRUG", "");
        record.put("SICKID", id);
        BabySickEditActivity edit = Robolectric.buildActivity(BabySickEditActivity.class,
                new Intent().putExtra("page", 1).putExtra("resultMap", record)).setup().get();
        // A null view is passed because the test calls the listener directly; ok() then answers
        // the confirmation dialog.
        edit.deleteListener.onClick(null);
        ok();
        waitUntil(() -> "完了しました。".equals(message()));
        assertEquals("[]", get("/mapp/babySickJSON.htm?", with(user, "page", "1")));
    }

    /**
     * Adds a dated entry and an undated one, edits the undated one to give it a date, deletes the
     * first and checks what the service still holds.
     */
    @Test
    public void hospitalStayDiaryIsListedAddedEditedAndDeleted() throws Exception {
        String[] user = login();
        ActivityController<BabyHospitalizedActivity> controller = list(BabyHospitalizedActivity.class);
        Activity list = controller.get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.NoResistTextView).getVisibility());
        for (String comment : new String[] {"入院しました", "ミルクをよく飲んだ"}) {
            list.findViewById(R.id.hospitalizedRegistButton).performClick();
            Activity edit = next(list, BabyHospitalizedEditActivity.class);
            // Only the first entry gets a date, so the second row must read 日付未入力.
            if (comment.startsWith("入院")) {
                pickDate(edit, R.id.btnDateInput, "2024/6/10");
            }
            ((EditText) edit.findViewById(R.id.comment)).setText(comment);
            save(edit, "完了しました。");
            ok();
            assertTrue(edit.isFinishing());
        }

        Button[] rows = refresh(controller, R.id.linearLayoutBabyHospitalized, 2);
        assertEquals("2024/6/10", rows[0].getText().toString());
        assertEquals("日付未入力", rows[1].getText().toString());
        rows[1].performClick();
        Activity look = next(list, BabyHospitalizedLookActivity.class);
        assertEquals("ミルクをよく飲んだ", text(look, R.id.comment));
        look.findViewById(R.id.editButton).performClick();
        Activity edit = next(look, BabyHospitalizedEditActivity.class);
        assertEquals("ミルクをよく飲んだ", text(edit, R.id.comment));
        // After this date is set the entries keep their positions: 2024/6/10 first, 2024/6/11
        // second.
        pickDate(edit, R.id.btnDateInput, "2024/6/11");
        save(edit, "完了しました。");

        rows = refresh(controller, R.id.linearLayoutBabyHospitalized, 2);
        assertEquals("2024/6/11", rows[1].getText().toString());
        rows[0].performClick();
        look = next(list, BabyHospitalizedLookActivity.class);
        assertEquals("2024/6/10", text(look, R.id.tvDateMessage));
        assertEquals("入院しました", text(look, R.id.comment));
        delete(look);
        refresh(controller, R.id.linearLayoutBabyHospitalized, 1);
        String stored = get("/mapp/babyHospitalizedJSON.htm?", with(user, "page", "1"));
        // After the delete only the 2024/6/11 entry remains, and it heads the list.
        assertTrue(stored, stored.startsWith("[{\"RECORDDATE\":\"2024/6/11\",\"COMMENT\":\"ミルクをよく飲んだ\""));
    }

    /**
     * Saves one record with a blue photo and one without, checks that the photo comes back decoded
     * and survives an edit, then removes it with the delete-image checkbox.
     */
    @Test
    public void firstTimeRecordsKeepTheirPhoto() throws Exception {
        String[] user = login();
        ActivityController<BabyFirstTimeActivity> controller = list(BabyFirstTimeActivity.class);
        Activity list = controller.get();
        list.findViewById(R.id.firstTimeRegistButton).performClick();
        Activity edit = next(list, BabyFirstTimeEditActivity.class);
        pickDate(edit, R.id.btnDate, "2024/2/14");
        ((EditText) edit.findViewById(R.id.etFirstDone)).setText("寝返り");
        ((EditText) edit.findViewById(R.id.etMemo)).setText("右向きに");
        // The blue image becomes this record's photo; the service later reports it as a
        // FIRSTTIMEIMAGE value beginning with img.
        TestSupport.pickImage(edit, Color.BLUE);
        save(edit, "完了しました。");
        ok();
        list.findViewById(R.id.firstTimeRegistButton).performClick();
        edit = next(list, BabyFirstTimeEditActivity.class);
        ((EditText) edit.findViewById(R.id.etFirstDone)).setText("声を出して笑った");
        save(edit, "完了しました。");
        ok();

        Button[] rows = refresh(controller, R.id.linearLayoutBabyFirstTime, 2);
        assertEquals("2024/2/14 寝返り", rows[0].getText().toString());
        // Unlike the other lists, an undated row here shows only the text, with no placeholder.
        assertEquals("声を出して笑った", rows[1].getText().toString());
        rows[0].performClick();
        Activity look = next(list, BabyFirstTimeLookActivity.class);
        assertEquals("2024/2/14", text(look, R.id.tvDateMessage));
        assertEquals("右向きに", text(look, R.id.memo));
        ImageView image = look.findViewById(R.id.imageView);
        // The photo is loaded asynchronously, so the test waits for a drawable first.
        waitUntil(() -> image.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(320, shown.getWidth());
        // Point (160, 100) is inside the 320-wide bitmap just checked.
        int pixel = shown.getPixel(160, 100); // the JPEG's blue
        // The loose thresholds allow for JPEG compression shifting the channels slightly away from
        // pure blue.
        assertTrue(Color.blue(pixel) > 240 && Color.red(pixel) < 16 && Color.green(pixel) < 16);
        look.findViewById(R.id.editButton).performClick();
        edit = next(look, BabyFirstTimeEditActivity.class);
        assertEquals("寝返り", text(edit, R.id.etFirstDone));
        ImageView stored = edit.findViewById(R.id.imageView);
        // The test waits for the edit screen to show the stored photo before saving; the JSON
        // check after the save expects the image name to still begin with img.
        waitUntil(() -> stored.getDrawable() != null);
        ((EditText) edit.findViewById(R.id.etMemo)).setText("左向きにも");
        save(edit, "完了しました。");
        String json = get("/mapp/babyFirstTimeJSON.htm?", with(user, "page", "1"));
        assertTrue(json, json.contains("\"COMMENT\":\"左向きにも\",\"FIRSTTIMEIMAGE\":\"img"));

        rows = refresh(controller, R.id.linearLayoutBabyFirstTime, 2);
        rows[1].performClick();
        look = next(list, BabyFirstTimeLookActivity.class);
        // The record saved without a photo hides the image view.
        assertEquals(View.GONE, look.findViewById(R.id.imageView).getVisibility());
        delete(look);
        // One row is left, and it is the record with the photo.
        rows = refresh(controller, R.id.linearLayoutBabyFirstTime, 1);
        // the photo is taken off
        rows[0].performClick();
        look = next(list, BabyFirstTimeLookActivity.class);
        look.findViewById(R.id.editButton).performClick();
        edit = next(look, BabyFirstTimeEditActivity.class);
        ((CheckBox) edit.findViewById(R.id.cbDeleteImage)).setChecked(true);
        save(edit, "完了しました。");
        json = get("/mapp/babyFirstTimeJSON.htm?", with(user, "page", "1"));
        // After the checkbox save the image field is empty while the memo is unchanged.
        assertTrue(json, json.contains("\"COMMENT\":\"左向きにも\",\"FIRSTTIMEIMAGE\":\"\""));
    }

    /**
     * A save the service refuses must leave the edit screen open with its input intact and nothing
     * stored.
     */
    @Test
    public void aRefusedSaveKeepsTheFormOpen() throws Exception {
        String[] user = login();
        // After login the saved hashed password is replaced with "stale"; the test then expects
        // the failure message, so the refusal comes from these credentials.
        TestSupport.context().getSharedPreferences(TestSupport.context().getString(R.string.prefs_name), 0).edit()
                .putString(TestSupport.context().getString(R.string.hashedPassword), "stale").commit();
        Activity edit = Robolectric.buildActivity(BabySickEditActivity.class, new Intent().putExtra("page", 1)).setup().get();
        ((EditText) edit.findViewById(R.id.etSick)).setText("かぜ");
        save(edit, "完了できませんでした。");
        ok();
        // The screen stays open, keeps the typed text, and the service list stays empty.
        assertFalse(edit.isFinishing());
        assertEquals("かぜ", text(edit, R.id.etSick));
        assertEquals("[]", get("/mapp/babySickJSON.htm?", with(user, "page", "1")));
    }

    /**
     * Every screen in the sickness and hospital-stay chains is recreated once before use, and the
     * edit must still update the existing record.
     */
    @Test
    public void rotatedSicknessAndHospitalStayScreensKeepTheirRecord() throws Exception {
        String[] user = login();
        get("/mapp/insertBabySick.htm?", with(user, "page", "1", "dateFrom", "2024/3/1", "dateTo", "", "sick", "かぜ", "drug", ""));
        // A single row after recreation shows that the page extra survived it.
        Activity list = rotate(list(BabySickActivity.class));
        LinearLayout rows = list.findViewById(R.id.linearLayoutBabySick);
        assertEquals(1, rows.getChildCount()); // the first child's records, not those of page 0
        rows.getChildAt(0).performClick();
        Activity look = rotated(list, BabySickLookActivity.class);
        assertEquals("かぜ", text(look, R.id.sick));
        look.findViewById(R.id.editButton).performClick();
        Activity edit = rotated(look, BabySickEditActivity.class);
        assertEquals("2024/3/1", text(edit, R.id.btnDate));
        ((EditText) edit.findViewById(R.id.etSick)).setText("インフルエンザ");
        save(edit, "完了しました。");
        String stored = stored(user, "babySick");
        // Two pieces mean exactly one SICKID, so the save updated the record rather than adding a
        // second one.
        assertTrue(stored, stored.contains("\"SICK\":\"インフルエンザ\"") && stored.split("SICKID").length == 2);

        get("/mapp/insertBabyHospitalized.htm?", with(user, "page", "1", "recordDate", "2024/6/10", "comment", "入院しました"));
        list = rotate(list(BabyHospitalizedActivity.class));
        ((LinearLayout) list.findViewById(R.id.linearLayoutBabyHospitalized)).getChildAt(0).performClick();
        look = rotated(list, BabyHospitalizedLookActivity.class);
        assertEquals("入院しました", text(look, R.id.comment));
        look.findViewById(R.id.editButton).performClick();
        edit = rotated(look, BabyHospitalizedEditActivity.class);
        ((EditText) edit.findViewById(R.id.comment)).setText("ミルクをよく飲んだ");
        save(edit, "完了しました。");
        stored = stored(user, "babyHospitalized");
        // As with sickness, a single BABYHOSPITALIZEDID shows the edit updated the entry in place.
        assertTrue(stored, stored.startsWith("[{\"RECORDDATE\":\"2024/6/10\",\"COMMENT\":\"ミルクをよく飲んだ\"")
                && stored.split("BABYHOSPITALIZEDID").length == 2);
    }

    /**
     * The same recreation check for the medical-check and first-time chains; the first-time edit
     * also picks images through two kinds of picker result.
     */
    @Test
    public void rotatedCheckAndFirstTimeScreensKeepTheirRecord() throws Exception {
        String[] user = login();
        get("/mapp/insertBabyMedicalCheck.htm?", with(user, "page", "1", "checkId", "1", "checkDate", "2023/2/10",
                "height", "54.5", "weight", "4.5", "chest", "", "head", ""));
        // rotate returns a plain Activity, so it is cast to reach result, which is filled again
        // after recreation.
        BabyMedicalCheckActivity charts = (BabyMedicalCheckActivity) rotate(list(BabyMedicalCheckActivity.class));
        waitUntil(() -> charts.result != null);
        assertEquals(1, charts.result.size());
        charts.findViewById(R.id.babyMedicalCheck1Button).performClick();
        Activity check = rotated(charts, BabyMedicalCheckLookActivity.class);
        waitUntil(() -> "2023/2/10".equals(text(check, R.id.tvDateMessage)));
        check.findViewById(R.id.editButton).performClick();
        Activity edit = rotated(check, BabyMedicalCheckEditActivity.class);
        ((EditText) edit.findViewById(R.id.etHeight)).setText("55");
        save(edit, "完了しました。");
        String stored = stored(user, "babyMedicalCheck");
        assertTrue(stored, stored.contains("\"CHECKDATE\":\"2023/2/10\",\"HEIGHT\":55.0,\"WEIGHT\":4.5"));

        get("/mapp/insertBabyFirstTime.htm?", with(user, "page", "1", "firstTimeDate", "2024/2/14", "firstTime", "寝返り", "comment", "右向きに"));
        Activity list = rotate(list(BabyFirstTimeActivity.class));
        LinearLayout rows = list.findViewById(R.id.linearLayoutBabyFirstTime);
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        Activity look = rotated(list, BabyFirstTimeLookActivity.class);
        assertEquals("右向きに", text(look, R.id.memo));
        look.findViewById(R.id.editButton).performClick();
        edit = rotated(look, BabyFirstTimeEditActivity.class);
        ((EditText) edit.findViewById(R.id.etMemo)).setText("左向きにも");
        TestSupport.pickImage(edit, Color.RED, TestSupport.Path.UNKNOWN); // the picker gives no file path
        TestSupport.pickImage(edit, Color.BLUE, TestSupport.Path.REFUSED);
        // After both picks the edit screen still shows a 320-wide bitmap.
        assertEquals(320, ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth());
        save(edit, "完了しました。");
        stored = stored(user, "babyFirstTime");
        // One FIRSTTIMEID and an image value beginning with img: the record was updated in place
        // and keeps a photo.
        assertTrue(stored, stored.startsWith("[{\"FIRSTTIMEDATE\":\"2024/2/14\",\"FIRSTTIME\":\"寝返り\",\"COMMENT\":\"左向きにも\",\"FIRSTTIMEIMAGE\":\"img")
                && stored.split("FIRSTTIMEID").length == 2);
    }

    /**
     * If the screen is recreated while a delete or save request is running, the result arriving
     * later must not open any new dialog.
     */
    @Test
    public void aResultComingBackAfterARotationShowsNoDialog() throws Exception {
        String[] user = login();
        get("/mapp/insertBabySick.htm?", with(user, "page", "1", "dateFrom", "", "dateTo", "", "sick", "かぜ", "drug", ""));
        Activity list = list(BabySickActivity.class).get();
        ((LinearLayout) list.findViewById(R.id.linearLayoutBabySick)).getChildAt(0).performClick();
        ActivityController<BabySickLookActivity> look =
                Robolectric.buildActivity(BabySickLookActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        // The delete button opens the confirmation that yesThenRotate answers.
        look.get().findViewById(R.id.deleteButton).performClick();
        int shown = yesThenRotate(look);
        // The service's contents show when the request has finished, since the recreated screen
        // gives no visible sign.
        waitUntil(() -> stored(user, "babySick").equals("[]"));
        TestSupport.settle();
        // An equal count means no dialog was shown after the recreation.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        ActivityController<BabyHospitalizedEditActivity> edit =
                Robolectric.buildActivity(BabyHospitalizedEditActivity.class, new Intent().putExtra("page", 1)).setup();
        ((EditText) edit.get().findViewById(R.id.comment)).setText("入院しました");
        edit.get().findViewById(R.id.saveButton).performClick();
        shown = yesThenRotate(edit);
        waitUntil(() -> stored(user, "babyHospitalized").contains("入院しました"));
        TestSupport.settle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /**
     * A list without any extras and an edit screen given an empty record must both open and work
     * as for a new record.
     */
    @Test
    public void screensOpenWithoutExtrasOrWithAnEmptyRecord() throws Exception {
        String[] user = login();
        // Built with no page extra at all; the list is expected to show the empty notice.
        Activity list = Robolectric.buildActivity(BabyHospitalizedActivity.class).setup().get();
        TestSupport.settle();
        assertEquals(View.VISIBLE, list.findViewById(R.id.NoResistTextView).getVisibility());
        // An empty resultMap makes the date button show its placeholder, and saving stores a new
        // record.
        Activity edit = Robolectric.buildActivity(BabySickEditActivity.class,
                new Intent().putExtra("page", 1).putExtra("resultMap", new HashMap<String, String>())).setup().get();
        assertEquals("日付を入力", text(edit, R.id.btnDate));
        ((EditText) edit.findViewById(R.id.etSick)).setText("かぜ");
        save(edit, "完了しました。");
        assertTrue(stored(user, "babySick").contains("\"SICK\":\"かぜ\""));
    }

    // --- helpers

    /** Opens the screen the last click started, as next() does, and turns the device. */
    private static Activity rotated(Activity from, Class<? extends Activity> expected) throws Exception {
        // Same intent check as next(), but the new screen is recreated before it is returned.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return rotate(Robolectric.buildActivity(expected.asSubclass(Activity.class), intent).setup());
    }

    /** Turns the device: the screen is built anew from its intent and its views' saved state. */
    private static Activity rotate(ActivityController<? extends Activity> controller) throws Exception {
        TestSupport.settle();
        // recreate destroys the activity and builds a new instance from the same intent and the
        // saved instance state.
        controller.recreate();
        TestSupport.settle();
        return controller.get();
    }

    /** Answers はい and turns the device while the request is under way; gives the dialogs shown so far. */
    private static int yesThenRotate(ActivityController<? extends Activity> controller) {
        // The latest alert dialog is the confirmation the caller's click just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Main-looper tasks are run one at a time, up to 10, until a ProgressDialog is the latest
        // dialog, so the request is running when the screen is recreated. If none appears within
        // 10 tasks, the method goes on anyway.
        for (int i = 0; i < 10 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The count is taken before recreating; callers compare it with the count after the
        // request ends.
        int shown = ShadowDialog.getShownDialogs().size();
        controller.recreate();
        return shown;
    }

    /** The first child's records of a list, as the service gives them. */
    private static String stored(String[] user, String list) {
        // Any failure is rethrown unchecked, so callers, including the waitUntil conditions, need
        // no handler.
        try {
            return get("/mapp/" + list + "JSON.htm?", with(user, "page", "1"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }


    /** A list screen started as BabyInfoActivity starts it, for the first child. */
    private static <T extends Activity> ActivityController<T> list(Class<T> type) throws Exception {
        // Page 1 selects the first child; the test at the rotated sickness list shows it differs
        // from page 0.
        ActivityController<T> controller = Robolectric.buildActivity(type, new Intent().putExtra("page", 1)).setup();
        TestSupport.settle();
        return controller;
    }

    /** Comes back to a list screen, waits for its rows to be built anew and checks how many there are. */
    private static Button[] refresh(ActivityController<?> controller, int layout, int count) throws Exception {
        // The first row is captured before the reload so that its replacement can be detected.
        LinearLayout rows = (LinearLayout) controller.get().findViewById(layout);
        View first = rows.getChildAt(0);
        controller.pause().resume();
        // Rows count as rebuilt once the first child is a different view. If the list was empty
        // before, first is null and any new child ends the wait.
        waitUntil(() -> rows.getChildCount() > 0 && rows.getChildAt(0) != first);
        assertEquals(count, rows.getChildCount());
        Button[] buttons = new Button[count];
        for (int i = 0; i < count; i++) {
            // Every row is expected to be a Button; any other view here fails the cast.
            buttons[i] = (Button) rows.getChildAt(i);
        }
        return buttons;
    }

    /** Presses delete, answers はい, waits for the success dialog and presses OK. */
    private static void delete(Activity look) throws Exception {
        // The first ok answers the confirmation; the second closes the success dialog.
        look.findViewById(R.id.deleteButton).performClick();
        ok();
        waitUntil(() -> "完了しました。".equals(message()));
        ok();
    }

    /**
     * Checks that the last started intent targets the expected screen, then builds it through its
     * full startup and lets pending work settle.
     */
    private static Activity next(Activity from, Class<? extends Activity> expected) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(expected.asSubclass(Activity.class), intent).setup().get();
        TestSupport.settle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Chooses y/m/d in the date picker the button opens. */
    private static void pickDate(Activity activity, int button, String date) {
        // DatePicker months are zero-based, hence the −1: "2024/3/1" becomes updateDate(2024, 2,
        // 1).
        String[] ymd = date.split("/");
        activity.findViewById(button).performClick();
        // The latest dialog is the picker the click just opened.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Presses save (or delete), answers はい and waits for the dialog with the given message. */
    private static void save(Activity activity, String message) throws Exception {
        // ok() then answers the confirmation this click opens.
        activity.findViewById(R.id.saveButton).performClick();
        ok();
        // The wait ends only when a showing dialog carries exactly the expected message, success
        // or error.
        waitUntil(() -> message.equals(message()));
    }

    private static void ok() {
        // Idling the main looper after the click lets the dismissal and any handlers it queued run
        // before the caller continues.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null is returned when no dialog exists or the latest one was dismissed, so waitUntil
        // keeps polling instead of matching an old message.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static Bitmap draw(View view) {
        // The bitmap is sized from the layout params, so the view needs fixed pixel sizes;
        // MATCH_PARENT (−1) would make createBitmap throw for a non-positive size.
        Bitmap bitmap = Bitmap.createBitmap(view.getLayoutParams().width, view.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
