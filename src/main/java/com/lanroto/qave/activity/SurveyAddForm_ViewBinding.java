/*
 * Connects a SurveyAddForm to its views: each annotated field gets the view with its id, the cave
 * spinner reports selections to setCave, and the date button calls showDatePicker. The views
 * holding listeners are kept so unbind can detach them and drop every reference to the form.
 */
package com.lanroto.qave.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanroto.qave.R;

public class SurveyAddForm_ViewBinding implements Unbinder {
  private SurveyAddForm target;

  private View getDateButton;

  private View surveyCaveView;

  @UiThread
  public SurveyAddForm_ViewBinding(SurveyAddForm target) {
    // With no root given, views are searched for under the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SurveyAddForm_ViewBinding(final SurveyAddForm target, View source) {
    this.target = target;

    View view;
    target.surveyDate = Utils.findRequiredViewAsType(source, R.id.surveyDate, "field 'surveyDate'", TextView.class);
    target.surveyTeam = Utils.findRequiredViewAsType(source, R.id.editTextSurveyTeam, "field 'surveyTeam'", EditText.class);
    target.surveyDescription = Utils.findRequiredViewAsType(source, R.id.editTextSurveyDescription, "field 'surveyDescription'", EditText.class);
    // The spinner is found once and serves as both the surveyCave field and the listener's host.
    // It is kept in surveyCaveView for unbind.
    view = Utils.findRequiredView(source, R.id.spinnerSelectCave, "field 'surveyCave' and method 'setCave'");
    target.surveyCave = Utils.castView(view, R.id.spinnerSelectCave, "field 'surveyCave'", Spinner.class);
    surveyCaveView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
        // Only the position is passed on; setCave reads that row's _id from the adapter's cursor.
        target.setCave(p2);
      }

      // When nothing is selected, caveId keeps its last value.
      @Override
      public void onNothingSelected(AdapterView<?> p0) {
      }
    });
    target.spinnerLabel = Utils.findRequiredViewAsType(source, R.id.spinnerSelectCaveLabel, "field 'spinnerLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.button_getDate, "method 'showDatePicker'");
    getDateButton = view;
    // The debouncing listener drops a click that comes right after another.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showDatePicker();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SurveyAddForm target = this.target;
    // A second unbind fails here. The target is cleared first, so the form is no longer held.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.surveyDate = null;
    target.surveyTeam = null;
    target.surveyDescription = null;
    target.surveyCave = null;
    target.spinnerLabel = null;

    ((AdapterView<?>) surveyCaveView).setOnItemSelectedListener(null);
    surveyCaveView = null;
    getDateButton.setOnClickListener(null);
    getDateButton = null;
  }
}
