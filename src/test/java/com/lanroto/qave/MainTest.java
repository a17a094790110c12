/*
 * Seeds the app database through DataSource, then drives the Main activity under Robolectric to
 * check the cave list and the menu. Each test opens the database, writes its rows and closes it
 * before Main is built, so the activity reads the rows when it is created. listsCaves checks the
 * cards and that tapping one starts CaveDetails. dumpsDatabase checks that the dump menu item
 * leaves a readable copy of the database in the app's cache directory.
 */
package com.lanroto.qave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanroto.qave.activity.CaveDetails;
import com.lanroto.qave.activity.Main;
import com.lanroto.qave.common.FileUtils;
import com.lanroto.qave.data.Cave;
import com.lanroto.qave.db.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/** The start: Main lists the caves, opens one, and dumps the database. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Writes an 8x8 PNG of one flat colour into the app's files directory and returns the file, so
     * a cave can point to an image that really exists on disk. PNG is lossless, so the quality
     * argument of 100 has no effect on the output.
     */
    static File writeImage(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void listsCaves() throws Exception {
        // The connection is closed again before Main is built, so the activity reads rows that are
        // already written rather than sharing this DataSource.
        DataSource db = new DataSource(RuntimeEnvironment.getApplication());
        db.open();
        // Every cave in these tests passes the same -1000, -1000 and NaN values. Only Alpha gets
        // an image path and, two lines down, a survey, which its card then counts as 1.
        Cave first = db.createCave("Alpha", "Tatra", "", -1000, -1000, Double.NaN,
                writeImage("alpha.png").getPath());
        db.createCave("Beta", "Jura", "", -1000, -1000, Double.NaN, null);
        db.createSurvey(Calendar.getInstance(), "team", "", first.getId());
        db.close();

        // visible() attaches the window so the RecyclerView lays out its cards. Idling the main
        // looper runs any posted work, so the children exist before they are counted.
        Main main = Robolectric.buildActivity(Main.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A static fragment's root view takes the id of its <fragment> tag.
        RecyclerView list = main.findViewById(R.id.cavesListFragment);
        // Three cards: Alpha and Beta, then a trailing card for surveys with no cave. Its texts
        // come from string resources and its count is 0. Each expected row holds name, area and
        // survey count in that order.
        assertEquals(3, list.getChildCount());
        String[][] expected = {{"Alpha", "Tatra", "1"}, {"Beta", "Jura", "0"},
                {main.getString(R.string.unassigned), main.getString(R.string.measure_sessions), "0"}};
        for (int i = 0; i < 3; i++) {
            View card = list.getChildAt(i);
            String[] shown = {text(card, R.id.caveName), text(card, R.id.caveArea), text(card, R.id.caveSurveys)};
            System.out.println("card " + i + ": " + String.join(" | ", shown));
            for (int j = 0; j < 3; j++) assertEquals(expected[i][j], shown[j]);
        }

        // Tapping Alpha's card must store its id in the static Main.selectedCave. Robolectric only
        // records the CaveDetails intent, so the test reads it back instead of finding a running
        // activity.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first.getId(), Main.selectedCave);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CaveDetails.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void dumpsDatabase() {
        DataSource db = new DataSource(RuntimeEnvironment.getApplication());
        db.open();
        db.createCave("Gamma", "", "", -1000, -1000, Double.NaN, null);
        db.close();

        // The activity is not made visible here; the shadow's clickMenuItem still delivers the
        // item to the activity's menu handling.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_dupmDb);

        // The dump is found by its file-name prefix in FileUtils.getMyCacheDir, and exactly one
        // such file must be there.
        File[] dumps = FileUtils.getMyCacheDir(main).listFiles((dir, name) -> name.startsWith("db_caves_dump_"));
        assertEquals(1, dumps.length);
        // The dump is opened read-only as an ordinary SQLite file, so the check covers both that
        // the file is a complete database and that its caves table holds only Gamma.
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(dumps[0].getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = copy.rawQuery("select name from caves", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Gamma", cursor.getString(0));
            assertEquals(1, cursor.getCount());
        }
        copy.close();
    }

    /**
     * Reads the text of a TextView inside a card; a ClassCastException here means the id points to
     * a view that is not a TextView.
     */
    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
