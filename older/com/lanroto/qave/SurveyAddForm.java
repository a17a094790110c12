/*
 * Form activity that creates a new survey or edits an existing one, with team, description, date
 * and cave. The "type" extra chooses the mode; for an update the survey is loaded by id and its
 * fields fill the inputs. The date lives in a static Calendar shared with the static
 * DatePickerFragment, which writes the picked day back and redraws the label through the static
 * context reference. The cave comes from MainActivity.selectedCave or from the spinner. Saving
 * writes through DataSource, then opens the cave details for an update or MainSurvey for a new
 * survey, and finishes the form.
 */
package com.lanroto.qave;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lanroto.qave.cave.MainSurvey;
import com.lanroto.qave.commons.Codes;
import com.lanroto.qave.data.Cave;
import com.lanroto.qave.data.Survey;
import com.lanroto.qave.db.DataSource;

import java.util.Calendar;

public class SurveyAddForm extends AppCompatActivity {

    private long _surveyId;
    /**
     * Static so the static DatePickerFragment can read and change it, and so the chosen date
     * outlives a recreation of the activity within the same process.
     */
    private static Calendar cal;
    /**
     * Static for the same reason as cal. A value of -1 means the survey has no cave; it is written
     * by onCreate and by the spinner listener, and read by saveSurveyData.
     */
    private static long caveId;
    private DataSource datasource;
    /**
     * Only a starting value; onCreate always overwrites it with the "type" extra.
     */
    private int _actionType = Codes.ACTION_SURVEY_NEW;
    /**
     * The caves cursor behind the spinner, closed when the form is destroyed.
     */
    private Cursor caves;

    /**
     * Set to the newest instance in onCreate, so DatePickerFragment.onDateSet updates the label of
     * the form currently showing.
     */
    private static SurveyAddForm context;

    @Bind(R.id.surveyDate) TextView surveyDate;

    @Bind(R.id.editTextSurveyTeam) EditText surveyTeam;

    @Bind(R.id.editTextSurveyDescription) EditText surveyDescription;

    @Bind(R.id.spinnerSelectCave) Spinner surveyCave;

    @Bind(R.id.button_getDate) ImageButton buttonDate;


    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The dialog opens on the date the form already holds, not on today.
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // DatePicker months start at 0 just like Calendar months, so they pass straight
            // through. Only the date fields change; the time of day in cal is kept.
            cal.set(year, month, day);

            context.setDate(cal);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_add);
        context = this;

        ButterKnife.bind(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // hide keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        datasource = new DataSource(this);

        Bundle bundle = getIntent().getExtras();
        // getExtras must not be null here, so the form has to be started with a Bundle holding
        // "type".
        _actionType = bundle.getInt("type");
        Survey survey = null;

        if (Codes.ACTION_SURVEY_UPDATE == _actionType) {

            _surveyId = bundle.getLong("surveyId");

            datasource.open();
            survey = datasource.getSurvey(_surveyId);
            datasource.close();

            // For an update, survey must be found for _surveyId; these calls dereference it
            // without a check.
            surveyTeam.setText(survey.getTeam());
            surveyDescription.setText(survey.getDescription());
        }

        // On first creation, and after the process was killed, which leaves the static cal null.
        // After any other recreation the static cal and caveId keep the date and cave chosen.
        if(savedInstanceState == null || cal == null){

            if(Codes.ACTION_SURVEY_UPDATE != _actionType) {
                cal = Calendar.getInstance();
            } else {
                // An edit starts from the survey's stored date. On a recreation that skips this
                // branch, the date already picked in cal is kept instead of being reloaded.
                cal = survey.getDate();
            }

            caveId = MainActivity.selectedCave;
        }

        setDate(cal);

        buttonDate.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogFragment dateDialog = new DatePickerFragment();
                        dateDialog.show(getSupportFragmentManager(), "datePicker");
                    }
                });

        // Creating or editing from the unassigned card hides the cave picker, so the survey is
        // saved with caveId -1.
        if(caveId == -1){

            surveyCave.setVisibility(View.GONE);
            findViewById(R.id.spinnerSelectCaveLabel).setVisibility(View.GONE);

        }else {

            datasource.open();
            // The cursor is also stored in caves so that onDestroy closes it. The spinner adapter
            // keeps reading rows from it after datasource.close below.
            Cursor c = caves = datasource.getAllCavesCursor();
            // With no caves, no adapter is set and the spinner stays empty. getPostiton then
            // returns -1.
            if (c.getCount() > 0) {

                String[] fromColumns = {"name"};
                int[] toViews = {android.R.id.text1};

                SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(
                        this,
                        android.R.layout.simple_spinner_item,
                        c,
                        fromColumns,
                        toViews,
                        0);

                mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                surveyCave.setAdapter(mAdapter);
            }
            datasource.close();

            surveyCave.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                            // Get the cursor, positioned to the corresponding row in the result set
                            Cursor cursor = (Cursor) parent.getItemAtPosition(pos);

                            // Get the cave id from this row in the database.
                            caveId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> view) {
                        }
                    });

            // Preselects the row whose _id equals MainActivity.selectedCave.
            surveyCave.setSelection(getPostiton(c));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (caves != null) caves.close();
    }

    /**
     * Walks the cursor from its first row and returns the index of the first row whose _id equals
     * MainActivity.selectedCave, or -1 if none matches. For example, rows with ids 4, 7 and 9 and
     * a selected cave of 7 give 1. It matches on the static selection, not on caveId.
     */
    private int getPostiton(Cursor c){

        int pos = -1;

        c.moveToFirst();

        for(int i = 0; i < c.getCount(); i ++){

            long cid = c.getLong(c.getColumnIndexOrThrow("_id"));
            if(cid == MainActivity.selectedCave){
                pos = i;
                break;
            }
            c.moveToNext();
        }

        return pos;
    }

    private void setDate(Calendar cal) {
        surveyDate.setText(Survey.formatDate(cal));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.survey_edit, menu);

        MenuItem mItem = menu.findItem(R.id.action_save);

        // The save item reads as save when editing and as the continue string when creating, since
        // a new survey goes on to the MainSurvey screen.
        mItem.setTitle(Codes.ACTION_SURVEY_UPDATE == _actionType ? R.string.save : R.string.continiu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()){

            case R.id.action_save:

                hideKeyboard();

                saveSurveyData();

                result = true;

                break;

            case android.R.id.home:

                hideKeyboard();

                finish();

                result = true;

                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void hideKeyboard() {

        View view = this.getCurrentFocus();
        // With no focused view there is no window token to use, so the keyboard is left as it is.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void saveSurveyData() {

        String team = surveyTeam.getText().toString();
        String desc = surveyDescription.getText().toString();

        // The static selection is set to this survey's cave before anything is written, so the
        // screens opened next see the cave just chosen.
        MainActivity.selectedCave = caveId;

        long newSurvey = -1;

        datasource.open();

        if(Codes.ACTION_SURVEY_UPDATE == _actionType){

            Survey s = new Survey();
            s.setId(_surveyId);
            s.setCaveId(caveId);
            s.setTeam(team);
            s.setDescription(desc);
            s.setDate(cal);

            datasource.updateSurvey(s);

            Intent intent = new Intent(this, CaveDetailsActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, if a CaveDetailsActivity is already in the task, the
            // activities above it are cleared and that instance is brought forward.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        } else {


            newSurvey = datasource.createSurvey(cal, team, desc, caveId);

            String caveName;
            // A negative caveId means unassigned, so no cave row is looked up and the unassigned
            // label is used as the name.
            if (caveId < 0) {
                 caveName = getString(R.string.unassigned_measure_sessions);
            }else {
                Cave cave = datasource.getCave(caveId);
                caveName = cave.getName();
            }

            Intent mainSurvey = new Intent(this, MainSurvey.class);

            Bundle b = new Bundle();
            // Passes the id returned by createSurvey and the display name so MainSurvey can open
            // the new survey.
            b.putLong("surveyId", newSurvey);
            b.putString("caveName", caveName);

            mainSurvey.putExtras(b);

            startActivity(mainSurvey);
        }

        // Closed only after the survey is written and the cave name read, since getCave needs the
        // open connection.
        datasource.close();

        // Finishing removes the form, so Back from the next screen does not return to it.
        finish();
    }

}
