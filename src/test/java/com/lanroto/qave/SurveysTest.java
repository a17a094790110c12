package com.lanroto.qave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanroto.qave.activity.CaveDetails;
import com.lanroto.qave.activity.Main;
import com.lanroto.qave.activity.Survey;
import com.lanroto.qave.activity.SurveyAddForm;
import com.lanroto.qave.data.Cave;
import com.lanroto.qave.db.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/** Surveys and shots: add, edit, delete and open a survey; add and edit shots; shot operations. */
@RunWith(RobolectricTestRunner.class)
public class SurveysTest {

    private DataSource db;

    @Before
    public void setUp() {
        Main.selectedCave = -1L;
        Survey.surveyId = 0;
        Survey.selectedTab = 0;
        db = new DataSource(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Main, a tap on the card at position, and the CaveDetails built from the started intent. */
    private static ActivityController<CaveDetails> openCave(int position) {
        Main main = Robolectric.buildActivity(Main.class).setup().visible().get();
        idle();
        RecyclerView caves = main.findViewById(R.id.cavesListFragment);
        caves.getChildAt(position).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<CaveDetails> controller = Robolectric.buildActivity(CaveDetails.class, intent).setup().visible();
        idle();
        return controller;
    }

    /** The survey rows (the header at 0 left out) shown by CaveDetails. */
    private static RecyclerView surveysList(CaveDetails details) {
        return details.findViewById(R.id.fragment_caveDetails);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void type(android.app.Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    @Test
    public void addsSurvey() {
        db.open();
        Cave alpha = db.createCave("Alpha", "", "", -1000, -1000, Double.NaN, null);
        Cave beta = db.createCave("Beta", "", "", -1000, -1000, Double.NaN, null);
        db.close();

        ActivityController<CaveDetails> details = openCave(0);
        details.get().findViewById(R.id.button_addSurvey).performClick();
        Intent intent = shadowOf(details.get()).getNextStartedActivity();
        assertEquals(881, intent.getIntExtra("type", 0));
        details.pause();
        SurveyAddForm form = Robolectric.buildActivity(SurveyAddForm.class, intent).setup().visible().get();
        idle();

        form.findViewById(R.id.button_getDate).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2021, Calendar.MARCH, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Calendar picked = Calendar.getInstance();
        picked.set(2021, Calendar.MARCH, 14);
        assertEquals(com.lanroto.qave.data.Survey.formatDate(picked), text(form.getWindow().getDecorView(), R.id.surveyDate));
        type(form, R.id.editTextSurveyTeam, "Ann, Bob");
        type(form, R.id.editTextSurveyDescription, "first trip");
        Spinner caves = form.findViewById(R.id.spinnerSelectCave);
        assertEquals(0, caves.getSelectedItemPosition());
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
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Ann, Bob", text(list.getChildAt(1), R.id.surveyTeam));
    }
}
