/*
 * Robolectric tests drive the cave screens the way a user would: Main's list, the add and edit
 * form CaveAddForm, and CaveDetails. They then read back what DataSource stored. Each test starts
 * Main through UserSteps and moves between screens by clicking. It passes results back with
 * receiveResult and builds the next started activity with next(...). Static state shared across
 * tests is reset in setUp so no test depends on run order: Main.selectedCave, Picasso's singleton,
 * Gallery's fields and the default preferences. The Gallery provider fakes the media store that
 * answers the photo picker's query.
 */
package com.lanroto.qave;

import static com.lanroto.qave.UserSteps.enableClicks;
import static com.lanroto.qave.UserSteps.idle;
import static com.lanroto.qave.UserSteps.next;
import static com.lanroto.qave.UserSteps.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.lanroto.qave.activity.CaveAddForm;
import com.lanroto.qave.activity.CaveDetails;
import com.lanroto.qave.activity.Main;
import com.lanroto.qave.common.Codes;
import com.lanroto.qave.common.Units;
import com.lanroto.qave.data.Cave;
import com.lanroto.qave.data.Survey;
import com.lanroto.qave.db.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** Caves: add, edit, details, delete, show on map, photo from the gallery and position from GPS. */
@RunWith(RobolectricTestRunner.class)
public class CavesTest {

    /**
     * Robolectric's application, used to open DataSource and the default preferences in the
     * helpers below.
     */
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The field is static, and surveysListShowsSurveysAddedMeanwhile sets it, so it goes back
        // to -1L before every test.
        Main.selectedCave = -1L;
        enableClicks();
        // Picasso keeps its first instance, built on an earlier test's application.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        // Gallery's fields are static and galleryWithoutPathLeavesNoPhoto changes them, so each
        // test starts with the path column and a row present.
        Gallery.column = MediaStore.Images.Media.DATA;
        Gallery.noRow = false;
        // showsDetails writes GEO_DATUM, so clearing the preferences restores the form's default
        // position format for the next test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // Location and storage permissions are granted before any screen starts, so the GPS and
        // gallery tests find them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // ---- jobs ----

    @Test
    public void addsCave() {
        Main main = startMain();
        CaveAddForm form = openAddForm(main);
        type(form, R.id.editTextCaveName, "Wielka Śnieżna");
        type(form, R.id.editTextCaveArea, "Tatra");
        type(form, R.id.editTextCaveDescription, "deep");
        // The comma is a decimal separator here, and the stored altitude reads back as 1701.5.
        type(form, R.id.editTextCaveAltitude, "1701,5");
        type(form, R.id.latitude, "49.2345");
        type(form, R.id.longitude, "19.9876");
        // Returns a freshly built Main, whose list shows the saved cave.
        main = saveBackToMain(main, form);

        Cave cave = onlyCave();
        assertEquals("Wielka Śnieżna", cave.getName());
        assertEquals("Tatra", cave.getArea());
        assertEquals("deep", cave.getDescription());
        assertEquals(1701.5, cave.getAltitude(), 1e-9);
        assertEquals(49.2345, cave.getLatitude(), 1e-9);
        assertEquals(19.9876, cave.getLongitude(), 1e-9);
        assertEquals("Wielka Śnieżna", text(cards(main).getChildAt(0), R.id.caveName));
    }

    @Test
    public void positionInDegreesAndUtmReadsBack() {
        // Degrees, minutes, seconds
        CaveAddForm form = openAddForm(startMain());
        // Spinner position 1 is the degrees, minutes and seconds layout, with the six latitudeDeg
        // and longitudeDeg fields that typeDegrees fills.
        selectGeoDatum(form, 1);
        type(form, R.id.editTextCaveName, "Dms");
        typeDegrees(form, "49", "15", "30", "-19", "58", "12");
        shadowOf(form).clickMenuItem(R.id.action_save);
        Cave dms = onlyCave();
        // Latitude 49 + 15/60 + 30/3600 = 49.258333…; the "-19" degrees make the whole longitude
        // negative, -(19 + 0.966667 + 0.003333) = -19.97.
        assertEquals(49 + 15 / 60.0 + 30 / 3600.0, dms.getLatitude(), 1e-9);
        assertEquals(-(19 + 58 / 60.0 + 12 / 3600.0), dms.getLongitude(), 1e-9);
        // Clearing the table keeps onlyCave's assertion of exactly one cave true for the UTM
        // rounds below.
        deleteAllCaves();

        // UTM: a text latLon2UTM made reads back within a metre, north and south of the equator
        double[][] places = {{49.2345678, 19.9876543}, {-33.8567844, 151.2152967}};
        for (double[] place : places) {
            form = openAddForm(startMain());
            selectGeoDatum(form, 2);
            type(form, R.id.editTextCaveName, "Utm");
            // Spinner position 2 is the single UTM text field, filled with the text
            // Units.latLon2UTM produces for the place.
            type(form, R.id.latLonUTM, Units.latLon2UTM(place[0], place[1]));
            shadowOf(form).clickMenuItem(R.id.action_save);
            Cave utm = onlyCave();
            // One degree of latitude is about 111320 m, so a 1 m tolerance is about 9e-6 degrees;
            // longitude is also scaled by cos(latitude), since its degrees shrink toward the poles
            // (about 72.7 km per degree at 49.2°).
            double metresPerDegree = 111320.0;
            assertTrue(Math.abs(utm.getLatitude() - place[0]) * metresPerDegree < 1.0);
            assertTrue(Math.abs(utm.getLongitude() - place[1]) * metresPerDegree
                    * Math.cos(Math.toRadians(place[0])) < 1.0);
            deleteAllCaves();
        }
    }

    @Test
    public void degreesJustWestAndSouthKeepTheirSign() {
        Main main = startMain();
        CaveAddForm form = openAddForm(main);
        selectGeoDatum(form, 1);
        type(form, R.id.editTextCaveName, "Greenwich");
        // Degrees typed as "-0" carry the sign only in the text: -0°30'0" must give -0.5, and
        // -0°46'16.32" gives -(46/60 + 16.32/3600) = -(0.766667 + 0.004533) = -0.7712.
        typeDegrees(form, "-0", "30", "0", "-0", "46", "16.32");
        main = saveBackToMain(main, form);
        assertEquals(-0.5, onlyCave().getLatitude(), 1e-9);
        assertEquals(-0.7712, onlyCave().getLongitude(), 1e-9);

        // Edited and saved unchanged, the position stays where it was.
        cards(main).getChildAt(0).performClick();
        CaveDetails details = next(main, CaveDetails.class).get();
        shadowOf(details).clickMenuItem(R.id.action_edit_cave);
        // The edit intent that CaveDetails started is used to build the form, so it opens
        // prefilled with the stored cave.
        form = Robolectric.buildActivity(CaveAddForm.class, shadowOf(details).getNextStartedActivity()).setup().visible().get();
        idle();
        // The form writes the sign back as "-0" and shows seconds with three decimals, so 16.32
        // appears as "16.320".
        assertEquals("-0", text(form, R.id.latitudeDeg1));
        assertEquals("-0", text(form, R.id.longitudeDeg1));
        assertEquals("16.320", text(form, R.id.longitudeDeg3));
        // Saving the prefilled fields unchanged must reproduce the stored position, so the sign
        // survives the round trip.
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(-0.5, onlyCave().getLatitude(), 1e-9);
        assertEquals(-0.7712, onlyCave().getLongitude(), 1e-9);
    }

    @Test
    public void positionOrAltitudeOutOfRangeOrIncompleteIsUnknown() {
        CaveAddForm form = openAddForm(startMain());
        selectGeoDatum(form, 1);
        type(form, R.id.editTextCaveName, "Beyond the pole");
        // 95° is beyond the pole, so the whole position is refused: latitude and longitude are
        // both stored as -1000, the value these tests use for an unknown position.
        typeDegrees(form, "95", "0", "0", "10", "0", "0");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(-1000, onlyCave().getLatitude(), 0);
        assertEquals(-1000, onlyCave().getLongitude(), 0);
        deleteAllCaves();

        form = openAddForm(startMain());
        selectGeoDatum(form, 2);
        type(form, R.id.editTextCaveName, "Half a UTM");
        // A zone and an easting with no northing are incomplete, so the latitude is stored as
        // -1000 as well.
        type(form, R.id.latLonUTM, "34 U 428333.6");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(-1000, onlyCave().getLatitude(), 0);
        deleteAllCaves();

        form = openAddForm(startMain());
        type(form, R.id.editTextCaveName, "Lone dot");
        // A lone "." altitude does not stop the save; the altitude is stored as NaN.
        type(form, R.id.editTextCaveAltitude, ".");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertTrue(form.isFinishing());
        assertTrue(Double.isNaN(onlyCave().getAltitude()));
    }

    @Test
    public void emptyNameIsRefused() {
        CaveAddForm form = openAddForm(startMain());
        type(form, R.id.editTextCaveArea, "Tatra");
        // Saving with no name shows the fill-data toast, keeps the form open and writes no row.
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(form.getString(R.string.alert_fill_data), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertEquals(0, caves().size());
    }

    @Test
    public void positionFromGps() {
        CaveAddForm form = openAddForm(startMain());
        LocationManager lm = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled first; with every provider off the form shows the alert
        // tested in locationOffShowsAlert instead.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(form).clickMenuItem(R.id.action_get_location);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(49.25);
        fix.setLongitude(19.75);
        fix.setAltitude(1234.56);
        // The fix is stamped with wall-clock time and elapsed-realtime nanoseconds, the two
        // timestamps a real fix carries.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        idle();
        assertEquals("49.25", text(form, R.id.latitude));
        assertEquals("19.75", text(form, R.id.longitude));
        // Latitude and longitude are shown as given, while the altitude 1234.56 is shown with one
        // decimal as 1234.6.
        assertEquals("1234.6", text(form, R.id.editTextCaveAltitude));
        type(form, R.id.editTextCaveName, "Gps");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(49.25, onlyCave().getLatitude(), 1e-9);
        assertEquals(19.75, onlyCave().getLongitude(), 1e-9);
    }

    @Test
    public void locationOffShowsAlert() {
        CaveAddForm form = openAddForm(startMain());
        LocationManager lm = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        // Both the GPS and the network provider are disabled, so no source of position is left.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(form).clickMenuItem(R.id.action_get_location);
        // This is the framework android.app.AlertDialog, unlike the appcompat dialog that
        // deletesCave confirms.
        android.app.AlertDialog alert = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(form.getString(R.string.alert_location), shadowOf(alert).getMessage().toString());
        // The positive button leads the user to the system's location source settings.
        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(form).getNextStartedActivity().getAction());
    }

    @Test
    public void photoFromGallery() throws Exception {
        File image = MainTest.writeImage("gallery.png");
        Robolectric.setupContentProvider(Gallery.class, "media");
        // The single row Gallery returns carries this file's path.
        Gallery.path = image.getPath();

        Main main = startMain();
        CaveAddForm form = openAddForm(main);
        form.findViewById(R.id.button_addCavePhoto).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Codes.RESULT_IMAGE_LOAD, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picker's result carries only a content URI; the form resolves it to a file path
        // through the provider.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        type(form, R.id.editTextCaveName, "Photo");
        main = saveBackToMain(main, form);

        Cave cave = onlyCave();
        assertNotNull(cave.getPhoto());
        // The stored photo is a path to a file that exists on disk.
        assertTrue(new File(cave.getPhoto()).exists());
        // The bitmap must show both on Main's card and in the details backdrop.
        assertPhoto((ImageView) cards(main).getChildAt(0).findViewById(R.id.cavePhoto));

        cards(main).getChildAt(0).performClick();
        CaveDetails details = next(main, CaveDetails.class).get();
        assertPhoto((ImageView) details.findViewById(R.id.backdrop));
    }

    /** The gallery's answer gives no path: none in the path column, no such column, no row. */
    @Test
    public void galleryWithoutPathLeavesNoPhoto() {
        // Three picks in a row, each answered without a usable path; none may set a photo, and
        // each must close its cursor.
        Robolectric.setupContentProvider(Gallery.class, "media");
        CaveAddForm form = openAddForm(startMain());
        // The provider answers one row whose path value is null.
        Gallery.path = null;
        pickFromGallery(form);
        // The answer has no _data column at all, only another column name.
        Gallery.column = MediaStore.Images.Media.DISPLAY_NAME;
        pickFromGallery(form);
        Gallery.column = MediaStore.Images.Media.DATA;
        // The answer has the right column but no rows.
        Gallery.noRow = true;
        pickFromGallery(form);
        type(form, R.id.editTextCaveName, "No photo");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertTrue(form.isFinishing());
        // After all three empty answers the saved cave has no photo.
        assertEquals(null, onlyCave().getPhoto());
    }

    private static void pickFromGallery(CaveAddForm form) {
        form.findViewById(R.id.button_addCavePhoto).performClick();
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The cursor must be closed after every pick, whatever the answer held.
        assertTrue(Gallery.last.isClosed());
    }

    @Test
    public void showsDetails() {
        DataSource db = db();
        Cave cave = db.createCave("Alpha", "Tatra", "big", 19.5, 49.25, 1500.0, null);
        // A survey with cave id -1 belongs to no cave and appears under the second, unassigned
        // card.
        db.createSurvey(Calendar.getInstance(), "Ann, Bob", "main passage", cave.getId());
        db.createSurvey(Calendar.getInstance(), "Eve", "", -1);
        db.close();
        // GEO_DATUM 0 shows decimal degrees with seven places and N/E letters, as asserted below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("GEO_DATUM", 0).commit();

        Main main = startMain();
        cards(main).getChildAt(0).performClick();
        CaveDetails details = next(main, CaveDetails.class).get();
        RecyclerView rows = rows(details);
        // Two rows: the cave header at index 0 and the cave's one survey.
        assertEquals(2, rows.getChildCount());
        View header = rows.getChildAt(0);
        assertEquals("Tatra", text(header, R.id.caveArea));
        // The altitude follows on a new line with one decimal, then "m" and the above-sea-level
        // string.
        assertEquals("49.2500000 N, 19.5000000 E\n1500.0 m " + details.getString(R.string.asl),
                text(header, R.id.caveLocation));
        assertEquals("big", text(header, R.id.caveDescription));
        assertEquals("Ann, Bob", text(rows.getChildAt(1), R.id.surveyTeam));
        Menu menu = menu(details);
        assertTrue(menu.findItem(R.id.action_edit_cave).isVisible());

        // The unassigned card: the surveys without a cave, and no cave actions
        main = startMain();
        // The unassigned card comes after the one cave's card.
        cards(main).getChildAt(1).performClick();
        details = next(main, CaveDetails.class).get();
        rows = rows(details);
        // The header row plus Eve's survey, the only one with cave id -1.
        assertEquals(2, rows.getChildCount());
        assertEquals("Eve", text(rows.getChildAt(1), R.id.surveyTeam));
        menu = menu(details);
        assertFalse(menu.findItem(R.id.action_edit_cave).isVisible());
        assertFalse(menu.findItem(R.id.action_delete_cave).isVisible());
        assertFalse(menu.findItem(R.id.action_show_on_map).isVisible());
    }

    @Test
    public void editsCave() {
        DataSource db = db();
        db.createCave("Alpha", "Tatra", "big", 19.5, 49.25, 1500.0, null);
        db.close();

        Main main = startMain();
        cards(main).getChildAt(0).performClick();
        CaveDetails details = next(main, CaveDetails.class).get();
        shadowOf(details).clickMenuItem(R.id.action_edit_cave);
        Intent edit = shadowOf(details).getNextStartedActivity();
        CaveAddForm form = Robolectric.buildActivity(CaveAddForm.class, edit).setup().visible().get();
        idle();
        assertEquals("Alpha", text(form, R.id.editTextCaveName));
        assertEquals("Tatra", text(form, R.id.editTextCaveArea));
        assertEquals("big", text(form, R.id.editTextCaveDescription));
        // The altitude is prefilled with one decimal; latitude and longitude are prefilled as
        // stored.
        assertEquals("1500.0", text(form, R.id.editTextCaveAltitude));
        assertEquals("49.25", text(form, R.id.latitude));
        assertEquals("19.5", text(form, R.id.longitude));

        type(form, R.id.editTextCaveArea, "Jura");
        // An emptied description makes the details header hide its view (GONE) after the save.
        type(form, R.id.editTextCaveDescription, "");
        type(form, R.id.latitude, "50.5");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertTrue(form.isFinishing());
        // The form's result is handed to CaveDetails, which then starts a refreshed CaveDetails
        // built by next(...).
        shadowOf(details).receiveResult(edit, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

        details = next(details, CaveDetails.class).get();
        View header = rows(details).getChildAt(0);
        assertEquals("Jura", text(header, R.id.caveArea));
        assertTrue(text(header, R.id.caveLocation).startsWith("50.5000000 N, 19.5000000 E"));
        assertEquals(View.GONE, header.findViewById(R.id.caveDescription).getVisibility());
    }

    @Test
    public void deletesCave() {
        DataSource db = db();
        // A position of -1000/-1000 and a NaN altitude store a cave with no known position or
        // height.
        Cave cave = db.createCave("Alpha", "Tatra", "", -1000, -1000, Double.NaN, null);
        long survey = db.createSurvey(Calendar.getInstance(), "team", "", cave.getId());
        db.close();

        Main main = startMain();
        cards(main).getChildAt(0).performClick();
        // The started intent is kept so the details' result can be routed back to Main as the
        // answer to this request.
        Intent open = shadowOf(main).getNextStartedActivity();
        CaveDetails details = Robolectric.buildActivity(CaveDetails.class, open).setup().visible().get();
        idle();
        shadowOf(details).clickMenuItem(R.id.action_delete_cave);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(details.isFinishing());
        shadowOf(main).receiveResult(open, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());

        main = next(main, Main.class).get();
        assertEquals(0, caves().size());
        // One card is left: the unassigned card, because deleting the cave keeps its survey with
        // cave id -1.
        assertEquals(1, cards(main).getChildCount());
        db = db();
        Survey kept = db.getSurvey(survey);
        db.close();
        assertEquals(-1L, kept.getCaveId());
    }

    @Test
    public void showsOnMap() {
        DataSource db = db();
        // The cave without a position is on card 1 and Alpha on card 0, so the map action is
        // hidden for the first and shown for the second.
        db.createCave("No position", "", "", -1000, -1000, Double.NaN, null);
        db.createCave("Alpha", "", "", 19.5, 49.25, Double.NaN, null);
        db.close();

        Main main = startMain();
        cards(main).getChildAt(1).performClick();
        CaveDetails details = next(main, CaveDetails.class).get();
        assertFalse(menu(details).findItem(R.id.action_show_on_map).isVisible());

        main = startMain();
        cards(main).getChildAt(0).performClick();
        details = next(main, CaveDetails.class).get();
        assertTrue(menu(details).findItem(R.id.action_show_on_map).isVisible());
        shadowOf(details).clickMenuItem(R.id.action_show_on_map);
        Intent map = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // A geo URI with latitude first, both coordinates at six decimals, repeated as the query
        // with the name in parentheses.
        assertEquals("geo:49.250000,19.500000?q=49.250000,19.500000(Alpha)", map.getData().toString());
    }

    // ---- known gap ----

    @Test
    public void surveysListShowsSurveysAddedMeanwhile() {
        DataSource db = db();
        Cave cave = db.createCave("Alpha", "", "", -1000, -1000, Double.NaN, null);
        db.close();
        // Sets the selection directly, so CaveDetails is built without an intent from Main.
        Main.selectedCave = cave.getId();
        org.robolectric.android.controller.ActivityController<CaveDetails> controller =
                Robolectric.buildActivity(CaveDetails.class).setup().visible();
        idle();
        // Only the header row, since the cave has no surveys yet.
        assertEquals(1, rows(controller.get()).getAdapter().getItemCount());

        db = db();
        db.createSurvey(Calendar.getInstance(), "late team", "", cave.getId());
        db.close();
        // A survey added while the screen is in the background must appear after a full stop,
        // restart and resume cycle.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(2, rows(controller.get()).getAdapter().getItemCount());
        assertEquals("late team", text(rows(controller.get()).getChildAt(1), R.id.surveyTeam));
    }

    // ---- helpers ----

    /** The gallery's media provider: answers the _data column with the picked file. */
    public static class Gallery extends ContentProvider {
        /**
         * The path returned in the single row; null gives a row with a null value.
         */
        static String path;
        /**
         * The one column name of every answer; setting it to anything but _data leaves out the
         * path column.
         */
        static String column = MediaStore.Images.Media.DATA;
        /**
         * When true, the answer has the column but no rows.
         */
        static boolean noRow;
        /**
         * The last cursor handed out, so a test can check that the reader closed it.
         */
        static Cursor last;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and order are ignored; every query gets a one-column cursor
            // built from the static fields.
            MatrixCursor cursor = new MatrixCursor(new String[]{column});
            if (!noRow) cursor.addRow(new Object[]{path});
            last = cursor;
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Waits (bounded) for Picasso, whose dispatcher batches results on the looper clock. */
    private void assertPhoto(ImageView view) throws InterruptedException {
        // Up to 500 rounds, each sleeping 10 ms of real time for Picasso's background threads and
        // advancing the main looper 50 ms, so the wait is bounded at roughly five seconds of
        // sleep.
        for (int i = 0; i < 500 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Drawable drawable = view.getDrawable();
        assertTrue(drawable instanceof BitmapDrawable);
        // Compares the top-left pixel with the expected opaque ARGB colour, so a drawable of
        // another colour does not pass.
        assertEquals(0xFF3366CC, ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0));
    }

    /**
     * Returns an opened DataSource; the caller must close it.
     */
    private DataSource db() {
        DataSource db = new DataSource(app);
        db.open();
        return db;
    }

    /**
     * Opens, reads and closes on each call, so every call sees what the activities last wrote.
     */
    private List<Cave> caves() {
        DataSource db = db();
        List<Cave> caves = db.getAllCaves();
        db.close();
        return caves;
    }

    /**
     * Fails unless the table holds exactly one cave, then returns it.
     */
    private Cave onlyCave() {
        List<Cave> caves = caves();
        assertEquals(1, caves.size());
        return caves.get(0);
    }

    /**
     * Deletes every cave through DataSource so the next step in the same test starts from an empty
     * table.
     */
    private void deleteAllCaves() {
        DataSource db = db();
        for (Cave cave : db.getAllCaves()) db.deleteCave(cave);
        db.close();
    }

    /**
     * Main's list of cave cards, with each cave's card first and then the unassigned card.
     */
    private static RecyclerView cards(Main main) {
        return main.findViewById(R.id.cavesListFragment);
    }

    /** The menu of the details screen's own toolbar. */
    private static Menu menu(CaveDetails details) {
        return ((Toolbar) details.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * The details list: row 0 is the cave header and the survey rows follow.
     */
    private static RecyclerView rows(CaveDetails details) {
        return details.findViewById(R.id.fragment_caveDetails);
    }

    /**
     * Clicking Main's add button starts the form, which next(...) then builds.
     */
    private static CaveAddForm openAddForm(Main main) {
        main.findViewById(R.id.button_addCave).performClick();
        return next(main, CaveAddForm.class).get();
    }

    /** Saves the form, hands its result to Main and builds the Main that refreshes. */
    private static Main saveBackToMain(Main main, CaveAddForm form) {
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertTrue(form.isFinishing());
        // An intent with the form as its component, so Robolectric can pair the result with the
        // add request Main started.
        Intent request = new Intent(main, CaveAddForm.class);
        shadowOf(main).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        return next(main, Main.class).get();
    }

    private static void selectGeoDatum(CaveAddForm form, int position) {
        ((Spinner) form.findViewById(R.id.geoDatum)).setSelection(position);
        idle();
    }

    /** Types into a field as a user does: focus it and type; the next field typed takes the focus. */
    private static void type(Activity activity, int id, String value) {
        EditText field = activity.findViewById(id);
        // Focus moves before the text is set, as it does when a user taps a field.
        field.requestFocus();
        field.setText(value);
    }

    /** Types the latitude's degrees, minutes and seconds, then the longitude's. */
    private static void typeDegrees(Activity form, String... values) {
        // Values must come in this order, latitude then longitude, each as degrees, minutes,
        // seconds; fewer than six values throws ArrayIndexOutOfBoundsException.
        int[] fields = {R.id.latitudeDeg1, R.id.latitudeDeg2, R.id.latitudeDeg3,
                R.id.longitudeDeg1, R.id.longitudeDeg2, R.id.longitudeDeg3};
        for (int i = 0; i < fields.length; i++) type(form, fields[i], values[i]);
    }

    /**
     * Reads a TextView's current text from an activity, as shown on screen.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The same read scoped to one row or card view, since ids repeat across list items.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
