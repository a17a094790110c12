/*
 * Connects the survey form's date label, team and description inputs, cave spinner and date button
 * to the SurveyAddForm activity. bind looks each view up by id and casts it into its field,
 * throwing if an id is missing from the layout; unbind nulls all five fields.
 */
package com.lanroto.qave;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * <p>
 * Generated code from Butter Knife. Do not modify!
 */
public class SurveyAddForm$$ViewBinder<T extends SurveyAddForm> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.surveyDate, "field 'surveyDate'");
    target.surveyDate = finder.castView(view, R.id.surveyDate, "field 'surveyDate'");
    view = finder.findRequiredView(source, R.id.editTextSurveyTeam, "field 'surveyTeam'");
    target.surveyTeam = finder.castView(view, R.id.editTextSurveyTeam, "field 'surveyTeam'");
    view = finder.findRequiredView(source, R.id.editTextSurveyDescription, "field 'surveyDescription'");
    target.surveyDescription = finder.castView(view, R.id.editTextSurveyDescription, "field 'surveyDescription'");
    view = finder.findRequiredView(source, R.id.spinnerSelectCave, "field 'surveyCave'");
    target.surveyCave = finder.castView(view, R.id.spinnerSelectCave, "field 'surveyCave'");
    view = finder.findRequiredView(source, R.id.button_getDate, "field 'buttonDate'");
    target.buttonDate = finder.castView(view, R.id.button_getDate, "field 'buttonDate'");
  }

  /**
   * Clearing these references leaves the activity's view fields null until the next bind.
   */
  @Override public void unbind(T target) {
    target.surveyDate = null;
    target.surveyTeam = null;
    target.surveyDescription = null;
    target.surveyCave = null;
    target.buttonDate = null;
  }
}
