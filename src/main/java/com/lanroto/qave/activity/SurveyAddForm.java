package com.lanroto.qave.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnItemSelected;

import com.lanroto.qave.R;
import com.lanroto.qave.common.Codes;
import com.lanroto.qave.db.DataSource;

import java.util.Calendar;

/**
 * Activity to add or edit survey info
 */
public class SurveyAddForm extends App {

    private DataSource datasource;
    /**
     * Static so the date picker fragment can read it. onCreate resets it only when there is no
     * saved state, so the picked date survives recreation in the same process.
     */
    private static long caveId;
    private static Calendar cal;
    /**
     * Set in onCreate and cleared in onDestroy. The date picker fragment sends the chosen date back
     * through it.
     */
    private static SurveyAddForm root;
    private long _surveyId;
    private int _actionType = Codes.ACTION_SURVEY_NEW;

    /**
     * Static nested class so the fragment manager can recreate it. It reads and writes the shared
     * static cal instead of holding the activity.
     */
    public static class DatePickerFragment extends androidx.fragment.app.DialogFragment implements DatePickerDialog.OnDateSetListener {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the selected date as the default date in the picker
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePickerDialog reports a zero-based month, the same as Calendar uses, so the month
            // is passed through unchanged.
            cal.set(year, month, day);
            root.setDate(cal);
        }
    }

    @OnClick(R.id.button_getDate)
    public void showDatePicker() {
        DialogFragment newFragment = new SurveyAddForm.DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    @BindView(R.id.surveyDate) TextView surveyDate;
    @BindView(R.id.editTextSurveyTeam) EditText surveyTeam;
    @BindView(R.id.editTextSurveyDescription) EditText surveyDescription;
    @BindView(R.id.spinnerSelectCave) Spinner surveyCave;
    @BindView(R.id.spinnerSelectCaveLabel) TextView spinnerLabel;

    @OnItemSelected(R.id.spinnerSelectCave)
    void setCave(int position) {
        // Spinner items are rows of the caves cursor, so the selected item is that cursor moved to
        // the row. Its _id becomes the survey's cave.
        final Cursor selectedCursor = (Cursor) surveyCave.getItemAtPosition(position);
        caveId = selectedCursor.getLong(selectedCursor.getColumnIndexOrThrow("_id"));
    }

    @Override
    protected int getLayout() { return R.layout.survey_activity_add; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = this;

        datasource = new DataSource(this);
        hideKeyboardOnCreate();

        Bundle extras = getIntent().getExtras();
        _actionType = extras.getInt("type");
        com.lanroto.qave.data.Survey s = null;
        // When _actionType is 882, the stored survey is loaded and its team and description fill
        // the form. Any other value adds a new survey.
        if (Codes.ACTION_SURVEY_UPDATE == _actionType) {
            _surveyId = extras.getLong("surveyId");
            datasource.open();
            s = datasource.getSurvey(_surveyId);
            datasource.close();
            surveyTeam.setText(s.getTeam());
            surveyDescription.setText(s.getDescription());
        }

        // Only a fresh start takes the date from the survey or today, and the cave from
        // Main.selectedCave. After recreation the static values keep the user's choices; in a
        // process started anew they are gone, and come back from the saved state.
        if (null == savedInstanceState) {
            if (Codes.ACTION_SURVEY_UPDATE == _actionType) {
                cal = s.getDate();
            } else {
                cal = Calendar.getInstance();
            }

            caveId = Main.selectedCave;
        } else if (null == cal) {
            cal = Calendar.getInstance();
            cal.setTimeInMillis(savedInstanceState.getLong("date"));
            caveId = savedInstanceState.getLong("caveId");
        }
        setDate(cal);

        // The cave spinner is shown when a cave is set. Adding or editing with caveId -1 hides
        // it, and the survey is saved without a cave.
        if (-1 != caveId) {
            datasource.open();
            Cursor caveCursor = datasource.getAllCavesCursor();
            if (caveCursor.getCount() > 0) {
                String[] from = new String[] { "name" };
                int[] to = new int[] { android.R.id.text1 };
                SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, caveCursor, from, to, 0);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                surveyCave.setAdapter(adapter);
            }
            datasource.close();

            int pos = getPostiton(caveCursor);
            // An empty cursor was not handed to the spinner; the spinner's one is closed in onDestroy.
            if (caveCursor.getCount() == 0) caveCursor.close();
            surveyCave.setSelection(pos);
        } else {
            surveyCave.setVisibility(View.GONE);
            spinnerLabel.setVisibility(View.GONE);
        }
        setActionBarBackEnabled();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("date", cal.getTimeInMillis());
        outState.putLong("caveId", caveId);
    }

    @Override
    protected void onDestroy() {
        if (surveyCave.getAdapter() != null) ((SimpleCursorAdapter) surveyCave.getAdapter()).getCursor().close();
        if (root == this) root = null;
        super.onDestroy();
    }

    /**
     * Returns the zero-based row whose _id equals caveId, or -1 if no row matches or the cursor is
     * empty. For example, ids 4, 7, 9 with caveId 7 give 1.
     */
    private int getPostiton(Cursor cur) {
        cur.moveToFirst();
        for(int i = 0; i < cur.getCount(); i++) {
            long id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
            if (id == caveId) {
                return i;
            }
            cur.moveToNext();
        }
        return -1;
    }

    /**
     * Set text to input element
     * @param cal
     */
    private void setDate(Calendar cal) {
        surveyDate.setText(com.lanroto.qave.data.Survey.formatDate(cal));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.survey_edit, menu);

        MenuItem saveItem = menu.findItem(R.id.action_save);
        // The same action saves an edit, or continues to the new survey when adding.
        saveItem.setTitle((Codes.ACTION_SURVEY_UPDATE == _actionType) ? R.string.save : R.string.continiu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                hideKeyboard();
                finish();
                return true;
            case R.id.action_save:
                hideKeyboard();
                saveSurveyData();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void saveSurveyData() {
        final String team = surveyTeam.getText().toString();
        final String description = surveyDescription.getText().toString();
        // The chosen cave becomes the app-wide selection before saving.
        Main.selectedCave = caveId;
        datasource.open();
        if (Codes.ACTION_SURVEY_UPDATE == _actionType) {
            com.lanroto.qave.data.Survey s = new com.lanroto.qave.data.Survey();
            s.setId(_surveyId);
            s.setCaveId(caveId);
            s.setTeam(team);
            s.setDescription(description);
            s.setDate(cal);
            datasource.updateSurvey(s);

            refreshAppActivity(CaveDetails.class);

        } else {
            // add a survey to the database
            final long surveyId = datasource.createSurvey(cal, team, description, caveId);
            String caveName;
            // A negative caveId means no cave, so the unassigned label stands in for the cave
            // name.
            if (caveId < 0) {
                caveName = this.getString(R.string.unassigned_measure_sessions);
            } else {
                caveName = datasource.getCave(caveId).getName();
            }

            Bundle bundle = new Bundle();
            bundle.putLong("surveyId", surveyId);
            bundle.putString("caveName", caveName);
            startAppActivity(Survey.class, bundle);
        }
        // Closed only after both branches, because the add branch still reads the cave name from
        // the database.
        datasource.close();
        finish();
    }
}
