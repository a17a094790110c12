/*
 * Drives the survey screen end to end under Robolectric. setUp resets static drawing state and
 * stores a small survey in the database. Each test opens that survey through UserSteps.openSurvey,
 * switches tabs, and clicks, drags or long-presses the DrawPanel with synthetic MotionEvents.
 * Results are checked two ways: by reading draws, symbols and points back through fresh DataSource
 * connections, and by painting the panel into RecordingCanvas, which keeps the texts, line widths
 * and colours, path colours and bitmap count of one frame. Screen positions come from the panel's
 * origin plus getCordinate, so a frame must be drawn before any station position is read.
 */
package com.lanroto.qave;

import static com.lanroto.qave.UserSteps.enableClicks;
import static com.lanroto.qave.UserSteps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanroto.colorpicker.ColorPickerDialog;
import com.lanroto.qave.activity.Main;
import com.lanroto.qave.activity.Settings;
import com.lanroto.qave.activity.Survey;
import com.lanroto.qave.adapter.TabsPager;
import com.lanroto.qave.data.Cave;
import com.lanroto.qave.data.Draw;
import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.Symbol;
import com.lanroto.qave.db.DataSource;
import com.lanroto.qave.fragment.Graphic;
import com.lanroto.qave.fragment.graphic.DrawPanel;
import com.lanroto.qave.fragment.graphic.SimplePaint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Drawings: plan, section and extended elevation; sketches, symbols, cross-sections and the
 * drawing settings. The survey: 0-1 north, splays left and right at 1, 1-2 east and up 30
 * degrees, a branch 1-1.1.1 west, and 2-3 measured backwards from 3 (reversed), so 3 lies south
 * of 2. Robolectric's SurfaceView gives no canvas, so each view is drawn into a recording canvas.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingsTest {

    /**
     * Tab indexes of the three drawing views; tab 0 is the data table, which
     * infoLineFollowsTheSurvey opens directly.
     */
    private static final int PLAN = 1, SECTION = 2, EXT_ELEV = 3;
    // Indexes in the survey's points list: 0, 1, splay, splay, 2, 3, 1.1.1.
    private static final int ST1 = 1, ST2 = 4, ST3 = 5, BRANCH = 6;

    /**
     * Id of the survey built in setUp; draws, symbols and storedPoint read back by it.
     */
    private long surveyId;
    /**
     * Controller of the most recently opened Survey; returnFromSettings drives its lifecycle, so
     * it always belongs to the last openSurvey call.
     */
    private ActivityController<Survey> controller;

    /**
     * Static fields of Main, Survey, Graphic and SimplePaint outlive a single test, so each is put
     * back before the survey opens. Scale 50 is the pixels-per-metre factor that every expected
     * position below is multiplied by. lastUsedColor black is the colour a single tap on the
     * colour button swaps to.
     */
    @Before
    public void setUp() throws Exception {
        Main.selectedCave = 0;
        Survey.surveyId = 0;
        Survey.selectedTab = 0;
        Graphic.isCreated = false;
        Graphic.angle = 0;
        Graphic.scale = 50;
        setStatic("lastTool", null);
        setStatic("lastSymbol", null);
        setStatic("symbol", "@");
        setStatic("lastUsedColor", Color.BLACK);
        setStatic("dialog", null);
        enableClicks();

        // Creates the cave and survey, then hangs the shots off the start point that createSurvey
        // already stores, whose uid is the first measure.
        DataSource db = db();
        Cave cave = db.createCave("Alpha", "Tatra", "", -1000, -1000, Double.NaN, null);
        surveyId = db.createSurvey(Calendar.getInstance(), "team", "", cave.getId());
        long root = db.getMeasuresForSurvey(surveyId).firstElement().getUid();
        // Station 1, 2 m due north of the start. Among the last three flags, the reversed shot 2-3
        // is the only one with the first set, and the splays are the only ones with the second
        // clear.
        long p1 = db.createMeasurePoint(surveyId, root, "1", "", 2, 0, 0, 0, false, true, false);
        db.createMeasurePoint(surveyId, p1, "1", "", 1, 90, 0, 0, false, false, false);
        db.createMeasurePoint(surveyId, p1, "1", "", 1, 270, 0, 0, false, false, false);
        // Station 2: 2 m at azimuth 90 and incline 30, so 2·cos30 = 1.732 m east and 2·sin30 = 1 m
        // up.
        long p2 = db.createMeasurePoint(surveyId, p1, "2", "", 2, 90, 30, 0, false, true, false);
        // Created before 3, yet the index constants put 1.1.1 after 3 in the points list, so those
        // indexes follow the list's order, not insertion order.
        db.createMeasurePoint(surveyId, p1, "1.1.1", "", 1, 270, 0, 0, false, true, false);
        // Reversed 1.6 m at azimuth 0, so 3 ends 1.6 m south of 2: northing 2 − 1.6 = 0.4.
        db.createMeasurePoint(surveyId, p2, "3", "", 1.6, 0, 0, 0, true, true, false);
        // Every helper below opens and closes its own DataSource the same way.
        db.close();
    }

    /* Job 1: each view computes the stations and draws shots, splays, labels and the info line. */
    @Test
    public void viewsDrawTheSurvey() {
        // The expected offsets come from the shots. The plan uses east and north, the section east
        // and height, and the extended elevation the running horizontal length: 3 at 2 + 1.732 +
        // 1.6 = 5.332 m and 1.1.1 at 2 + 1 = 3 m.
        Survey survey = openSurvey();
        // {view, station index, metres right, metres up} in the view's own axes.
        double[][] expected = {
                {PLAN, ST1, 0, 2}, {PLAN, ST2, 1.732, 2}, {PLAN, ST3, 1.732, 0.4}, {PLAN, BRANCH, -1, 2},
                {SECTION, ST1, 0, 0}, {SECTION, ST2, 1.732, 1}, {SECTION, ST3, 1.732, 1}, {SECTION, BRANCH, -1, 0},
                {EXT_ELEV, ST1, 2, 0}, {EXT_ELEV, ST2, 3.732, 1}, {EXT_ELEV, ST3, 5.332, 1}, {EXT_ELEV, BRANCH, 3, 0}};
        // Label text per points-list index, so expected rows can name a station by index; the
        // empty entries are never looked up.
        String[] names = {"", "1", "", "", "2", "3", "1.1.1"};
        for (int view = PLAN; view <= EXT_ELEV; view++) {
            Graphic graphic = selectTab(survey, view);
            RecordingCanvas canvas = draw(graphic);
            assertEquals(List.of("0", "1", "2", "3", "1.1.1"), canvas.labels());
            assertEquals(5, canvas.lineCount(2f));   // shots, with the start point's own
            assertEquals(2, canvas.lineCount(1.4f)); // splays
            // Length sums the shots but not the splays, 2 + 2 + 1 + 1.6 = 6.6 m; height is the 1 m
            // climb to stations 2 and 3.
            assertEquals("Length: 6.60m . Height: 1.00m", text(graphic, R.id.textView_info));
            DrawPanel panel = panel(graphic);
            for (double[] e : expected) {
                if (e[0] != view) continue;
                float[] at = canvas.labelAt(names[(int) e[1]]);
                // A label sits 8 px right of and 5 px below its station; screen y grows downward,
                // hence the minus on metres up. For station 2 in the plan: x = origin + 1.732·50 +
                // 8 ≈ origin + 94.6.
                assertEquals(panel.getPositionXY().x + e[2] * 50 + 8, at[0], 0.5);
                assertEquals(panel.getPositionXY().y - e[3] * 50 + 5, at[1], 0.5);
            }
        }
    }

    /* Job 1: azimuth taps, zoom, centre, move and rotate change the view. */
    @Test
    public void toolsChangeTheView() {
        Survey survey = openSurvey();
        Graphic section = selectTab(survey, SECTION);
        DrawPanel panel = panel(section);
        // At angle 0 the section's right and left edges are labelled E and W; after any turn they
        // show degrees, 90 − angle and 270 − angle, as the 89 and 269 below.
        assertEquals("E", text(section, R.id.textView_azimuthRight));
        assertEquals("W", text(section, R.id.textView_azimuthLeft));

        click(section, R.id.textView_azimuthRight);
        assertEquals(1, Graphic.angle);
        assertEquals("89", text(section, R.id.textView_azimuthRight));
        assertEquals("269", text(section, R.id.textView_azimuthLeft));
        // Station 2 lies 2 m at 1 degree and 1.732 m at 91 degrees from 0 in the turned view.
        double st2 = 2 * Math.sin(Math.toRadians(1)) + 1.732 * Math.cos(Math.toRadians(1));
        // getCordinate returns pixels from the origin, already multiplied by the scale: 2·sin1° +
        // 1.732·cos1° ≈ 1.767 m, times 50 ≈ 88.3 px.
        assertEquals(st2 * 50, panel.getCordinate(ST2, 0), 0.1);

        click(section, R.id.button_zoomIn);
        // One zoom step takes the scale from 50 to 65, a factor of 1.3, and the same station moves
        // out in proportion; zooming out returns exactly to 50.
        assertEquals(65, Graphic.scale, 1e-9);
        assertEquals(st2 * 65, panel.getCordinate(ST2, 0), 0.1);
        click(section, R.id.button_zoomOut);
        assertEquals(50, Graphic.scale, 1e-9);

        // Centre: the active station (the newest, 1.1.1) comes to the middle of the panel.
        click(section, R.id.button_center);
        // A fresh frame is needed before reading positions, because station() uses the origin of
        // the last draw.
        draw(section);
        float[] branch = station(panel, BRANCH, 0, 2);
        assertEquals(panel.getWidth() / 2f, branch[0], 0.5);
        assertEquals(panel.getHeight() / 2f, branch[1], 0.5);

        // Move: a drag shifts the drawing with the finger.
        click(section, R.id.button_move);
        // Down at (100,100) and lifted at (150,130), so the drawing should shift by the whole 50
        // px right and 30 px down.
        stroke(panel, 100, 100, 130, 120, 150, 130);
        draw(section);
        float[] moved = station(panel, BRANCH, 0, 2);
        assertEquals(branch[0] + 50, moved[0], 0.5);
        assertEquals(branch[1] + 30, moved[1], 0.5);

        // Rotate: dragging 30 px to the left turns the section by 30 degrees.
        click(section, R.id.button_toggleRotate);
        // A 30 px leftward drag adds 30 degrees to the 1 already set; the right azimuth then reads
        // 90 − 31 = 59.
        stroke(panel, 200, 100, 185, 100, 170, 100);
        assertEquals(31, Graphic.angle);
        assertEquals("59", text(section, R.id.textView_azimuthRight));
    }

    /* Job 1: a station selected in the data table shows in every view; a long press picks one. */
    @Test
    public void selectionIsShared() {
        Survey survey = openSurvey();
        RecyclerView table = survey.findViewById(R.id.pointsList);
        // Only rows the RecyclerView has laid out are children, so the row for "2" must be on
        // screen for the click to land.
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            TextView number = row.findViewById(R.id.textView_pointNumber);
            if (number != null && number.getText().toString().equals("2")) row.findViewById(R.id.pointId).performClick();
        }
        idle();
        // ST2 indexes getPointsList, the same list the panels draw from.
        long uid2 = survey.getPointsList().get(ST2).getUid();
        assertEquals(uid2, survey.getSelectedPointUid());

        int selected = ContextCompat.getColor(survey, R.color.point_selected);
        for (int view = PLAN; view <= EXT_ELEV; view++) {
            // The selection is held by Survey, so each of the three tabs shows it without
            // reselecting.
            assertEquals(1, draw(selectTab(survey, view)).linesOfColor(selected));
        }

        Graphic plan = selectTab(survey, PLAN);
        DrawPanel panel = panel(plan);
        // With a station selected, centring targets it rather than the newest station the section
        // test centred on.
        click(plan, R.id.button_center);
        draw(plan);
        float[] st2 = station(panel, ST2, 0, 1);
        assertEquals(panel.getWidth() / 2f, st2[0], 0.5);
        assertEquals(panel.getHeight() / 2f, st2[1], 0.5);

        float[] st3 = station(panel, ST3, 0, 1);
        // A long press on station 3, which has no cross-section yet, offers only the create entry.
        longPress(panel, st3[0], st3[1]);
        assertEquals(List.of(R.id.x_section), contextMenuItems());
    }

    /* Job 2: a pen stroke is kept per view with its tool and colour and comes back on reopening. */
    @Test
    public void sketchesAreKeptPerView() {
        Survey survey = openSurvey();
        // Pairs of view and the layer its sketches are stored under: -1 for the plan, the current
        // angle (0) for the section, and 361 for the extended elevation.
        int[][] layers = {{PLAN, -1}, {SECTION, 0}, {EXT_ELEV, 361}};
        for (int[] layer : layers) {
            Graphic graphic = selectTab(survey, layer[0]);
            DrawPanel panel = panel(graphic);
            click(graphic, R.id.button_toggleDraw);
            // isDrawing confirms the toggle took effect before the stroke is sent.
            assertTrue(panel.isDrawing());
            draw(graphic);
            // A horizontal 120 px stroke at y 190, stored at once with the pen tool and red, the
            // draw colour these tests start with.
            stroke(panel, 100, 190, 140, 190, 180, 190, 220, 190);
            List<Draw> draws = draws(layer[1]);
            assertEquals(1, draws.size());
            assertEquals(Draw.PEN, draws.get(0).getDrawTool());
            assertEquals(Color.RED, draws.get(0).getColor());
        }

        // A second openSurvey builds a new activity, so the red paths it draws can only come from
        // the database.
        Survey again = openSurvey();
        for (int[] layer : layers) {
            assertEquals(1, draw(selectTab(again, layer[0])).pathsOfColor(Color.RED));
        }
    }

    /* Job 2: tool picker, fill, eraser, undo and redo. */
    @Test
    public void sketchToolsUndoAndRedo() {
        Survey survey = openSurvey();
        Graphic plan = selectTab(survey, PLAN);
        DrawPanel panel = panel(plan);
        click(plan, R.id.button_toggleDraw);

        // Long press on the pen: the tool picker; the second tool is the extension line.
        plan.getView().findViewById(R.id.button_pen).performLongClick();
        idle();
        clickGridItem(1);
        stroke(panel, 100, 190, 140, 190, 180, 190, 220, 190);
        click(plan, R.id.button_fill);
        // A closed square between 20 and 60 px, traced with the fill tool; it becomes the second
        // stored draw.
        stroke(panel, 20, 20, 60, 20, 60, 60, 20, 60);
        List<Draw> draws = draws(-1);
        assertEquals(2, draws.size());
        assertEquals(Draw.EXTENSION, draws.get(0).getDrawTool());
        assertEquals(Draw.FILL, draws.get(1).getDrawTool());

        // Undo removes the newest draw from the database and redo writes it back, so the count
        // goes 2, 1, 2.
        click(plan, R.id.button_undo);
        assertEquals(1, draws(-1).size());
        click(plan, R.id.button_redo);
        assertEquals(2, draws(-1).size());

        // The eraser takes away the line it crosses. Robolectric's legacy PathMeasure gives no
        // real positions, so this checks the eraser's way to the database, not its hit test.
        click(plan, R.id.button_eraser);
        draw(plan);
        // A short vertical stroke at x 160, crossing the extension line drawn along y 190 but not
        // the square.
        stroke(panel, 160, 185, 160, 195);
        draws = draws(-1);
        assertEquals(1, draws.size());
        assertEquals(Draw.FILL, draws.get(0).getDrawTool());
    }

    /* Job 2: a tap swaps to the last colour; a long press opens the colour picker. */
    @Test
    public void sketchColours() {
        Survey survey = openSurvey();
        Graphic plan = selectTab(survey, PLAN);
        DrawPanel panel = panel(plan);
        click(plan, R.id.button_toggleDraw);

        // Hue 180 at full saturation and value; findByTag looks the swatch up by this int, which
        // the picker uses as the view's tag.
        int cyan = Color.HSVToColor(new float[]{180f, 1f, 1f});
        plan.getView().findViewById(R.id.button_colorSelect).performLongClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof ColorPickerDialog);
        findByTag(picker.getWindow().getDecorView(), cyan).performClick();
        idle();
        assertEquals(cyan, Graphic.drawColor);
        // The picked colour is held in Graphic.drawColor and also saved as drawColor in the
        // default preferences.
        assertEquals(cyan, prefs().getInt("drawColor", 0));
        stroke(panel, 100, 190, 140, 190, 180, 190);
        assertEquals(cyan, draws(-1).get(0).getColor());

        // A tap swaps the current colour with the last used one: cyan becomes red, the colour
        // before the pick, and a second tap brings cyan back.
        click(plan, R.id.button_colorSelect);
        assertEquals(Color.RED, Graphic.drawColor);
        assertEquals(Color.RED, prefs().getInt("drawColor", 0));
        click(plan, R.id.button_colorSelect);
        assertEquals(cyan, Graphic.drawColor);
    }

    /* Job 3: symbols from the picker, a turned one, a text label, and removing; kept per view. */
    @Test
    public void symbols() {
        Survey survey = openSurvey();
        Graphic plan = selectTab(survey, PLAN);
        DrawPanel panel = panel(plan);
        click(plan, R.id.button_setSymbol);

        // A rotatable symbol from the picker: placed, turned by a 40 px drag, then confirmed.
        draw(plan);
        // A fresh frame first, since placing a symbol turns screen pixels into metres with the
        // origin of the last draw.
        plan.getView().findViewById(R.id.button_selectSymbol).performLongClick();
        idle();
        clickGridItem(new ArrayList<>(Symbol.SYMBOLS.keySet()).indexOf("<airflow>"));
        // The turnable airflow symbol is held until confirmed, so nothing is stored yet.
        tap(panel, 200, 190);
        assertEquals(0, symbols(-1).size());
        // Dragged 40 px to the left from (200,150); the stored rotation is 40.
        stroke(panel, 200, 150, 180, 150, 160, 150);
        survey.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Looper time is advanced one second so that whatever the confirm queued runs before the
        // next picker opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The clay symbol from the picker.
        plan.getView().findViewById(R.id.button_selectSymbol).performLongClick();
        idle();
        clickGridItem(new ArrayList<>(Symbol.SYMBOLS.keySet()).indexOf("<clay>"));
        // Clay, picked the same way, is placed with a single tap at (100,190).
        tap(panel, 100, 190);

        // A text label.
        click(plan, R.id.button_label);
        // A tap in label mode opens a text dialog; the typed text becomes the symbol's type, as
        // the "sump" assertion shows.
        tap(panel, 150, 100);
        AlertDialog label = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(label.getWindow().getDecorView()).setText("sump");
        label.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After OK, 400 ms of looper time passes before the database is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        List<Symbol> symbols = symbols(-1);
        assertEquals(3, symbols.size());
        assertEquals("<airflow>", symbols.get(0).getType());
        assertEquals(40, symbols.get(0).getRotate());
        assertEquals("<clay>", symbols.get(1).getType());
        assertEquals("sump", symbols.get(2).getType());
        float originX = panel.getPositionXY().x, originY = panel.getPositionXY().y;
        // Positions are stored in metres from the origin, e.g. (100 − originX)/50, within 0.05 m,
        // which is about 2.5 px at this scale.
        assertEquals((100 - originX) / 50, symbols.get(1).getPosition().x, 0.05);
        assertEquals((190 - originY) / 50, symbols.get(1).getPosition().y, 0.05);

        // Removing: a tap on the clay symbol deletes it.
        click(plan, R.id.button_removeSymbol);
        // Two pixels off the clay's spot still counts as a hit; airflow and the label remain, in
        // their stored order.
        tap(panel, 102, 188);
        assertEquals(List.of("<airflow>", "sump"), types(symbols(-1)));

        // The section keeps its own symbols.
        Graphic section = selectTab(survey, SECTION);
        click(section, R.id.button_setSymbol);
        // A plain click, with no picker, still leaves a symbol to place: the section's tap stores
        // one under layer 0.
        click(section, R.id.button_selectSymbol);
        draw(section);
        tap(panel(section), 100, 190);
        assertEquals(1, symbols(0).size());

        Survey again = openSurvey();
        // Reopened, the plan draws the label as text and a single bitmap, since clay is gone; the
        // section draws its own single symbol.
        RecordingCanvas canvas = draw(selectTab(again, PLAN));
        assertTrue(canvas.texts.contains("sump"));
        assertEquals(1, canvas.bitmaps);
        assertEquals(1, draw(selectTab(again, SECTION)).bitmaps);
    }

    /* Job 4: cross-sections from a station's context menu, and flipping the extended elevation. */
    @Test
    public void crossSections() {
        Survey survey = openSurvey();
        Graphic plan = selectTab(survey, PLAN);
        DrawPanel panel = panel(plan);
        draw(plan);
        // Station 2's screen spot in the plan, from columns 0 and 1 of the last frame.
        float[] st2 = station(panel, ST2, 0, 1);
        longPress(panel, st2[0], st2[1]);
        // In cross-section mode new sketches go to layer 500, not to the plan's -1.
        chooseContextItem(R.id.x_section);
        assertTrue(panel.isXSection());
        assertTrue(point(survey, ST2).hasXSection());
        click(plan, R.id.button_toggleDraw);
        stroke(panel, 100, 190, 140, 190, 180, 190);
        assertEquals(1, draws(500).size());
        assertEquals(0, draws(-1).size());

        longPress(panel, st2[0], st2[1]);
        // On a point that already has a cross-section, the menu offers delete and exit instead of
        // create.
        assertEquals(List.of(R.id.delete_x_section, R.id.exit_x_section), contextMenuItems());
        chooseContextItem(R.id.exit_x_section);
        assertFalse(panel.isXSection());
        // Outside cross-section mode the red stroke, stored in layer 500, is not drawn in the
        // plan.
        assertEquals(0, draw(plan).pathsOfColor(Color.RED));

        longPress(panel, st2[0], st2[1]);
        chooseContextItem(R.id.x_section);
        longPress(panel, st2[0], st2[1]);
        chooseContextItem(R.id.delete_x_section);
        assertFalse(panel.isXSection());
        // Deleting is checked against the stored point, so the flag must be cleared in the
        // database as well.
        assertFalse(storedPoint(ST2).hasXSection());

        // In the section view the cross-section is a Y-section with its own layer.
        Graphic section = selectTab(survey, SECTION);
        DrawPanel sectionPanel = panel(section);
        draw(section);
        // In the section view the station is read from columns 0 and 2.
        float[] s2 = station(sectionPanel, ST2, 0, 2);
        longPress(sectionPanel, s2[0], s2[1]);
        chooseContextItem(R.id.x_section);
        assertTrue(storedPoint(ST2).hasYSection());
        click(section, R.id.button_toggleDraw);
        stroke(sectionPanel, 100, 190, 140, 190, 180, 190);
        // Y-section sketches go to layer 501.
        assertEquals(1, draws(501).size());

        // Flip the extended elevation at 2: 2 and 3 now run backwards.
        Graphic ext = selectTab(survey, EXT_ELEV);
        DrawPanel extPanel = panel(ext);
        draw(ext);
        // The extended elevation uses column 3 for distance and column 2 for height.
        float[] e2 = station(extPanel, ST2, 3, 2);
        longPress(extPanel, e2[0], e2[1]);
        assertEquals(List.of(R.id.inverse_draw), contextMenuItems());
        chooseContextItem(R.id.inverse_draw);
        // After the flip, 2 sits at 2 − 1.732 = 0.268 m and 3 at 0.268 − 1.6 = −1.332 m, about
        // −66.6 px.
        assertEquals((2 - 1.732 - 1.6) * 50, extPanel.getCordinate(ST3, 3), 0.5);
        assertTrue(storedPoint(ST2).isDrawInvert());

        // The flip is stored as drawInvert, so a newly opened survey draws the same mirrored run.
        Graphic reopened = selectTab(openSurvey(), EXT_ELEV);
        assertEquals((2 - 1.732 - 1.6) * 50, panel(reopened).getCordinate(ST3, 3), 0.5);
    }

    /* Job 5: the drawing settings take effect when the settings screen returns. */
    @Test
    public void settingsChangeTheDrawing() {
        Survey survey = openSurvey();
        Graphic plan = selectTab(survey, PLAN);
        click(plan, R.id.button_toggleDraw);
        draw(plan);
        stroke(panel(plan), 100, 190, 140, 190, 180, 190);
        // After backDraw the stroke still counts once among red paths, the baseline the
        // hidden-sketches setting is checked against.
        click(plan, R.id.button_backDraw);
        assertEquals(1, draw(plan).pathsOfColor(Color.RED));

        int blue = Color.BLUE, green = Color.GREEN;
        // Thickness "2" doubles the widths: shots 2 → 4 and splays 1.4 → 2.8. Splay type "0" hides
        // splays, and defaultColors with shotColor blue recolours the shots.
        returnFromSettings(survey, prefs().edit()
                .putString("showSplaysType", "0").putBoolean("showLabels", false)
                .putBoolean("showSketches", false).putString("lineThickness", "2")
                .putBoolean("defaultColors", true).putInt("shotColor", blue).putInt("splayColor", green));
        plan = selectTab(survey, PLAN);
        RecordingCanvas canvas = draw(plan);
        // An empty labels() means the scale bar's text is the only text left.
        assertEquals(List.of(), canvas.labels());
        assertEquals(0, canvas.lineCount(2.8f));
        assertEquals(5, canvas.lines(4f, blue));
        assertEquals(0, canvas.pathsOfColor(Color.RED));

        // Splay type "1" brings the splays back in the green splayColor at the doubled width;
        // fontSize "2" doubles the 14 px label size to 28.
        returnFromSettings(survey, prefs().edit()
                .putString("showSplaysType", "1").putBoolean("showLabels", true)
                .putBoolean("showSketches", true).putString("fontSize", "2"));
        canvas = draw(selectTab(survey, PLAN));
        assertEquals(2, canvas.lines(2.8f, green));
        assertEquals(2f * 14, canvas.labelSize("2"), 0.01);
        assertEquals(1, canvas.pathsOfColor(Color.RED));
    }

    /* Gap: a second turnable symbol, picked by a long press before the first is confirmed: both are kept. */
    @Test
    public void secondTurnedSymbolBeforeConfirm() {
        Survey survey = openSurvey();
        Graphic plan = selectTab(survey, PLAN);
        DrawPanel panel = panel(plan);
        draw(plan);
        int airflow = new ArrayList<>(Symbol.SYMBOLS.keySet()).indexOf("<airflow>");
        for (int x : new int[]{20, 60}) {
            // A long press on empty space opens the symbol picker; the second pick comes before
            // the first airflow is confirmed.
            longPress(panel, x, 20);
            clickGridItem(airflow);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One confirm; both placed airflows end up in the database and are drawn as two bitmaps.
        survey.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(List.of("<airflow>", "<airflow>"), types(symbols(-1)));
        assertEquals(2, draw(plan).bitmaps);
    }

    /* Gap: the drawing thread, paused while no finger is down, ends when its surface goes. */
    @Test
    public void drawThreadEndsWithItsSurface() throws Exception {
        DrawPanel panel = panel(selectTab(openSurvey(), PLAN));
        // surfaceCreated is called directly, with the panel's own holder, to start the draw
        // thread.
        panel.surfaceCreated(panel.getHolder());
        // The draw thread object and its runner Thread are private, so reflection reaches them.
        Field field = DrawPanel.class.getDeclaredField("thread");
        field.setAccessible(true);
        Object drawThread = field.get(panel);
        field = drawThread.getClass().getDeclaredField("runner");
        field.setAccessible(true);
        Thread runner = (Thread) field.get(drawThread);
        // Polls up to 500 × 10 ms = 5 s for the runner to park in WAITING, since it starts
        // asynchronously.
        for (int i = 0; i < 500 && runner.getState() != Thread.State.WAITING; i++) Thread.sleep(10);
        assertEquals(Thread.State.WAITING, runner.getState());

        panel.surfaceDestroyed(panel.getHolder());
        // join waits at most 2 s, so a runner still alive then fails the test instead of hanging
        // it.
        runner.join(2000);
        assertFalse(runner.isAlive());
    }

    /* Gap: after the list is replaced (clear list) the drawing recalculates its stations. */
    @Test
    public void listReplaceRecalculates() {
        Survey survey = openSurvey();
        Graphic plan = selectTab(survey, PLAN);
        DrawPanel panel = panel(plan);
        draw(plan);
        float[] st2 = station(panel, ST2, 0, 1);
        // The clear-list menu asks for confirmation; the positive button does the clearing.
        shadowOf(survey).clickMenuItem(R.id.action_clear_list);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only the start point's label remains after the recalculation.
        assertEquals(List.of("0"), draw(plan).labels());
        // A long press where station 2 was finds no station and offers the symbol picker.
        longPress(panel, st2[0], st2[1]);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class));
    }

    /* Gap: azimuth taps wrap round, so the section never stores sketches in the plan's layer. */
    @Test
    public void azimuthTapsWrap() {
        Survey survey = openSurvey();
        Graphic section = selectTab(survey, SECTION);
        // A left tap from 0 wraps to 359 rather than −1; the right edge then shows 90 − 359 + 360
        // = 91.
        click(section, R.id.textView_azimuthLeft);
        assertEquals(359, Graphic.angle);
        assertEquals("91", text(section, R.id.textView_azimuthRight));
        click(section, R.id.button_toggleDraw);
        draw(section);
        stroke(panel(section), 100, 190, 140, 190, 180, 190);
        // The section's layer follows the angle, 359, so the plan's -1 stays empty.
        assertEquals(1, draws(359).size());
        assertEquals(0, draws(-1).size());
        // A right tap from 359 wraps to 0, bringing back the E label.
        click(section, R.id.textView_azimuthRight);
        assertEquals(0, Graphic.angle);
        assertEquals("E", text(section, R.id.textView_azimuthRight));
    }

    /* Gap: custom shot and splay colours without a picked colour default to the sketch colours. */
    @Test
    public void defaultShotAndSplayColours() {
        // Committed before the survey opens, with no shotColor or splayColor put.
        prefs().edit().putBoolean("defaultColors", true).commit();
        Survey survey = openSurvey();
        RecordingCanvas canvas = draw(selectTab(survey, PLAN));
        // Shots then take the sketch colour and splays the symbol colour, matched whatever the
        // alpha.
        assertEquals(5, canvas.lines(2f, ContextCompat.getColor(survey, R.color.sketch)));
        assertEquals(2, canvas.lines(1.4f, ContextCompat.getColor(survey, R.color.symbol)));
    }

    /* Gap: the info line follows a deleted shot, and the scale reset when the survey opens again. */
    @Test
    public void infoLineFollowsTheSurvey() {
        Survey survey = openSurvey();
        Graphic plan = selectTab(survey, PLAN);
        ((TabLayout) survey.findViewById(R.id.tabs)).getTabAt(0).view.performClick();
        idle();
        RecyclerView table = survey.findViewById(R.id.pointsList);
        for (int i = 0; i < table.getChildCount(); i++) {
            TextView number = table.getChildAt(i).findViewById(R.id.textView_pointNumber);
            if (number != null && number.getText().toString().equals("3")) table.getChildAt(i).performLongClick();
        }
        idle();
        // Removing shot 3 drops 1.6 m, so 6.6 − 1.6 = 5.00 m; the height stays 1 m from station 2.
        chooseContextItem(R.id.remove_shot);
        assertEquals("Length: 5.00m . Height: 1.00m", text(selectTab(survey, PLAN), R.id.textView_info));

        // Two zoom steps, then a fresh survey: the info line is unchanged, so the metres shown do
        // not depend on the scale.
        click(plan, R.id.button_zoomIn);
        click(plan, R.id.button_zoomIn);
        assertEquals("Length: 5.00m . Height: 1.00m", text(selectTab(openSurvey(), PLAN), R.id.textView_info));
    }

    /* Gap: a flip at the first station mirrors the whole extended elevation, splays included. */
    @Test
    public void flipAtFirstStation() {
        Survey survey = openSurvey();
        Graphic ext = selectTab(survey, EXT_ELEV);
        DrawPanel panel = panel(ext);
        // Splay colours in drawing order before the flip, kept to compare with the mirrored frame.
        List<Integer> splays = draw(ext).colors(1.4f);
        // The start point, index 0, read from the extended elevation's columns 3 and 2.
        float[] e0 = station(panel, 0, 3, 2);
        longPress(panel, e0[0], e0[1]);
        chooseContextItem(R.id.inverse_draw);
        RecordingCanvas canvas = draw(ext);
        // Station 1, 2 m after the start, now lies 2 m to the left: origin − 100 + 8.
        assertEquals(panel.getPositionXY().x - 2 * 50 + 8, canvas.labelAt("1")[0], 0.5);
        // Mirrored, the splays come out in reverse order with the same colours.
        Collections.reverse(splays);
        assertEquals(splays, canvas.colors(1.4f));
    }

    /* Gap: a tap in the plan swaps the pen to black; the section's colour button shows black too.
       The native canvas draws the button's vector, which the legacy one leaves blank. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void colourButtonFollowsThePen() {
        Survey survey = openSurvey();
        Graphic plan = selectTab(survey, PLAN);
        click(plan, R.id.button_toggleDraw);
        // A tap in the plan swaps red for the black that setUp left as the last used colour.
        click(plan, R.id.button_colorSelect);
        Graphic section = selectTab(survey, SECTION);
        click(section, R.id.button_toggleDraw);
        // The section's button background is rendered into a 48 × 48 bitmap, and its centre pixel
        // must be opaque black.
        Bitmap shown = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        Drawable button = section.getView().findViewById(R.id.button_colorSelect).getBackground();
        button.setBounds(0, 0, 48, 48);
        button.draw(new Canvas(shown));
        assertEquals(Color.BLACK, shown.getPixel(24, 24));
    }

    /* Gap: below zoom 10 the edge and ceiling strokes still show, as plain lines. */
    @Test
    public void edgeAndCeilingWhenZoomedOut() {
        Survey survey = openSurvey();
        Graphic plan = selectTab(survey, PLAN);
        click(plan, R.id.button_toggleDraw);
        for (int tool : new int[]{Draw.EDGE, Draw.CEIL}) {
            plan.getView().findViewById(R.id.button_pen).performLongClick();
            idle();
            // The picker grid is taken to list Draw.TOOLS in key order, so indexOfKey gives each
            // tool's grid position.
            clickGridItem(Draw.TOOLS.indexOfKey(tool));
            stroke(panel(plan), 100, 190, 140, 190, 180, 190);
        }
        while (Graphic.scale >= 10) click(plan, R.id.button_zoomOut);
        assertEquals(2, draw(plan).pathsOfColor(Color.RED));
    }

    /* helpers */

    private static DataSource db() {
        // A new connection per call; each caller closes it after one query.
        DataSource db = new DataSource(RuntimeEnvironment.getApplication());
        db.open();
        return db;
    }

    private static SharedPreferences prefs() {
        // The default preferences hold both the drawing settings and drawColor.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void setStatic(String name, Object value) throws Exception {
        // SimplePaint's fields are looked up by name and set as statics, so the value must fit the
        // field's type; an unknown name throws out of setUp.
        Field field = SimplePaint.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private List<Draw> draws(int layer) {
        DataSource db = db();
        // Only the draws of one layer, keyed as in the tests above.
        List<Draw> draws = db.getDrawsForSurvey(surveyId, layer);
        db.close();
        return draws;
    }

    private List<Symbol> symbols(int layer) {
        DataSource db = db();
        List<Symbol> symbols = db.getSymbolsForSurvey(surveyId, layer);
        db.close();
        return symbols;
    }

    private static List<String> types(List<Symbol> symbols) {
        List<String> types = new ArrayList<>();
        for (Symbol symbol : symbols) types.add(symbol.getType());
        return types;
    }

    /**
     * Reads the point from the database rather than from the activity, so it checks what was
     * saved.
     */
    private MeasurePoint storedPoint(int index) {
        DataSource db = db();
        MeasurePoint point = db.getMeasuresForSurvey(surveyId).get(index);
        db.close();
        return point;
    }

    /**
     * The open activity's copy of the point, as opposed to storedPoint.
     */
    private static MeasurePoint point(Survey survey, int index) {
        return survey.getPointsList().get(index);
    }

    /** Main, tap the cave card, tap the survey row, and build the survey from that intent. */
    private Survey openSurvey() {
        // Keeps the controller for returnFromSettings; the arguments 0 and 1 are passed to
        // UserSteps as they stand.
        controller = UserSteps.openSurvey(0, 1);
        return controller.get();
    }

    /** The settings screen is started for request 100; it stores the preferences and returns. */
    private void returnFromSettings(Survey survey, SharedPreferences.Editor changes) {
        // Asserts the Settings intent and its request code before simulating the round trip.
        shadowOf(survey).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult started = shadowOf(survey).getNextStartedActivityForResult();
        assertEquals(Settings.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(100, started.requestCode);
        Intent settings = started.intent;
        // The activity is paused and stopped before the preferences change, so the new values only
        // take effect through restart and resume.
        controller.pause().stop();
        changes.commit();
        // The result is delivered while the activity is stopped, before restart, matching
        // Android's order of onActivityResult ahead of onResume.
        shadowOf(survey).receiveResult(settings, Activity.RESULT_OK, null);
        controller.restart().resume();
        idle();
    }

    private static Graphic selectTab(Survey survey, int tab) {
        // Tabs are switched by clicking the tab view, as a user would; the fragment is then
        // fetched from the pager's adapter by the same index.
        TabLayout tabs = survey.findViewById(R.id.tabs);
        tabs.getTabAt(tab).view.performClick();
        idle();
        ViewPager pager = survey.findViewById(R.id.viewpager);
        return (Graphic) ((TabsPager) pager.getAdapter()).getFragment(tab);
    }

    private static DrawPanel panel(Graphic graphic) {
        // The DrawPanel is the first child of the layout with id ll.
        ViewGroup ll = graphic.getView().findViewById(R.id.ll);
        return (DrawPanel) ll.getChildAt(0);
    }

    /** Draws the view as its surface would; the panel keeps the origin it drew with. */
    private static RecordingCanvas draw(Graphic graphic) {
        // A new canvas per call, so each RecordingCanvas holds one frame only.
        RecordingCanvas canvas = new RecordingCanvas();
        panel(graphic).draw(canvas);
        return canvas;
    }

    private static String text(Graphic graphic, int id) {
        return ((TextView) graphic.getView().findViewById(id)).getText().toString();
    }

    private static void click(Graphic graphic, int id) {
        graphic.getView().findViewById(id).performClick();
        idle();
    }

    private static void touch(View panel, int action, float x, float y) {
        // Down time and event time are the same; recycle returns the event to the pool after
        // dispatch.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        panel.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger put down on the first point, moved through the others and lifted on the last. */
    private static void stroke(View panel, float... xy) {
        // Needs at least one x,y pair; a single pair gives a down and an up on the same spot,
        // which is how tap works.
        touch(panel, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) touch(panel, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        touch(panel, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        idle();
    }

    private static void tap(View panel, float x, float y) {
        stroke(panel, x, y);
    }

    private static void longPress(View panel, float x, float y) {
        touch(panel, MotionEvent.ACTION_DOWN, x, y);
        // 900 ms of looper time passes the platform's default 500 ms long-press timeout while the
        // finger is down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        touch(panel, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** Screen position of the point at index in the last drawn frame, from columns cx and cy. */
    private static float[] station(DrawPanel panel, int index, int cx, int cy) {
        // x adds and y subtracts, because screen y grows downward while the coordinates grow
        // upward.
        return new float[]{(float) (panel.getPositionXY().x + panel.getCordinate(index, cx)),
                (float) (panel.getPositionXY().y - panel.getCordinate(index, cy))};
    }

    private static ListView contextMenu() {
        // Context menus here are AlertDialogs; the latest one must still be showing.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        return menu.getListView();
    }

    private static List<Integer> contextMenuItems() {
        ListView list = contextMenu();
        List<Integer> ids = new ArrayList<>();
        // Item ids in menu order, read from the adapter, which holds MenuItems.
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((MenuItem) list.getAdapter().getItem(i)).getItemId());
        return ids;
    }

    private static void chooseContextItem(int id) {
        ListView list = contextMenu();
        // The position comes from the ids, so callers name items by id rather than by place.
        int position = contextMenuItems().indexOf(id);
        shadowOf(list).performItemClick(position);
        idle();
    }

    /** Taps an item of the picker grid (tools or symbols) in the latest dialog. */
    private static void clickGridItem(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Takes the first GridView in the dialog's view tree.
        GridView grid = find(dialog.getWindow().getDecorView(), GridView.class);
        assertNotNull(grid);
        // Clicks a new item view built by the adapter rather than going through the grid's
        // item-click path.
        grid.getAdapter().getView(position, null, grid).performClick();
        idle();
    }

    private static EditText findEditText(View root) {
        return find(root, EditText.class);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, returning the first match in child order, or null when there is none.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View findByTag(View root, Object tag) {
        // findViewWithTag compares tags with equals, so a boxed int colour matches an Integer tag.
        return root.findViewWithTag(tag);
    }

    /** Keeps the labels, lines, paths and bitmaps a view draws. */
    static class RecordingCanvas extends Canvas {
        /**
         * Parallel lists: texts, textAt and textSizes share indexes, as do lineWidths and
         * lineColors.
         */
        final List<String> texts = new ArrayList<>();
        final List<float[]> textAt = new ArrayList<>();
        final List<Float> textSizes = new ArrayList<>();
        final List<Float> lineWidths = new ArrayList<>();
        final List<Integer> lineColors = new ArrayList<>();
        final List<Integer> pathColors = new ArrayList<>();
        /**
         * Counts drawBitmap calls through the left/top overload only.
         */
        int bitmaps;

        RecordingCanvas() {
            // A real 320 × 220 bitmap backs the canvas; the overridden calls record instead of
            // drawing into it.
            super(Bitmap.createBitmap(320, 220, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Records the text, its position and its size, and draws nothing.
            texts.add(text);
            textAt.add(new float[]{x, y});
            textSizes.add(paint.getTextSize());
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            lineWidths.add(paint.getStrokeWidth());
            lineColors.add(paint.getColor());
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            pathColors.add(paint.getColor());
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            bitmaps++;
        }

        /** Station labels: every text but the scale bar's. */
        List<String> labels() {
            return texts.subList(1, texts.size());
        }

        float[] labelAt(String label) {
            // lastIndexOf picks the last time this text was drawn in the frame.
            return textAt.get(texts.lastIndexOf(label));
        }

        float labelSize(String label) {
            return textSizes.get(texts.lastIndexOf(label));
        }

        int lineCount(float width) {
            int n = 0;
            // Widths match within 1e-3, absorbing float rounding.
            for (float w : lineWidths) if (Math.abs(w - width) < 1e-3) n++;
            return n;
        }

        List<Integer> colors(float width) {
            List<Integer> colors = new ArrayList<>();
            // Colours of lines of one width in drawing order, so a flip can be compared as a
            // reversed list.
            for (int i = 0; i < lineColors.size(); i++) if (Math.abs(lineWidths.get(i) - width) < 1e-3) colors.add(lineColors.get(i));
            return colors;
        }

        int linesOfColor(int color) {
            int n = 0;
            // An exact match, alpha included, unlike lines and pathsOfColor.
            for (int c : lineColors) if (c == color) n++;
            return n;
        }

        /** Lines of this width in this colour, whatever the alpha (the views fade lines by slope). */
        int lines(float width, int color) {
            int n = 0;
            for (int i = 0; i < lineColors.size(); i++) {
                // The low 24 bits hold RGB, so masking drops the alpha.
                if (Math.abs(lineWidths.get(i) - width) < 1e-3
                        && (lineColors.get(i) & 0xFFFFFF) == (color & 0xFFFFFF)) n++;
            }
            return n;
        }

        int pathsOfColor(int color) {
            int n = 0;
            for (int c : pathColors) if ((c & 0xFFFFFF) == (color & 0xFFFFFF)) n++;
            return n;
        }
    }
}
