/*
 * Tests how a survey is saved to and opened from its own text file and how it is exported to other
 * text and vector formats, driving the Survey and ImportExport activities the way a user would.
 * Each test builds a known survey in the database, opens Survey, clicks a menu item and then
 * answers the PICK_FILE intent ImportExport starts by handing back a file Uri. Opening reads the
 * file on another thread, so the helpers poll with bounded waits until the picker or the finish
 * shows up. They then forward ImportExport's result to Survey so it reloads its points. The checks
 * compare stored points, the shown list and the written file text against values worked out from
 * the fixed survey.
 */
package com.lanroto.qave;

import static com.lanroto.qave.UserSteps.idle;
import static com.lanroto.qave.UserSteps.openSurvey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanroto.qave.activity.ImportExport;
import com.lanroto.qave.activity.Main;
import com.lanroto.qave.activity.Survey;
import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.PathPoint;
import com.lanroto.qave.data.format.Default;
import com.lanroto.qave.data.format.Therion;
import com.lanroto.qave.data.format.VectorGraphic;
import com.lanroto.qave.fragment.Graphic;
import com.lanroto.qave.db.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Save, open and export a survey: Survey's menu, ImportExport, OI File Manager's result, data/format. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

    /**
     * Shared by the helpers, which open it just around each read or write and close it again, so
     * the activities under test can use the database in between.
     */
    private DataSource db;

    @Before
    public void setUp() {
        // These statics outlive a single test, so each is set to a known value before every test;
        // otherwise a selection, tab, angle or export setting left by one test would change the
        // numbers asserted in the next.
        Main.selectedCave = -1L;
        Survey.surveyId = 0;
        Survey.selectedTab = 0;
        Graphic.angle = 0;
        // Tests that need another export scale put it into the default shared preferences rather
        // than changing this field.
        VectorGraphic.exportScale = 4;
        Therion.flattenTh2Lines = false;
        // The DataSource is created here but not opened; every helper opens and closes it itself.
        db = new DataSource(RuntimeEnvironment.getApplication());
    }

    /** A survey with shots 0-1-2, a branch 1-1.1, two splays at 1, LRUD at 1, and a sketch line and symbol in plan (and a label) and in extended elevation. */
    private long makeSurvey(long caveId) {
        // The survey date is the current time; exportsCompassDateMonthFirst passes a fixed
        // Calendar instead.
        return makeSurvey(caveId, Calendar.getInstance());
    }

    private long makeSurvey(long caveId, Calendar date) {
        db.open();
        long survey = db.createSurvey(date, "Ann", "trip", caveId);
        // createSurvey makes station 0 itself (the "->0" row in every stored list); its uid is the
        // parent of the first shot.
        long p0 = db.getParentUid("0", survey);
        // Shot 0>1 of 10 m, azimuth 90, level; with the second flag true it is a shot, and its uid
        // anchors the LRUD and every later point.
        long p1 = db.createMeasurePoint(survey, p0, "1", "", 10, 90, 0, 0, false, true, false);
        db.createMeasurePointLRUD(p1, 1, 2, 3, 4);
        // Station 2 carries the description "pit", which the saved file writes on a "###" line
        // after its row and the Therion export writes as a comment.
        db.createMeasurePoint(survey, p1, "2", "pit", 5, 180, -30, 0, false, true, false);
        db.createMeasurePoint(survey, p1, "1.1", "", 4, 0, 10, 0, false, true, false);
        // Same start and end name as station 1 with the second flag false: these two become the
        // splays, saved with an empty end and exported as "-", "." or "1a"/"1b".
        db.createMeasurePoint(survey, p1, "1", "", 2, 0, 0, 0, false, false, false);
        db.createMeasurePoint(survey, p1, "1", "", 3, 270, 45, 0, false, false, false);
        // Plan sketch in sketch units that exports treat as metres from the first station: at
        // 1:500, point (1, 1) becomes 2 mm right and 2 mm down of station 0.
        db.createDraw(new ArrayList<>(Arrays.asList(new PathPoint(0, 0), new PathPoint(1, 1), new PathPoint(2, 1), new PathPoint(3, 0))), -1, survey, 1, 0xFF0000FF);
        db.createSymbol("<entrance>", -1, survey, new PathPoint(1, 2), 0);
        db.createSymbol("Sump", -1, survey, new PathPoint(3, 3), 0);
        // The extended-elevation sketch that the exports draw dashed in green; 361 is passed
        // through unchanged.
        db.createDraw(new ArrayList<>(Arrays.asList(new PathPoint(0, 0), new PathPoint(3, -1))), 361, survey, 2, 0xFF00FF00);
        db.createSymbol("<clay>", 361, survey, new PathPoint(2, -2), 0);
        db.close();
        return survey;
    }

    /** The menu item, and the ImportExport built from the intent it started. */
    private static ImportExport startImportExport(Survey survey, int menuItem) {
        // The menu item starts ImportExport with a plain intent; that intent is taken back from
        // the shadow and used to build ImportExport by hand, since no real activity is launched.
        shadowOf(survey).clickMenuItem(menuItem);
        idle();
        Intent intent = shadowOf(survey).getNextStartedActivity();
        // visible() attaches the window so the buttons can be clicked; idle() then runs anything
        // ImportExport posted during start-up.
        ImportExport importExport = Robolectric.buildActivity(ImportExport.class, intent).setup().visible().get();
        idle();
        return importExport;
    }

    /** OI File Manager's answer (the picked file) to the pick intent ImportExport started with requestCode. */
    private static void pick(Activity activity, int requestCode, File file) throws InterruptedException {
        // nextPicker is needed because the picker may be started late by the reader thread and
        // other started intents may come first.
        answer(activity, nextPicker(activity), requestCode, file);
    }

    private static void answer(Activity activity, ShadowActivity.IntentForResult picker, int requestCode, File file) {
        assertEquals("org.openintents.action.PICK_FILE", picker.intent.getAction());
        assertEquals(requestCode, picker.requestCode);
        // The result carries only the file Uri in its data, as a file manager's answer would;
        // RESULT_OK is what makes ImportExport go on with the file.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /** Survey's "open" menu item (confirmed when asked): the intent it started for request 402. */
    private static Intent startOpen(Survey survey) {
        shadowOf(survey).clickMenuItem(R.id.action_read_data);
        idle();
        // The confirmation shows only when the survey already holds data; with no dialog the code
        // goes straight on to the started intent.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        if (ask != null && ask.isShowing()) {
            assertEquals(survey.getString(R.string.confirm_open_file), shadowOf(ask).getMessage().toString());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // After confirming, Survey starts ImportExport for a result with request code 402 and also
        // puts 402 as the "actionType" extra, which tells ImportExport to open rather than save or
        // export.
        ShadowActivity.IntentForResult started = shadowOf(survey).getNextStartedActivityForResult();
        assertEquals(402, started.requestCode);
        assertEquals(402, started.intent.getIntExtra("actionType", 0));
        return started.intent;
    }

    /** Opens file into the survey shown, and hands ImportExport's result back to Survey. */
    private static void openFile(Survey survey, File file) throws InterruptedException {
        Intent started = startOpen(survey);
        // The picked file is answered with request code 400, the code ImportExport uses when
        // choosing a file to open.
        ImportExport open = Robolectric.buildActivity(ImportExport.class, started).setup().visible().get();
        idle();
        pick(open, 400, file);
        // The file is read off the main thread, so the finish and the result intent exist only
        // after awaitFinish returns.
        awaitFinish(open);
        assertEquals(Activity.RESULT_OK, shadowOf(open).getResultCode());
        // Forwarding the result by hand with the original intent stands in for the system
        // returning it; Survey reloads its points list only then.
        shadowOf(survey).receiveResult(started, Activity.RESULT_OK, shadowOf(open).getResultIntent());
        idle();
    }

    /** Survey's export menu item, the format button, and the picked name. */
    private static void export(Survey survey, int button, String name) throws InterruptedException {
        ImportExport export = startImportExport(survey, R.id.action_export);
        // The export layout is visible only for the export action, so this also checks that the
        // menu item passed the right action.
        assertEquals(View.VISIBLE, export.findViewById(R.id.export).getVisibility());
        export.findViewById(button).performClick();
        // Export and save pick with request code 401; the name given has no extension, and the
        // export adds the format's own extension.
        pick(export, 401, file(name));
        assertEquals(export.getString(R.string.data_saved), toast());
        assertTrue(export.isFinishing());
    }

    /**
     * The failure message prints both texts in full, so a mismatch in a long export can be read
     * from the test report.
     */
    private static void assertContains(String text, String part) {
        assertTrue("expected\n" + part + "\nin\n" + text, text.contains(part));
    }

    private static File file(String name) {
        // Every file lives in the application's files directory, so tests can write inputs there
        // and read the exports back.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The pick intent ImportExport started, taken within a bounded wait (the reader thread may start it); older starts are passed over. */
    private static ShadowActivity.IntentForResult nextPicker(Activity activity) throws InterruptedException {
        // At most 500 rounds of about 10 ms, about five seconds, before the test fails with "no
        // picker started".
        for (int i = 0; i < 500; i++) {
            idle();
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && "org.openintents.action.PICK_FILE".equals(next.intent.getAction())) {
                idle();
                return next;
            }
            // A started intent that is not the picker is dropped and the loop polls again at once;
            // it sleeps only when nothing has been started yet.
            if (next == null) Thread.sleep(10);
        }
        throw new AssertionError("no picker started");
    }

    /** Waits (bounded) until the reader thread has finished the activity. */
    private static void awaitFinish(Activity activity) throws InterruptedException {
        // Same bound as nextPicker: up to 500 rounds of 10 ms, idling the main looper so the
        // thread's posted finish can run.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue(activity.isFinishing());
    }

    /** Each point as "start>end distance azimuth inclination shot/splay description". */
    private static List<String> describe(List<MeasurePoint> points) {
        // A splay has an empty end, as in "1> 2.0 0.0 0.0 splay ", and station 0 an empty start,
        // as in "->0 0.0 0.0 0.0 shot ".
        List<String> rows = new ArrayList<>();
        for (MeasurePoint p : points) {
            rows.add(p.getStart() + ">" + p.getEnd() + " " + p.getDistance() + " " + p.getAzimuth() + " "
                    + p.getInclination() + " " + (p.isShotTo() ? "shot" : "splay") + " " + p.getDescription());
        }
        return rows;
    }

    private List<String> storedPoints(long surveyId) {
        db.open();
        // Rows come in the order getMeasuresForSurvey returns them, so comparing two such lists
        // checks the order as well as the values.
        List<String> rows = describe(db.getMeasuresForSurvey(surveyId));
        db.close();
        return rows;
    }

    private long createCave(String name) {
        db.open();
        // The cave has empty texts, -1000 for both numbers and NaN; only its id and the name,
        // which the exports use, matter here.
        long id = db.createCave(name, "", "", -1000, -1000, Double.NaN, null).getId();
        db.close();
        return id;
    }

    private static String toast() {
        // Only the latest toast is read, so each check must follow the action that shows its
        // message.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void savesSurvey() throws Exception {
        long surveyId = makeSurvey(createCave("Alpha"));
        Survey survey = openSurvey(0, 1).get();

        // The save menu item starts the same ImportExport activity; here the file name is asked
        // for straight away, with no format button.
        ImportExport save = startImportExport(survey, R.id.action_save_data);
        pick(save, 401, file("trip"));
        String p = surveyId + ".";
        // Each row is start, from, to, shot flag, distance, azimuth and inclination, with tabs and
        // a trailing tab; names carry the survey id and a dot as prefix, and splays have an empty
        // to field. Station 2's description follows its row on its own "###" line.
        assertEquals("prefix:" + surveyId + "\n"
                + p + "0\t-\t" + p + "0\ttrue\t0.0\t0.0\t0.0\t\n"
                + p + "1\t" + p + "0\t" + p + "1\ttrue\t10.0\t90.0\t0.0\t\n"
                + p + "1\t" + p + "1\t\tfalse\t2.0\t0.0\t0.0\t\n"
                + p + "1\t" + p + "1\t\tfalse\t3.0\t270.0\t45.0\t\n"
                + p + "2\t" + p + "1\t" + p + "2\ttrue\t5.0\t180.0\t-30.0\t\n"
                + "###pit\n"
                + p + "1.1\t" + p + "1\t" + p + "1.1\ttrue\t4.0\t0.0\t10.0\t\n", read(file("trip.cave")));
        assertEquals(save.getString(R.string.data_saved), toast());
        assertTrue(save.isFinishing());

        // An existing file: the user is asked first, and OK overwrites it (".cave" not added twice).
        Files.write(file("trip.cave").toPath(), "old".getBytes());
        ImportExport again = startImportExport(survey, R.id.action_save_data);
        pick(again, 401, file("trip.cave"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(again.getString(R.string.file_exists), shadowOf(ask).getMessage().toString());
        assertEquals("old", read(file("trip.cave")));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(read(file("trip.cave")).startsWith("prefix:" + surveyId + "\n"));
        // Picking a name that already ends in ".cave" writes to that name instead of adding the
        // extension again.
        assertFalse(file("trip.cave.cave").exists());
        assertTrue(again.isFinishing());
    }

    @Test
    public void opensSavedSurvey() throws Exception {
        long source = makeSurvey(createCave("Alpha"));
        // Default writes the same format as the save menu item, so the file can be made directly,
        // without going through the UI.
        new Default(RuntimeEnvironment.getApplication(), source).dataToFile(file("trip.cave"));
        long beta = createCave("Beta");
        db.open();
        long target = db.createSurvey(Calendar.getInstance(), "Bob", "", beta);
        // The target survey starts with its own 0>1 shot of 7 m; opening the file must replace it,
        // not merge with it.
        db.createMeasurePoint(target, db.getParentUid("0", target), "1", "", 7, 45, 0, 0, false, true, false);
        db.close();
        Survey survey = openSurvey(1, 1).get();

        openFile(survey, file("trip.cave"));
        List<String> expected = storedPoints(source);
        // The target gets exactly the source's rows, in the same order, once the survey id prefix
        // is removed while reading.
        assertEquals(expected, storedPoints(target));
        assertEquals(expected, describe(survey.getPointsList().list));
        // The data table shows the new list: its four stations (the splays folded under station 1).
        RecyclerView table = survey.findViewById(R.id.pointsList);
        // Four rows: stations 0, 1, 2 and 1.1, with the two splays shown under station 1 instead
        // of on rows of their own.
        assertEquals(4, table.getAdapter().getItemCount());

        // The undo log works on the new list: remove station 2, then undo.
        MeasurePoint two = survey.getPointsList().getPoint("2");
        // The remove is recorded in the undo log that came with the newly opened list; an undo log
        // tied to the old list would not restore station 2.
        survey.remove(two);
        assertEquals(expected.size() - 1, survey.getPointsList().size());
        shadowOf(survey).clickMenuItem(R.id.action_undo);
        idle();
        // Compared sorted because the restored point may come back at another place in the list;
        // only the set of rows is checked.
        assertEquals(sorted(expected), sorted(describe(survey.getPointsList().list)));
        // The database still holds all the rows in their first order after the remove and the
        // undo.
        assertEquals(expected, storedPoints(target));
    }

    @Test
    public void opensCaveSniperText() throws Exception {
        long surveyId = makeSurvey(createCave("Alpha"));
        // Five tab-separated fields per line: from, to, distance, azimuth and inclination; the end
        // name "1:a" is read as a splay from station 1.
        Files.write(file("sniper.txt").toPath(), "0\t1\t10.00\t90.0\t0.0\n1\t2\t5.00\t180.0\t-30.0\n1\t1:a\t2.00\t0.0\t0.0\n".getBytes());
        Survey survey = openSurvey(0, 1).get();

        openFile(survey, file("sniper.txt"));
        // The opened file replaces makeSurvey's points entirely: the branch and the splay at 3 m
        // are gone.
        List<String> expected = Arrays.asList("->0 0.0 0.0 0.0 shot ", "0>1 10.0 90.0 0.0 shot ",
                "1> 2.0 0.0 0.0 splay ", "1>2 5.0 180.0 -30.0 shot ");
        assertEquals(expected, storedPoints(surveyId));
        assertEquals(expected, describe(survey.getPointsList().list));

        // Lines with two more fields are read by the native reader until a shorter one fails; the
        // CaveSniper reading then starts from no shots, so the first reading leaves none behind.
        Files.write(file("longer.txt").toPath(), ("0\t1\t10.00\t90.0\t0.0\t0\t0\n1\t2\t5.00\t180.0\t-30.0\t0\t0\n"
                + "2\t3\t1.00\t0.0\t0.0\n").getBytes());
        // The first two lines have seven fields and the third has five, so both readings run; the
        // result holds each shot once.
        openFile(survey, file("longer.txt"));
        assertEquals(Arrays.asList("->0 0.0 0.0 0.0 shot ", "0>1 10.0 90.0 0.0 shot ", "1>2 5.0 180.0 -30.0 shot ",
                "2>3 1.0 0.0 0.0 shot "), storedPoints(surveyId));
    }

    /** Waits for the message that the picked file is in neither format; ImportExport stays open. */
    private static void awaitIllegalFormat(ImportExport open) throws InterruptedException {
        // Polls the latest toast up to 500 times at 10 ms, because the reader thread shows the
        // message after the pick has returned.
        for (int i = 0; i < 500 && !open.getString(R.string.illegal_format).equals(toast()); i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(open.getString(R.string.illegal_format), toast());
        assertFalse(open.isFinishing());
    }

    @Test
    public void emptyFileIsRefused() throws Exception {
        long surveyId = makeSurvey(createCave("Alpha"));
        List<String> before = storedPoints(surveyId);
        // A zero-byte file with the right extension gets past the type check but has no rows in
        // either format.
        Files.write(file("empty.cave").toPath(), new byte[0]);
        Survey survey = openSurvey(0, 1).get();
        // startOpen confirms the overwrite question, since makeSurvey has already given the survey
        // points.
        ImportExport open = Robolectric.buildActivity(ImportExport.class, startOpen(survey)).setup().visible().get();
        idle();

        // The database is compared afterwards, so a failed reading must not have cleared the
        // survey's shots first.
        pick(open, 400, file("empty.cave"));
        awaitIllegalFormat(open);
        assertEquals(before, storedPoints(surveyId));
    }

    @Test
    public void opensOnlyReadableFiles() throws Exception {
        long surveyId = makeSurvey(createCave("Alpha"));
        List<String> before = storedPoints(surveyId);
        Files.write(file("notes.pdf").toPath(), "x".getBytes());
        Files.write(file("bad.cave").toPath(), "garbage\n".getBytes());
        Survey survey = openSurvey(0, 1).get();
        ImportExport open = Robolectric.buildActivity(ImportExport.class, startOpen(survey)).setup().visible().get();
        idle();

        // Another extension and a missing file: a message, and the picker again.
        pick(open, 400, file("notes.pdf"));
        // After the wrong-type message ImportExport starts the picker again in the same activity,
        // so the next answer goes to this new request.
        ShadowActivity.IntentForResult again = nextPicker(open);
        assertEquals(open.getString(R.string.wrong_file_type), toast());
        // A file that does not exist gets its own message and then a fresh picker.
        answer(open, again, 400, file("gone.cave"));
        again = nextPicker(open);
        assertEquals(open.getString(R.string.file_not_exist), toast());

        // A file in neither format: a message, and the survey keeps its shots.
        answer(open, again, 400, file("bad.cave"));
        // A readable file in neither format leaves ImportExport open instead of finishing it with
        // a result.
        awaitIllegalFormat(open);
        assertEquals(before, storedPoints(surveyId));

        // No app answers the pick intent.
        shadowOf(survey).clickMenuItem(R.id.action_save_data);
        Intent intent = shadowOf(survey).getNextStartedActivity();
        // With checkActivities on, starting an intent that no installed activity resolves fails,
        // which is how ImportExport sees that no file manager is there.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Only setup() is needed here: the failure shows while the picker is started, before any
        // button or pick.
        Robolectric.buildActivity(ImportExport.class, intent).setup();
        idle();
        assertEquals(survey.getString(R.string.no_filemanager_installed), toast());
    }

    @Test
    public void exportsSurveyData() throws Exception {
        long surveyId = makeSurvey(createCave("Alpha"));
        Survey survey = openSurvey(0, 1).get();

        // The export format is chosen by the clicked button, and the file name gets that format's
        // extension: "trip" becomes trip.srv.
        export(survey, R.id.export_srv, "trip");
        String srv = read(file("trip.srv"));
        assertContains(srv, "#Prefix " + surveyId + "\n");
        // Shots keep their survey order, splays come last with "-" as end, and values use three
        // decimals.
        assertContains(srv, ";team Ann\n;trip\n"
                + "0\t1\t10.000\t90.000\t0.000\n1\t2\t5.000\t180.000\t-30.000\n1\t1.1\t4.000\t0.000\t10.000\n"
                + "1\t-\t2.000\t0.000\t0.000\n1\t-\t3.000\t270.000\t45.000\n");

        export(survey, R.id.export_dat, "trip");
        String dat = read(file("trip.dat"));
        // The cave name is the first line and the survey id the survey name.
        assertTrue(dat.startsWith("Alpha\nSURVEY NAME: " + surveyId + "\n"));
        // Lengths and LRUD in feet; LRUD in the order left, up, down, right; splays named a, b, ...
        assertRow(dat, "0\t1\t", 32.808, 90, 0, 3.281, 9.843, 13.123, 6.562);
        assertRow(dat, "1\t2\t", 16.404, 180, -30, 0, 0, 0, 0);
        assertRow(dat, "1\t1.1\t", 13.123, 0, 10, 0, 0, 0, 0);
        // The splays at station 1 get generated end names 1a and 1b, in the order they were
        // stored.
        assertRow(dat, "1\t1a\t", 6.562, 0, 0, 0, 0, 0, 0);
        assertRow(dat, "1\t1b\t", 9.843, 270, 45, 0, 0, 0, 0);
        // Rows end with a flags field and a description field; station 2's row ends with its
        // description "pit".
        assertContains(dat, "\t#|L#\t\n");
        assertContains(dat, "\tpit\n");

        export(survey, R.id.export_svx, "trip");
        String svx = read(file("trip.svx"));
        // The survey name is the cave name in lower case, an underscore and the survey id.
        assertTrue(svx.startsWith("*begin alpha_" + surveyId + "\n"));
        // Dots in station names become underscores ("1.1" as "1_1") and splays are written after
        // "*flags splay" with "." as the end.
        assertContains(svx, "*team Ann\n*data normal from to tape compass clino ignoreall\n"
                + "0\t1\t10.000\t90.000\t0.000\n1\t2\t5.000\t180.000\t-30.000\n1\t1_1\t4.000\t0.000\t10.000\n"
                + "*flags splay\n1\t.\t2.000\t0.000\t0.000\n1\t.\t3.000\t270.000\t45.000\n*end alpha_" + surveyId + "\n");

        export(survey, R.id.export_th, "trip");
        String th = read(file("trip.th"));
        // The trip name is the title and the team line comes from the surveyor name.
        assertContains(th, "survey alpha_" + surveyId + " \\\n-title \"trip\"\n\ncenterline\nteam \"Ann\"\n");
        assertContains(th, "data normal from to tape compass clino\n\n"
                + "0 1 10.000 90.000 0.000\n1 2 5.000 180.000 -30.000 #pit\n1 1.1 4.000 0.000 10.000\n\n"
                + "1 - 2.000 0.000 0.000\n1 - 3.000 270.000 45.000\n\nendcenterline\nendsurvey\n");
    }

    @Test
    public void exportsDrawings() throws Exception {
        // Export scale 1:500 gives 2 mm per metre.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("exportScale", "500").commit();
        // The preference is written before the survey and Survey are made, so the export picks up
        // 1:500 rather than the value set in setUp.
        long surveyId = makeSurvey(createCave("Alpha"));
        Survey survey = openSurvey(0, 1).get();
        // Station 1 selected (as a tap on it in a drawing does): it is the origin of the drawings.
        survey.setSelectedPointUid(survey.getPointsList().getPoint("1").getUid());

        // The name "plan" with the plain SVG button gives plan.svg.
        export(survey, R.id.export_svg, "plan");
        String plan = read(file("plan.svg"));
        // The 0 m grid lines cross at station 1; station 0 lies 10 m (20 mm) west of it.
        assertContains(plan, "x1=\"0.00\" y1=\"27.00\" x2=\"60.00\" y2=\"27.00\" />\n<text x=\"57.20\" y=\"26.80\" font-size=\".2mm\" fill=\"#000000\">0m</text>");
        // The vertical 0 m line is at x = 40 mm, where station 1, the selected station, sits;
        // station 0, 10 m west at 2 mm per metre, is at 20 mm.
        assertContains(plan, "x1=\"40.00\" y1=\"0.00\" x2=\"40.00\" y2=\"56.00\" />\n<text x=\"40.40\" y=\"2.00\" font-size=\".2mm\" fill=\"#000000\">0m</text>");
        // Station labels are drawn 0.20 mm right of the station: 40.20 for station 1 and 20.20 for
        // station 0.
        assertContains(plan, "<text x=\"40.20\" y=\"27.00\" font-size=\".2mm\" fill=\"#000000\">1</text>");
        assertContains(plan, "<text x=\"20.20\" y=\"27.00\" font-size=\".2mm\" fill=\"#000000\">0</text>");
        assertContains(plan, ">2</text>");
        assertContains(plan, ">1.1</text>");
        // The sketch is kept relative to the first station.
        assertContains(plan, "<path fill=\"none\" stroke=\"#0000FF\" stroke-width=\"0.06mm\" d=\"M20.0,27.0 C22.0,29.0 24.0,29.0 26.0,27.0 L26.0,27.0\" />");
        // Symbol point (1, 2) is 2 mm right and 4 mm down of station 0 at (20, 27), giving
        // translate(22 31), and the symbol is centred by the -1.8 offsets.
        assertContains(plan, "<use xlink:href=\"#entrance\" width=\"3.6\" height=\"3.6\" x=\"-1.8\" y=\"-1.8\" transform=\"translate(22.0 31.0) rotate(0)\"/>");
        // "Sump" has no angle brackets, so it is written as a text label at (3, 3), that is 26,
        // 33, instead of a symbol.
        assertContains(plan, "<text x=\"26.0\" y=\"33.0\" font-family=\"sans-serif\" font-size=\".2mm\" fill=\"black\">Sump</text>");

        export(survey, R.id.export_svg_section, "section");
        String section = read(file("section.svg"));
        // The section view lists its two viewing directions in a comment.
        assertContains(section, "<!-- angle: 270 - 90 -->");
        assertContains(section, "<text x=\"40.20\" y=\"24.00\" font-size=\".2mm\" fill=\"#000000\">1</text>");
        assertContains(section, ">1.1</text>");

        export(survey, R.id.export_svg_extended, "ee");
        String ee = read(file("ee.svg"));
        // Shot 1>2 is 5 m at -30 degrees: 4.33 m across and 2.5 m down at 2 mm per metre moves
        // 8.66 mm right and 5 mm down from station 1 at (40, 24), so label x is 48.66 + 0.20 and y
        // is 29.
        assertContains(ee, "<text x=\"48.86\" y=\"29.00\" font-size=\".2mm\" fill=\"#000000\">2</text>");
        // The extended-elevation sketch runs from station 0 at (20, 24) to (3, -1) × 2 mm, that is
        // (26, 22), and is dashed.
        assertContains(ee, "stroke=\"#00FF00\" stroke-width=\"0.06mm\" stroke-dasharray=\"0.3,0.1\" d=\"M20.0,24.0 L26.0,22.0\" />");
        // The clay symbol at (2, -2) lies 4 mm right and 4 mm up of station 0: translate(24 20).
        assertContains(ee, "<use xlink:href=\"#clay\" width=\"3.6\" height=\"3.6\" x=\"-1.8\" y=\"-1.8\" transform=\"translate(24.0 20.0) rotate(0)\"/>");

        export(survey, R.id.export_th, "trip");
        // The Therion export also writes one .th2 file for each view, named after the picked name
        // with "_plan" and "_ee".
        String th2 = read(file("trip_plan.th2"));
        assertContains(th2, "scrap alpha_" + surveyId + "_plan -projection plan -scale [100 1 m]\n");
        // The .th2 scale is 100 units per metre with y pointing up, so sketch point (1, 1) becomes
        // 100.0 -100.0 and y = 0 is written as -0.0.
        assertContains(th2, "\n0.0 -0.0\n100.0 -100.0 200.0 -100.0 300.0 -0.0\n300.0 -0.0\nendline\n");
        for (String name : new String[] {"0", "1", "2", "1.1"}) assertContains(th2, " station -name " + name + "\n");
        // Like the sketch lines, the stations keep the first station as origin, whatever is selected.
        assertContains(th2, "\npoint 0.0 0.0 station -name 0\n");
        // The "Sump" label at (3, 3) becomes a label point at 300.0 -300.0.
        assertContains(th2, "point 300.0 -300.0 label -id label-");
        assertContains(th2, " -text \"Sump\"\n");
        String th2ee = read(file("trip_ee.th2"));
        assertContains(th2ee, "scrap alpha_" + surveyId + "_ee -projection extended -scale [100 1 m]\n");
        // The extended-elevation sketch is written as a presumed wall line.
        assertContains(th2ee, "line wall -subtype presumed -id line-");
        // Extended sketch points (0, 0) and (3, -1) become 0.0 -0.0 and 300.0 100.0.
        assertContains(th2ee, "\n0.0 -0.0\n300.0 100.0\nendline\n");
        for (String name : new String[] {"0", "1", "2", "1.1"}) assertContains(th2ee, " station -name " + name + "\n");
    }

    @Test
    public void exportsFlattenedTherionLineOfOnePlace() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("flattenTh2Lines", true).commit();
        // flattenTh2Lines is read from the preference, which was set before the export; setUp only
        // resets the static field.
        long surveyId = makeSurvey(createCave("Alpha"));
        // A sketch line whose three points lie on one place has no curve to fit: it is written as it is.
        db.open();
        // Three identical points are added to the plan sketch next to makeSurvey's own line.
        db.createDraw(new ArrayList<>(Arrays.asList(new PathPoint(2, 2), new PathPoint(2, 2), new PathPoint(2, 2))), -1, surveyId, 1, 0xFF0000FF);
        db.close();
        export(openSurvey(0, 1).get(), R.id.export_th, "trip");
        // (2, 2) becomes 200.0 -200.0, and the line is written as its start point and one further
        // point.
        assertContains(read(file("trip_plan.th2")), "\n200.0 -200.0\n200.0 -200.0\nendline\n");
    }

    @Test
    public void exportsSurveyWithoutCave() throws Exception {
        // A cave id of -1 gives a survey with no cave, so every name built from the cave name
        // starts with an empty part.
        long surveyId = makeSurvey(-1);
        Survey survey = openSurvey(0, 1).get();

        export(survey, R.id.export_dat, "trip");
        // The first line, the cave name, is empty.
        assertTrue(read(file("trip.dat")).startsWith("\nSURVEY NAME: " + surveyId + "\n"));
        export(survey, R.id.export_th, "trip");
        // With no cave name the Therion survey and scrap names are just "_" and the survey id.
        assertContains(read(file("trip.th")), "survey _" + surveyId + " \\\n");
        assertContains(read(file("trip_plan.th2")), "scrap _" + surveyId + "_plan -projection plan");
        assertContains(read(file("trip_ee.th2")), "scrap _" + surveyId + "_ee -projection extended");
        export(survey, R.id.export_svx, "trip");
        assertTrue(read(file("trip.svx")).startsWith("*begin _" + surveyId + "\n"));
        export(survey, R.id.export_srv, "trip");
        assertContains(read(file("trip.srv")), "0\t1\t10.000\t90.000\t0.000\n");
        export(survey, R.id.export_svg, "plan");
        assertContains(read(file("plan.svg")), ">1.1</text>");
    }

    @Test
    public void exportsCompassDateMonthFirst() throws Exception {
        Calendar date = Calendar.getInstance();
        // Only the date fields matter; the check below expects month, day and year in that order,
        // separated by single spaces.
        date.set(2023, Calendar.JUNE, 14);
        makeSurvey(createCave("Alpha"), date);
        export(openSurvey(0, 1).get(), R.id.export_dat, "trip");
        // The month is written as a number counted from 1, while Calendar's month field counts
        // from 0.
        assertContains(read(file("trip.dat")), "\nSURVEY DATE: 6 14 2023\t");
    }

    @Test
    public void exportsSurvexEntranceAtSelectedStation() throws Exception {
        makeSurvey(createCave("Alpha"));
        Survey survey = openSurvey(0, 1).get();
        // Station 1.1 selected, as a tap on it in a drawing does: the export marks it as the entrance.
        survey.setSelectedPointUid(survey.getPointsList().getPoint("1.1").getUid());
        // Selecting 1.1 makes the Survex export write an "*entrance" line naming it in Survex
        // form.
        export(survey, R.id.export_svx, "trip");
        assertContains(read(file("trip.svx")), "\n*entrance 1_1\n");
    }

    @Test
    public void exportsTherionScrapsWithPointScaleAndOwnNames() throws Exception {
        long surveyId = makeSurvey(createCave("Alpha"));
        export(openSurvey(0, 1).get(), R.id.export_th, "trip");
        String plan = read(file("trip_plan.th2"));
        // Station 1 lies 10 m east of station 0, 1000 units away: 100 units to the metre.
        assertContains(plan, "\npoint 1000.0 ");
        // The plan scrap takes its name from the cave and survey id, with "_plan" added.
        assertContains(plan, "\nscrap alpha_" + surveyId + "_plan -projection plan -scale [100 1 m]\n");
        assertContains(read(file("trip_ee.th2")), "\nscrap alpha_" + surveyId + "_ee -projection extended -scale [100 1 m]\n");
    }

    @Test
    public void exportsExtendedElevationSketchesOnTheirStations() throws Exception {
        // 1:200 gives 5 mm per metre, and a 1.3 m splay back from station 0 reaches 6.5 mm left of it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("exportScale", "200").commit();
        // Again the scale preference is written before the export runs.
        long surveyId = makeSurvey(createCave("Alpha"));
        db.open();
        // A splay of 1.3 m at azimuth 180 from station 0 points back; at 5 mm per metre it reaches
        // 6.5 mm to the left, which moves station 0 to x = 27 mm.
        db.createMeasurePoint(surveyId, db.getParentUid("0", surveyId), "0", "", 1.3, 180, 0, 0, false, false, false);
        db.close();
        Survey survey = openSurvey(0, 1).get();
        // Station 0 selected makes it the origin the drawing is built around.
        survey.setSelectedPointUid(survey.getPointsList().getPoint("0").getUid());
        export(survey, R.id.export_svg_extended, "ee");
        // Station 0, the start of the sketch drawn from it and the symbol 2 m right and 2 m up of it.
        String ee = read(file("ee.svg"));
        assertContains(ee, "<text x=\"27.20\" y=\"30.00\" font-size=\".2mm\" fill=\"#000000\">0</text>");
        // Sketch (0, 0) to (3, -1) at 5 mm per metre from station 0 at (27, 30): 15 mm right and 5
        // mm up, giving (42, 25).
        assertContains(ee, " d=\"M27.0,30.0 L42.0,25.0\" />");
        // Symbol (2, -2) from (27, 30): 10 mm right and 10 mm up, giving (37, 20).
        assertContains(ee, "transform=\"translate(37.0 20.0) rotate(0)\"");
    }

    @Test
    public void formatRules() throws Exception {
        // makeSurvey's points are replaced by dataFromFile below.
        long surveyId = makeSurvey(createCave("Alpha"));

        // The prefix is stripped from the start of a name only: "1.1.1" under prefix 1 is station 1.1.
        Files.write(file("branch.cave").toPath(), ("prefix:1\n1.0\t-\t1.0\ttrue\t0.0\t0.0\t0.0\t\n"
                + "1.1\t1.0\t1.1\ttrue\t10.0\t90.0\t0.0\t\n1.1.1\t1.1\t1.1.1\ttrue\t4.0\t0.0\t10.0\t\n").getBytes());
        // Read straight through Default, with no activity involved.
        new Default(RuntimeEnvironment.getApplication(), surveyId).dataFromFile(file("branch.cave"));
        // Only the leading "1." is removed: "1.0" becomes 0, "1.1" becomes 1 and "1.1.1" becomes
        // 1.1, so the inner ".1" stays.
        assertEquals(Arrays.asList("->0 0.0 0.0 0.0 shot ", "0>1 10.0 90.0 0.0 shot ", "1>1.1 4.0 0.0 10.0 shot "),
                storedPoints(surveyId));

        // The plain SVG export is the plan with the first station as origin.
        new VectorGraphic(RuntimeEnvironment.getApplication(), surveyId).dataToFile(file("plain.svg"));
        // With the class used directly and no station selected, station 0's label lands at x =
        // 20.20.
        assertContains(read(file("plain.svg")), "<text x=\"20.20\" y=\"35.00\" font-size=\".2mm\" fill=\"#000000\">0</text>");
    }

    private static void assertRow(String dat, String start, double... values) {
        // The last matching line wins, so the start text must be specific enough: "1\t1\t" would
        // not match "1\t1.1\t" because of the tab.
        String row = null;
        for (String line : dat.split("\n")) if (line.startsWith(start)) row = line;
        assertTrue("no row " + start + " in\n" + dat, row != null);
        // The first two fields are from and to, so value i is compared with field i + 2, within
        // 0.001.
        String[] fields = row.split("\t");
        for (int i = 0; i < values.length; i++) {
            assertEquals(row, values[i], Double.parseDouble(fields[i + 2]), 0.001);
        }
    }

    private static List<String> sorted(List<String> rows) {
        // Sorts a copy so the caller's list, which may be a live points list, is left in its
        // order.
        List<String> copy = new ArrayList<>(rows);
        Collections.sort(copy);
        return copy;
    }
}
