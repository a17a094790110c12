/*
 * Exercises surveys and shots end to end under Robolectric. Each test seeds caves, surveys and
 * shots with DataSource, then drives CaveDetails, SurveyAddForm, Survey and MeasurePointAddForm
 * through UserSteps as a user would, and checks the outcome both in the database and in the
 * visible rows. Robolectric only records started activities, so a test takes each recorded intent
 * and builds the next activity from it. Forms started for a result hand their result back through
 * returnResult. setUp resets the static fields the activities share, because statics outlive a
 * single test's activities.
 */
package com.lanroto.qave;

import static com.lanroto.qave.UserSteps.enableClicks;
import static com.lanroto.qave.UserSteps.idle;
import static com.lanroto.qave.UserSteps.openCave;
import static com.lanroto.qave.UserSteps.openSurvey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.lanroto.qave.activity.CaveDetails;
import com.lanroto.qave.activity.Main;
import com.lanroto.qave.activity.MeasurePointAddForm;
import com.lanroto.qave.activity.Survey;
import com.lanroto.qave.activity.SurveyAddForm;
import com.lanroto.qave.adapter.TabsPager;
import com.lanroto.qave.common.Units;
import com.lanroto.qave.data.Cave;
import com.lanroto.qave.data.MeasureData;
import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.MeasurePointLRUD;
import com.lanroto.qave.data.PathPoint;
import com.lanroto.qave.data.PointCalculate;
import com.lanroto.qave.data.PointsList;
import com.lanroto.qave.db.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.imageio.ImageIO;

/** Surveys and shots: add, edit, delete and open a survey; add and edit shots; shot operations. */
@RunWith(RobolectricTestRunner.class)
public class SurveysTest {

    /**
     * One DataSource per test. Every helper opens it and closes it around its own calls, so no
     * connection is held while an activity reads the database.
     */
    private DataSource db;

    @Before
    public void setUp() {
        enableClicks();
        // These statics keep their values from one test to the next in the same JVM. They are set
        // back to what a fresh process starts with: -1 for no selected cave and 0 for the survey
        // and the tab.
        Main.selectedCave = -1L;
        Survey.surveyId = 0;
        Survey.selectedTab = 0;
        // Built but not opened; each step opens and closes it itself.
        db = new DataSource(RuntimeEnvironment.getApplication());
    }

    /** The list of CaveDetails: the cave's header at 0, then one row per survey. */
    private static RecyclerView surveysList(CaveDetails details) {
        return details.findViewById(R.id.fragment_caveDetails);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** Long-clicks view and taps the context menu item with itemId; returns the ids that were offered. */
    private static Set<Integer> contextMenu(View view, int itemId) {
        // These rows show their context menu as an AlertDialog whose list items are MenuItems.
        // Every offered id is collected, so a test can also check what a row does not offer, for
        // example that the start station has no remove or reverse item.
        assertTrue(view.performLongClick());
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        Set<Integer> offered = new HashSet<>();
        int position = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            int id = ((MenuItem) items.getAdapter().getItem(i)).getItemId();
            offered.add(id);
            if (id == itemId) position = i;
        }
        // If the wanted id is not offered, the dialog is dismissed without a tap, so no stale
        // dialog is left for the next getLatestDialog call.
        if (position >= 0) items.performItemClick(null, position, itemId);
        else menu.dismiss();
        idle();
        return offered;
    }

    @Test
    public void addsSurvey() {
        db.open();
        Cave alpha = db.createCave("Alpha", "", "", -1000, -1000, Double.NaN, null);
        db.createCave("Beta", "", "", -1000, -1000, Double.NaN, null);
        db.close();

        // Caves come first in Main's list, so card 0 is Alpha.
        ActivityController<CaveDetails> details = openCave(0);
        details.get().findViewById(R.id.button_addSurvey).performClick();
        Intent intent = shadowOf(details.get()).getNextStartedActivity();
        // The add button's request carries type 881; an edit from the context menu carries 882
        // (see editsAndDeletesSurvey).
        assertEquals(881, intent.getIntExtra("type", 0));
        // The form covers the details screen, so details is paused now and resumed later, which
        // makes its list reload from the database.
        details.pause();
        SurveyAddForm form = Robolectric.buildActivity(SurveyAddForm.class, intent).setup().visible().get();
        idle();

        form.findViewById(R.id.button_getDate).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is set to 14 March 2021 and confirmed. The form must then show exactly the
        // text Survey.formatDate gives for that day.
        picker.updateDate(2021, Calendar.MARCH, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Calendar picked = Calendar.getInstance();
        picked.set(2021, Calendar.MARCH, 14);
        assertEquals(com.lanroto.qave.data.Survey.formatDate(picked), text(form.getWindow().getDecorView(), R.id.surveyDate));
        type(form, R.id.editTextSurveyTeam, "Ann, Bob");
        type(form, R.id.editTextSurveyDescription, "first trip");
        // The cave spinner comes set to the cave whose details were open.
        assertEquals(0, ((Spinner) form.findViewById(R.id.spinnerSelectCave)).getSelectedItemPosition());
        // Saving stores the survey under the selected cave with one start point named "0", starts
        // Survey with surveyId and caveName extras, and finishes the form.
        shadowOf(form).clickMenuItem(R.id.action_save);
        idle();

        db.open();
        List<com.lanroto.qave.data.Survey> surveys = db.getAllSurveysForCave(alpha.getId());
        assertEquals(1, surveys.size());
        com.lanroto.qave.data.Survey survey = surveys.get(0);
        assertEquals("Ann, Bob", survey.getTeam());
        assertEquals("first trip", survey.getDescription());
        assertEquals(2021, survey.getDate().get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, survey.getDate().get(Calendar.MONTH));
        assertEquals(14, survey.getDate().get(Calendar.DAY_OF_MONTH));
        assertEquals(1, db.getMeasuresForSurvey(survey.getId()).size());
        assertEquals("0", db.getMeasuresForSurvey(survey.getId()).get(0).getStringIdWithLabel());
        db.close();

        Intent opened = shadowOf(form).getNextStartedActivity();
        assertEquals(Survey.class.getName(), opened.getComponent().getClassName());
        assertEquals(survey.getId(), opened.getLongExtra("surveyId", 0));
        assertEquals("Alpha", opened.getStringExtra("caveName"));
        assertTrue(form.isFinishing());

        // Back in the cave's details, the list shows the new survey under the header.
        details.resume();
        idle();
        RecyclerView list = surveysList(details.get());
        // Two items: the cave header at position 0 and the new survey at 1.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Ann, Bob", text(list.getChildAt(1), R.id.surveyTeam));
    }

    /** The system ends the app while the form is in the background, then brings the form back. */
    @Test
    public void surveyFormComesBackInANewProcess() {
        db.open();
        Cave alpha = db.createCave("Alpha", "", "", -1000, -1000, Double.NaN, null);
        db.close();
        ActivityController<CaveDetails> details = openCave(0);
        details.get().findViewById(R.id.button_addSurvey).performClick();
        Intent intent = shadowOf(details.get()).getNextStartedActivity();
        ActivityController<SurveyAddForm> controller = Robolectric.buildActivity(SurveyAddForm.class, intent).setup().visible();
        idle();
        controller.get().findViewById(R.id.button_getDate).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2021, Calendar.MARCH, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The shown date is recorded before teardown, to compare it with what the rebuilt form
        // shows.
        String date = text(controller.get().getWindow().getDecorView(), R.id.surveyDate);
        Bundle state = new Bundle();
        // A full teardown with saved state. The rebuilt form has only this Bundle and the intent
        // to recover the picked date and the cave.
        controller.pause().stop().saveInstanceState(state).destroy();

        // A new process: the static fields hold their first values again.
        ReflectionHelpers.setStaticField(SurveyAddForm.class, "cal", null);
        // cal and caveId are cleared by reflection, as a new process would have them, so nothing
        // restored can come from the statics.
        ReflectionHelpers.setStaticField(SurveyAddForm.class, "caveId", 0L);
        Main.selectedCave = -1L;
        SurveyAddForm form = Robolectric.buildActivity(SurveyAddForm.class, intent).setup(state).visible().get();
        idle();
        assertEquals(date, text(form.getWindow().getDecorView(), R.id.surveyDate));
        // The spinner is still shown, because the survey belongs to a cave and not to the
        // unassigned list.
        assertEquals(View.VISIBLE, form.findViewById(R.id.spinnerSelectCave).getVisibility());
        shadowOf(form).clickMenuItem(R.id.action_save);
        db.open();
        List<com.lanroto.qave.data.Survey> surveys = db.getAllSurveysForCave(alpha.getId());
        db.close();
        assertEquals(1, surveys.size());
        // Day 14 must survive the restart all the way into the stored survey.
        assertEquals(14, surveys.get(0).getDate().get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void addsUnassignedSurvey() {
        db.open();
        db.createCave("Alpha", "", "", -1000, -1000, Double.NaN, null);
        db.close();

        // The unassigned card comes after the caves.
        ActivityController<CaveDetails> details = openCave(1);
        details.get().findViewById(R.id.button_addSurvey).performClick();
        details.pause();
        SurveyAddForm form = Robolectric.buildActivity(SurveyAddForm.class,
                shadowOf(details.get()).getNextStartedActivity()).setup().visible().get();
        // From the unassigned card the form hides the cave spinner. The survey is stored with cave
        // id -1, and the started Survey gets the unassigned string as caveName.
        assertEquals(View.GONE, form.findViewById(R.id.spinnerSelectCave).getVisibility());
        type(form, R.id.editTextSurveyTeam, "Cy");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(form.getString(R.string.unassigned_measure_sessions),
                shadowOf(form).getNextStartedActivity().getStringExtra("caveName"));
        db.open();
        // Surveys without a cave are kept under cave id -1.
        List<com.lanroto.qave.data.Survey> unassigned = db.getAllSurveysForCave(-1);
        db.close();
        assertEquals(1, unassigned.size());
        details.resume();
        idle();
        RecyclerView list = surveysList(details.get());
        assertEquals("Cy", text(list.getChildAt(1), R.id.surveyTeam));
    }

    @Test
    public void surveyRowShowsOnlyItsOwnTexts() {
        db.open();
        Cave alpha = db.createCave("Alpha", "", "", -1000, -1000, Double.NaN, null);
        // Ann's survey is dated a year back, so the list order is fixed: the new survey, dated
        // today, comes first.
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        db.createSurvey(lastYear, "Ann", "first trip", alpha.getId());
        db.close();

        ActivityController<CaveDetails> details = openCave(0);
        details.get().findViewById(R.id.button_addSurvey).performClick();
        details.pause();
        SurveyAddForm form = Robolectric.buildActivity(SurveyAddForm.class,
                shadowOf(details.get()).getNextStartedActivity()).setup().visible().get();
        shadowOf(form).clickMenuItem(R.id.action_save);
        details.resume();
        idle();
        // The new survey, dated today, takes the first row, where Ann's survey stood.
        RecyclerView list = surveysList(details.get());
        // The new survey has an empty team and description, so both views are hidden. The row must
        // not keep Ann's texts from the view it took over.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.surveyTeam).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.surveyDescription).getVisibility());
        assertEquals("Ann", text(list.getChildAt(2), R.id.surveyTeam));
    }

    @Test
    public void editsUnassignedSurvey() {
        db.open();
        db.createCave("Alpha", "", "", -1000, -1000, Double.NaN, null);
        long surveyId = db.createSurvey(Calendar.getInstance(), "Cy", "", -1);
        db.close();

        ActivityController<CaveDetails> details = openCave(1);
        // Row 1 of the unassigned list is the survey Cy, right after the header.
        contextMenu(surveysList(details.get()).getChildAt(1), R.id.edit_survey_item);
        SurveyAddForm form = Robolectric.buildActivity(SurveyAddForm.class,
                shadowOf(details.get()).getNextStartedActivity()).setup().visible().get();
        idle();
        assertEquals(View.GONE, form.findViewById(R.id.spinnerSelectCave).getVisibility());
        type(form, R.id.editTextSurveyTeam, "Dee");
        shadowOf(form).clickMenuItem(R.id.action_save);
        db.open();
        com.lanroto.qave.data.Survey edited = db.getSurvey(surveyId);
        db.close();
        assertEquals("Dee", edited.getTeam());
        // With the spinner hidden, saving keeps the cave id at -1 instead of taking a cave from
        // the list.
        assertEquals(-1, edited.getCaveId());
    }

    @Test
    public void editsAndDeletesSurvey() {
        db.open();
        Cave alpha = db.createCave("Alpha", "", "", -1000, -1000, Double.NaN, null);
        Cave beta = db.createCave("Beta", "", "", -1000, -1000, Double.NaN, null);
        long surveyId = db.createSurvey(Calendar.getInstance(), "Ann", "old", alpha.getId());
        db.close();

        ActivityController<CaveDetails> details = openCave(0);
        RecyclerView list = surveysList(details.get());
        contextMenu(list.getChildAt(1), R.id.edit_survey_item);
        Intent intent = shadowOf(details.get()).getNextStartedActivity();
        // The edit request carries type 882 and the survey's id, and the form fills its fields
        // from the stored survey.
        assertEquals(882, intent.getIntExtra("type", 0));
        assertEquals(surveyId, intent.getLongExtra("surveyId", 0));
        details.pause();
        SurveyAddForm form = Robolectric.buildActivity(SurveyAddForm.class, intent).setup().visible().get();
        idle();
        assertEquals("Ann", ((EditText) form.findViewById(R.id.editTextSurveyTeam)).getText().toString());
        assertEquals("old", ((EditText) form.findViewById(R.id.editTextSurveyDescription)).getText().toString());
        type(form, R.id.editTextSurveyDescription, "new");
        ((Spinner) form.findViewById(R.id.spinnerSelectCave)).setSelection(1);
        // Position 1 in the spinner is Beta, the second cave created, so saving moves the survey
        // from Alpha to Beta.
        idle();
        shadowOf(form).clickMenuItem(R.id.action_save);
        idle();
        assertTrue(form.isFinishing());

        db.open();
        com.lanroto.qave.data.Survey edited = db.getSurvey(surveyId);
        db.close();
        assertEquals("new", edited.getDescription());
        assertEquals(beta.getId(), edited.getCaveId());
        // Alpha's list no longer holds it; the refreshed details show Beta with the survey.
        details.resume();
        idle();
        // Only the header is left in Alpha's list.
        assertEquals(1, surveysList(details.get()).getAdapter().getItemCount());
        // Moving the survey to another cave also starts CaveDetails for the new cave; it is built
        // here from the recorded intent.
        Intent refreshed = shadowOf(form).getNextStartedActivity();
        assertEquals(CaveDetails.class.getName(), refreshed.getComponent().getClassName());
        CaveDetails betaDetails = Robolectric.buildActivity(CaveDetails.class, refreshed).setup().visible().get();
        idle();
        list = surveysList(betaDetails);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("new", text(list.getChildAt(1), R.id.surveyDescription));

        // Delete, with its shots, drawings and symbols.
        db.open();
        // A shot from the start point, a drawing and a symbol are added, so the delete below has
        // to remove rows from every table the survey owns.
        db.createMeasurePoint(surveyId, db.getMeasuresForSurvey(surveyId).get(0).getUid(), "1", "", 5, 10, 0, 0, false, true, false);
        db.createDraw(new ArrayList<>(), 0, surveyId, 0, 0);
        db.createSymbol("stalagmite", 0, surveyId, new PathPoint(1, 2), 0);
        db.close();
        contextMenu(list.getChildAt(1), R.id.delete_survey_item);
        // The confirmation is an AppCompat AlertDialog, unlike the framework dialog used by the
        // context menu, so it is cast to that class.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only Beta's header is left.
        assertEquals(1, list.getAdapter().getItemCount());
        db.open();
        assertEquals(0, db.getAllSurveysForCave(beta.getId()).size());
        assertEquals(0, db.getMeasuresForSurvey(surveyId).size());
        assertEquals(0, db.getDrawsForSurvey(surveyId, 0).size());
        assertEquals(0, db.getSymbolsForSurvey(surveyId, 0).size());
        db.close();
    }

    @Test
    public void opensSurvey() {
        db.open();
        Cave alpha = db.createCave("Alpha", "", "", -1000, -1000, Double.NaN, null);
        long surveyId = db.createSurvey(Calendar.getInstance(), "Ann", "", alpha.getId());
        db.close();

        ActivityController<Survey> controller = openSurvey(0, 1);
        Survey survey = controller.get();
        // Opening a survey stores its id in the static Survey.surveyId.
        assertEquals(surveyId, Survey.surveyId);
        assertEquals("Alpha", survey.getSupportActionBar().getTitle());
        TabLayout tabs = survey.findViewById(R.id.tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Portrait shows the tab bar with four tabs, each with an icon.
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) assertNotNull(tabs.getTabAt(i).getIcon());
        RecyclerView table = survey.findViewById(R.id.pointsList);
        // A new survey holds only its start point, so the table has one row.
        assertEquals(1, table.getAdapter().getItemCount());

        // Turned to landscape, the side buttons take the tabs' place and switch them.
        Configuration land = new Configuration(survey.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The same tabs view found before the change is checked below, together with the side
        // buttons that replace it.
        controller.configurationChange(land);
        idle();
        assertEquals(View.GONE, tabs.getVisibility());
        assertEquals(View.VISIBLE, survey.findViewById(R.id.tabs_buttons).getVisibility());
        int[] buttons = {R.id.tab_plan, R.id.tab_section, R.id.tab_extendedElevation, R.id.tab_data};
        // The buttons are in the order plan, section, extended elevation, data, and they map to
        // pages 1, 2, 3 and 0, so the data table is page 0. Each tap must move the pager and store
        // the page in Survey.selectedTab.
        int[] pages = {1, 2, 3, 0};
        ViewPager pager = survey.findViewById(R.id.viewpager);
        for (int i = 0; i < buttons.length; i++) {
            survey.findViewById(buttons[i]).performClick();
            idle();
            assertEquals(pages[i], pager.getCurrentItem());
            assertEquals(pages[i], Survey.selectedTab);
        }
    }

    @Test
    public void opensSurveyInLandscape() {
        caveWithSurvey();
        // The landscape qualifier is set before the activity is built, so the survey starts in
        // landscape instead of being turned.
        RuntimeEnvironment.setQualifiers("+land");
        Survey survey = openSurvey(0, 1).get();
        assertEquals(View.VISIBLE, survey.findViewById(R.id.tabs_buttons).getVisibility());
        // The side buttons take 56dp on the left, as when the phone is turned after opening.
        ViewGroup.MarginLayoutParams pager = (ViewGroup.MarginLayoutParams) survey.findViewById(R.id.viewpager).getLayoutParams();
        assertEquals(Units.toPx(56), pager.leftMargin);
    }

    @Test
    public void sketchBarOpensToTheFullWidth() {
        caveWithSurvey();
        Survey survey = openSurvey(0, 1).get();
        ((TabLayout) survey.findViewById(R.id.tabs)).getTabAt(1).view.performClick();
        idle();
        ViewPager pager = survey.findViewById(R.id.viewpager);
        // The plan is fragment 1 of TabsPager. Its view exists once its tab has been selected and
        // the looper idled.
        View plan = ((TabsPager) pager.getAdapter()).getFragment(1).getView();
        plan.findViewById(R.id.button_toggleDraw).performClick();
        View bar = plan.findViewById(R.id.actions_draw);
        // The bar's parent must already be laid out with a width above zero, or the expected
        // duration below would be 0. For example, a width of 720 px at density 2 gives (long) (720
        // / 2) = 360 ms.
        int width = ((View) bar.getParent()).getWidth();
        assertTrue(width > 0);
        // It opens at 1dp/ms to the width it takes when open.
        assertEquals((long) (width / survey.getResources().getDisplayMetrics().density), bar.getAnimation().getDuration());
    }

    private static float[] hsb(int rgb) {
        // Splits the int into its red, green and blue bytes with masks, dropping alpha, and
        // converts them with java.awt.Color to hue, saturation and brightness, each from 0 to 1.
        return Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null);
    }

    @Test
    public void dataTabIconShowsOnTheTabBar() throws IOException {
        caveWithSurvey();
        Survey survey = openSurvey(0, 1).get();
        TypedValue bar = new TypedValue();
        // colorPrimary is resolved through references, so bar.data holds the colour int itself.
        survey.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, bar, true);
        int[] icons = {R.mipmap.ic_description_black_24dp, R.mipmap.ic_cave_plan_black_24dp,
                R.mipmap.ic_cave_section_black_24dp, R.mipmap.ic_cave_ext_elev_black_24dp};
        // The icons are read as raw image files with ImageIO, and pixel (12, 12) stands for each
        // icon. The data icon's brightness must differ from the bar colour's by more than 0.5, so
        // the icon stands out on the bar.
        float[] data = hsb(ImageIO.read(survey.getResources().openRawResource(icons[0])).getRGB(12, 12));
        assertTrue(Math.abs(data[2] - hsb(bar.data)[2]) > 0.5f);
        for (int i = 1; i < icons.length; i++) {
            float[] other = hsb(ImageIO.read(survey.getResources().openRawResource(icons[i])).getRGB(12, 12));
            // The data icon's hue must also differ from each other tab icon's hue by more than
            // 0.1.
            assertTrue(Math.abs(data[0] - other[0]) > 0.1f);
        }
    }

    /** A cave "Alpha" with one survey; returns the survey's id (its start point "0" is stored). */
    private long caveWithSurvey() {
        db.open();
        Cave alpha = db.createCave("Alpha", "", "", -1000, -1000, Double.NaN, null);
        long surveyId = db.createSurvey(Calendar.getInstance(), "Ann", "", alpha.getId());
        db.close();
        return surveyId;
    }

    private long rootUid(long surveyId) {
        db.open();
        // The start point comes first in getMeasuresForSurvey.
        long uid = db.getMeasuresForSurvey(surveyId).get(0).getUid();
        db.close();
        return uid;
    }

    private long shot(long surveyId, long parent, String name, double d, double a, double i, boolean shotTo) {
        db.open();
        // The first boolean is false here; passing true stores a reversed shot, as
        // inclinationFromHeightDifference does. shotTo false makes a splay, as in
        // shotOperationsAndUndo.
        long uid = db.createMeasurePoint(surveyId, parent, name, "", d, a, i, 0, false, shotTo, false);
        db.close();
        return uid;
    }

    private MeasurePoint stored(long uid) {
        db.open();
        MeasurePoint point = db.getMeasurePoint(uid);
        db.close();
        return point;
    }

    private static RecyclerView table(Survey survey) {
        return survey.findViewById(R.id.pointsList);
    }

    /** Hands the form's result back to the survey, as the system does when the form finishes. */
    private static void returnResult(ActivityController<Survey> survey, Intent request, Activity form) {
        assertTrue(form.isFinishing());
        // The result code and intent are taken from the finished form's shadow. The survey is
        // resumed only afterwards, since Android delivers a result before onResume.
        shadowOf(survey.get()).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        survey.resume();
        idle();
    }

    @Test
    public void addsShot() {
        long surveyId = caveWithSurvey();
        long root = rootUid(surveyId);
        ActivityController<Survey> controller = openSurvey(0, 1);
        Survey survey = controller.get();

        shadowOf(survey).clickMenuItem(R.id.action_new_point);
        Intent request = shadowOf(survey).getNextStartedActivity();
        // A new point is requested with type 861, and activeUid is the survey's active point, here
        // the start point.
        assertEquals(861, request.getIntExtra("type", 0));
        assertEquals(root, request.getLongExtra("activeUid", 0));
        // The survey is paused while the form covers it; returnResult resumes it.
        controller.pause();
        MeasurePointAddForm form = Robolectric.buildActivity(MeasurePointAddForm.class, request).setup().visible().get();
        type(form, R.id.editText_distance, "10");
        type(form, R.id.editText_azimuth, "45");
        type(form, R.id.editText_inclination, "-5");
        type(form, R.id.editText_description, "pit");
        type(form, R.id.editText_lrudL, "1");
        type(form, R.id.editText_lrudR, "2");
        // U is left empty and is stored as NaN, as the assertion on getU shows.
        type(form, R.id.editText_lrudD, "0.5");
        shadowOf(form).clickMenuItem(R.id.action_save);
        returnResult(controller, request, form);

        db.open();
        Vector<MeasurePoint> points = db.getMeasuresForSurvey(surveyId);
        MeasurePointLRUD lrud = db.getLrudForMeasurePoint(points.get(1).getUid());
        db.close();
        assertEquals(2, points.size());
        MeasurePoint added = points.get(1);
        // The new shot hangs from the start point and becomes the active point, so the next new
        // point starts from it.
        assertEquals(root, added.getPrev().getUid());
        assertEquals("1", added.getStringIdWithLabel());
        assertEquals(10, added.getDistance(), 1e-9);
        assertEquals(45, added.getAzimuth(), 1e-9);
        assertEquals(-5, added.getInclination(), 1e-9);
        assertEquals("pit", added.getDescription());
        assertEquals(1, lrud.getL(), 1e-9);
        assertEquals(2, lrud.getR(), 1e-9);
        assertTrue(Double.isNaN(lrud.getU()));
        assertEquals(0.5, lrud.getD(), 1e-9);
        assertEquals(added.getUid(), survey.getActivePointUid());
        RecyclerView table = table(survey);
        assertEquals(2, table.getAdapter().getItemCount());
        assertEquals("1", text(table.getChildAt(1), R.id.textView_pointNumber));
        // Row 1 shows station 1, shot from station 0.
        assertEquals("0", text(table.getChildAt(1), R.id.textView_shotFrom));

        // The next shot from station 1, its inclination from a height difference of 5 m over 10 m.
        shadowOf(survey).clickMenuItem(R.id.action_new_point);
        request = shadowOf(survey).getNextStartedActivity();
        assertEquals(added.getUid(), request.getLongExtra("activeUid", 0));
        controller.pause();
        form = Robolectric.buildActivity(MeasurePointAddForm.class, request).setup().visible().get();
        type(form, R.id.editText_distance, "10");
        type(form, R.id.editText_azimuth, "90");
        ((CheckBox) form.findViewById(R.id.checkbox_calcInclination)).setChecked(true);
        ((Spinner) form.findViewById(R.id.spinner_declinationCalcType)).setSelection(1);
        // Idling lets the form react to the spinner selection before the end height is typed.
        idle();
        type(form, R.id.editText_denivelationEnd, "5");
        shadowOf(form).clickMenuItem(R.id.action_save);
        returnResult(controller, request, form);
        db.open();
        points = db.getMeasuresForSurvey(surveyId);
        db.close();
        assertEquals(3, points.size());
        assertEquals("2", points.get(2).getStringIdWithLabel());
        // A 5 m height difference over 10 m gives asin(5 / 10) = 30 degrees, so the 10 m distance
        // is taken along the slope.
        assertEquals(30, points.get(2).getInclination(), 1e-6);
        assertEquals(3, table.getAdapter().getItemCount());

        // Saving without a distance is refused.
        shadowOf(survey).clickMenuItem(R.id.action_new_point);
        // Built without visible(). With no distance typed, saving shows the alert_fill_data toast
        // and the form stays open.
        form = Robolectric.buildActivity(MeasurePointAddForm.class, shadowOf(survey).getNextStartedActivity()).setup().get();
        type(form, R.id.editText_azimuth, "90");
        type(form, R.id.editText_inclination, "0");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(form.getString(R.string.alert_fill_data), ShadowToast.getTextOfLatestToast());
        assertTrue(!form.isFinishing());
    }

    @Test
    public void editsShot() {
        long surveyId = caveWithSurvey();
        // Station 1 is shot from the start and station 2 from station 1.
        long one = shot(surveyId, rootUid(surveyId), "1", 10, 0, 0, true);
        long two = shot(surveyId, one, "2", 10, 90, 0, true);
        ActivityController<Survey> controller = openSurvey(0, 1);
        Survey survey = controller.get();
        RecyclerView table = table(survey);

        contextMenu(table.getChildAt(1), R.id.edit_shot);
        Intent request = shadowOf(survey).getNextStartedActivity();
        // An edit request carries type 862 and the uid of the shot.
        assertEquals(862, request.getIntExtra("type", 0));
        assertEquals(one, request.getLongExtra("uid", 0));
        controller.pause();
        MeasurePointAddForm form = Robolectric.buildActivity(MeasurePointAddForm.class, request).setup().visible().get();
        assertEquals(View.VISIBLE, form.findViewById(R.id.pointName).getVisibility());
        assertEquals("1", ((EditText) form.findViewById(R.id.editText_measureNum)).getText().toString());
        // The distance is shown with three decimals.
        assertEquals("10.000", ((EditText) form.findViewById(R.id.editText_distance)).getText().toString());
        // Station 1 is renamed to 5 and its distance changed to 12.
        type(form, R.id.editText_measureNum, "5");
        type(form, R.id.editText_distance, "12");
        type(form, R.id.editText_description, "renamed");
        shadowOf(form).clickMenuItem(R.id.action_save);
        returnResult(controller, request, form);

        MeasurePoint edited = stored(one);
        assertEquals("5", edited.getStringIdWithLabel());
        assertEquals(12, edited.getDistance(), 1e-9);
        assertEquals("renamed", edited.getDescription());
        table = table(survey);
        assertEquals("5", text(table.getChildAt(1), R.id.textView_pointNumber));
        assertEquals("12.000", text(table.getChildAt(1), R.id.textView_distance));
        // The next row, the shot from the renamed station, shows the new name.
        assertEquals("5", text(table.getChildAt(2), R.id.textView_shotFrom));
        // The survey's list keeps shot 2 at index 2, and its previous point is now the edited
        // object read back after saving.
        assertEquals(two, survey.getPointsList().get(2).getUid());
        assertEquals(edited.getUid(), survey.getPointsList().get(2).getPrev().getUid());

        // Undo from the toolbar restores the old name and distance in the database and in the
        // table, including the next row's shot-from column.
        shadowOf(survey).clickMenuItem(R.id.action_undo);
        idle();
        assertEquals("1", stored(one).getStringIdWithLabel());
        assertEquals(10, stored(one).getDistance(), 1e-9);
        assertEquals("1", text(table.getChildAt(1), R.id.textView_pointNumber));
        assertEquals("1", text(table.getChildAt(2), R.id.textView_shotFrom));
    }

    /** The edit form, as the data table starts it, with the height-difference box ticked and saved unchanged. */
    private double inclinationFromHeight(long uid) {
        // The intent is built by hand, as the data table would send it. No field is changed before
        // saving, so the result is whatever the form derives once the box is ticked.
        Intent request = new Intent(RuntimeEnvironment.getApplication(), MeasurePointAddForm.class)
                .putExtra("type", 862).putExtra("uid", uid);
        MeasurePointAddForm form = Robolectric.buildActivity(MeasurePointAddForm.class, request).setup().get();
        ((CheckBox) form.findViewById(R.id.checkbox_calcInclination)).setChecked(true);
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertTrue(form.isFinishing());
        return stored(uid).getInclination();
    }

    @Test
    public void inclinationFromHeightDifference() {
        long surveyId = caveWithSurvey();
        long root = rootUid(surveyId);
        // Both stations stand 5 m above the start over 10 m: the normal shot measured +30 from the
        // start, the reversed one -30 from its own end back to the start.
        long normal = shot(surveyId, root, "1", 10, 0, 30, true);
        db.open();
        // The first boolean true stores a reversed shot, measured from station 2 back to the
        // start.
        long reversed = db.createMeasurePoint(surveyId, root, "2", "", 10, 90, -30, 0, true, true, false);
        db.close();

        // Recomputing must keep the sign the measuring direction gives: +30 for the normal shot
        // and -30 for the reversed one.
        assertEquals(30, inclinationFromHeight(normal), 1e-6);
        assertEquals(-30, inclinationFromHeight(reversed), 1e-6);
    }

    @Test
    public void replacedPointLeavesNoStaleChild() {
        // Built in memory, without the database. Uids 1 to 4 are the start, a 3 m splay, station 3
        // at 10 m with azimuth 0, and station 4 at 10 m with azimuth 90.
        MeasurePoint root = point(1, 0, 0, true);
        MeasurePoint splay = point(2, 3, 180, false);
        MeasurePoint one = point(3, 10, 0, true);
        MeasurePoint two = point(4, 10, 90, true);
        splay.setAsChildOf(root);
        one.setAsChildOf(root);
        two.setAsChildOf(one);
        PointsList list = new PointsList(
                new Vector<>(Arrays.asList(root, splay, one, two)));

        // An edit puts the point read back from the database in place of the old one; undo puts the old one back.
        MeasurePoint edited = point(3, 12, 0, true);
        // replacePoint finds the old point by uid 3. The new object must take its place among the
        // root's children and become station 4's previous point.
        list.replacePoint(3, edited);
        assertEquals(Arrays.asList(splay, edited), root.getChildren());
        assertEquals(edited, two.getPrev());
        double[][] cords = new PointCalculate(list.list).recalculateCords(1, 0, 0);
        // Distances on the plan from the start: the splay, the edited shot, and the shot after it.
        assertEquals(3, Math.hypot(cords[1][0], cords[1][1]), 1e-9);
        assertEquals(12, Math.hypot(cords[2][0], cords[2][1]), 1e-9);
        // Station 4 lies 10 m at azimuth 90 from a point 12 m at azimuth 0, a right angle, so its
        // plan distance from the start is hypot(12, 10), about 15.62 m.
        assertEquals(Math.hypot(12, 10), Math.hypot(cords[3][0], cords[3][1]), 1e-9);

        // Putting the old object back must undo both links in the same way.
        list.replacePoint(3, one);
        assertEquals(Arrays.asList(splay, one), root.getChildren());
        assertEquals(one, two.getPrev());
    }

    private static MeasurePoint point(long uid, double d, double a, boolean shotTo) {
        MeasurePoint point =
                new MeasurePoint(new MeasureData(d, a, 0, 0), uid, 0, false);
        point.setIsShotTo(shotTo);
        return point;
    }

    private static String from(Survey survey, int row) {
        return text(table(survey).getChildAt(row), R.id.textView_shotFrom);
    }

    private static void snackbarUndo(Survey survey) {
        // The snackbar's action button has the Material library's own id. Its text must be the
        // app's undo string before it is tapped.
        View action = survey.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(survey.getString(R.string.undo), ((TextView) action).getText().toString());
        action.performClick();
        idle();
    }

    @Test
    public void shotOperationsAndUndo() {
        long surveyId = caveWithSurvey();
        long root = rootUid(surveyId);
        long one = shot(surveyId, root, "1", 10, 0, 0, true);
        // The splay from station 1 is also named "1", with shotTo false. Splays stay hidden until
        // their station is expanded, so the table shows three rows: start, 1 and 2.
        long splay = shot(surveyId, one, "1", 3, 180, 0, false);
        long two = shot(surveyId, one, "2", 10, 90, 0, true);
        Survey survey = openSurvey(0, 1).get();
        RecyclerView table = table(survey);
        assertEquals(3, table.getAdapter().getItemCount());

        // Reversing station 2 is stored, and the row swaps its columns: from "2" to "1".
        contextMenu(table.getChildAt(2), R.id.reverse_shot);
        assertTrue(stored(two).isReversed());
        assertEquals("2", from(survey, 2));
        assertEquals("1", text(table.getChildAt(2), R.id.textView_shotTo));

        // The start point's menu offers neither remove nor reverse. Making it active sets the
        // survey's active uid to the start point.
        Set<Integer> offered = contextMenu(table.getChildAt(0), R.id.set_active_point);
        assertTrue(!offered.contains(R.id.remove_shot) && !offered.contains(R.id.reverse_shot));
        assertEquals(root, survey.getActivePointUid());

        // Moving shot 2 to the active point makes the start its parent; undo from the toolbar
        // hangs it on station 1 again.
        contextMenu(table.getChildAt(2), R.id.move_shot_to_active);
        assertEquals(root, stored(two).getPrev().getUid());
        assertEquals("0", text(table.getChildAt(2), R.id.textView_shotTo));
        shadowOf(survey).clickMenuItem(R.id.action_undo);
        idle();
        assertEquals(one, stored(two).getPrev().getUid());
        assertEquals("1", text(table.getChildAt(2), R.id.textView_shotTo));

        // The splays of station 1 move to the active point, and this time the snackbar's undo
        // moves them back.
        contextMenu(table.getChildAt(1), R.id.move_splays_to_active);
        assertEquals(root, stored(splay).getPrev().getUid());
        snackbarUndo(survey);
        assertEquals(one, stored(splay).getPrev().getUid());

        // With the centerline toggled off, station 2 becomes a splay and leaves the table, which
        // drops to two rows. Undo brings it back under the name "2".
        contextMenu(table.getChildAt(2), R.id.toggle_centerline);
        assertTrue(!stored(two).isShotTo());
        assertEquals(2, table.getAdapter().getItemCount());
        shadowOf(survey).clickMenuItem(R.id.action_undo);
        idle();
        assertTrue(stored(two).isShotTo());
        assertEquals("2", stored(two).getStringIdWithLabel());
        assertEquals(3, table.getAdapter().getItemCount());
        // The splay, shown once station 1 is expanded, made a shot and back.
        table.getChildAt(1).findViewById(R.id.button_expandCollapse).performClick();
        // Expanding station 1 shows its splay, so there are four rows, with the splay at index 2.
        idle();
        assertEquals(4, table.getAdapter().getItemCount());
        offered = contextMenu(table.getChildAt(2), R.id.toggle_centerline);
        assertTrue(!offered.contains(R.id.reverse_shot));
        assertTrue(stored(splay).isShotTo());
        // Made into a shot, the splay is named "1.1", and its menu offers no reverse item.
        assertEquals("1.1", stored(splay).getStringIdWithLabel());
        shadowOf(survey).clickMenuItem(R.id.action_undo);
        idle();
        assertTrue(!stored(splay).isShotTo());
        table.getChildAt(1).findViewById(R.id.button_expandCollapse).performClick();
        idle();
        assertEquals(3, table.getAdapter().getItemCount());

        // Deleting station 1 hangs its splay and the next shot on the station before it.
        contextMenu(table.getChildAt(1), R.id.remove_shot);
        // The survey had four points (start, 1, the splay and 2), so one deletion leaves three.
        // Station 1's children now hang from the start point.
        db.open();
        assertEquals(3, db.getMeasuresForSurvey(surveyId).size());
        db.close();
        assertEquals(root, stored(two).getPrev().getUid());
        assertEquals(root, stored(splay).getPrev().getUid());
        assertEquals(2, table.getAdapter().getItemCount());
        snackbarUndo(survey);
        // The snackbar's undo brings station 1 back under the same uid, with both children hung on
        // it again.
        assertEquals(one, stored(one).getUid());
        assertEquals(one, stored(two).getPrev().getUid());
        assertEquals(one, stored(splay).getPrev().getUid());
        assertEquals(3, table.getAdapter().getItemCount());
        assertEquals("1", from(survey, 2));

        // Undone from the menu, the snackbar's undo of the same deletion finds nothing left.
        contextMenu(table.getChildAt(2), R.id.remove_shot);
        // Station 2 is removed and restored from the toolbar. The snackbar's undo for that same
        // deletion must then change nothing: three rows, and shot 2 still stored.
        shadowOf(survey).clickMenuItem(R.id.action_undo);
        idle();
        snackbarUndo(survey);
        assertEquals(3, table.getAdapter().getItemCount());
        assertEquals(two, stored(two).getUid());
    }

    private static boolean undoEnabled(Survey survey) {
        // Reads whether the undo item on the toolbar's menu is enabled.
        return ((Toolbar) survey.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_undo).isEnabled();
    }

    @Test
    public void renumbersAndClearsList() {
        long surveyId = caveWithSurvey();
        long root = rootUid(surveyId);
        long one = shot(surveyId, root, "1", 10, 0, 0, true);
        long two = shot(surveyId, one, "2", 10, 90, 0, true);
        Survey survey = openSurvey(0, 1).get();

        contextMenu(table(survey).getChildAt(1), R.id.remove_shot);
        // After station 1 is deleted, row 1 shows station 2, and renumbering renames it to "1".
        assertEquals("2", text(table(survey).getChildAt(1), R.id.textView_pointNumber));
        shadowOf(survey).clickMenuItem(R.id.action_refactor_all);
        idle();
        assertEquals("1", stored(two).getStringIdWithLabel());
        assertEquals("1", text(table(survey).getChildAt(1), R.id.textView_pointNumber));
        // No undo brings back the name the deleted station had before the renumber.
        assertFalse(undoEnabled(survey));
        shadowOf(survey).clickMenuItem(R.id.action_undo);
        idle();
        assertEquals(2, table(survey).getAdapter().getItemCount());
        assertEquals("1", stored(two).getStringIdWithLabel());

        // After Clear list, the deletion before it can't be undone.
        contextMenu(table(survey).getChildAt(1), R.id.remove_shot);
        // Clearing the list asks for confirmation in a framework AlertDialog. Afterwards only the
        // start point "0" is stored, and it becomes the active point.
        shadowOf(survey).clickMenuItem(R.id.action_clear_list);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        db.open();
        Vector<MeasurePoint> left = db.getMeasuresForSurvey(surveyId);
        db.close();
        assertEquals(1, left.size());
        assertEquals("0", left.get(0).getStringIdWithLabel());
        assertEquals(left.get(0).getUid(), survey.getActivePointUid());
        assertEquals(1, table(survey).getAdapter().getItemCount());
        assertFalse(undoEnabled(survey));
        shadowOf(survey).clickMenuItem(R.id.action_undo);
        idle();
        // Undo stays disabled after clearing, so clicking it leaves the single row as it is.
        assertEquals(1, table(survey).getAdapter().getItemCount());
    }
}
