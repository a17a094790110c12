/*
 * Fills a survey row holder's surveyDate, surveyTeam and surveyDescription TextViews and its
 * loader view by id from the given source, failing through the finder if any of them is absent;
 * unbind sets all four fields back to null.
 */
package com.lanroto.qave;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class CaveDetailsFragment$HeaderAdapter$VHItem$$ViewBinder<T extends com.lanroto.qave.CaveDetailsFragment.HeaderAdapter.VHItem> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.surveyDate, "field 'surveyDate'");
    target.surveyDate = (TextView) finder.castView(view, R.id.surveyDate, "field 'surveyDate'");
    view = (View) finder.findRequiredView(source, R.id.surveyTeam, "field 'surveyTeam'");
    target.surveyTeam = (TextView) finder.castView(view, R.id.surveyTeam, "field 'surveyTeam'");
    view = (View) finder.findRequiredView(source, R.id.surveyDescription, "field 'surveyDescription'");
    target.surveyDescription = (TextView) finder.castView(view, R.id.surveyDescription, "field 'surveyDescription'");
    // The loader field is declared as a plain View, so it is assigned without a cast.
    view = (View) finder.findRequiredView(source, R.id.loader, "field 'loader'");
    target.loader = view;
  }

  @Override public void unbind(T target) {
    target.surveyDate = null;
    target.surveyTeam = null;
    target.surveyDescription = null;
    target.loader = null;
  }
}
