/*
 * Binds a survey row holder to its views: five fields are looked up by id, and a click on the
 * whole row view is routed to the holder's onClick. unbind clears those fields and removes the
 * listener, and it may run only once, since a second call finds target already null and throws.
 */
package com.lanroto.qave.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanroto.qave.R;

public class SurveysList$VHItem_ViewBinding implements Unbinder {
  private SurveysList.VHItem target;

  /**
   * Kept so unbind can detach the click listener from the same row view it was set on.
   */
  private View viewSource;

  @UiThread
  public SurveysList$VHItem_ViewBinding(final SurveysList.VHItem target, View source) {
    this.target = target;

    target.sLayout = Utils.findRequiredViewAsType(source, R.id.survey_item_layout, "field 'sLayout'", LinearLayout.class);
    target.surveyDate = Utils.findRequiredViewAsType(source, R.id.surveyDate, "field 'surveyDate'", TextView.class);
    target.surveyTeam = Utils.findRequiredViewAsType(source, R.id.surveyTeam, "field 'surveyTeam'", TextView.class);
    target.surveyDescription = Utils.findRequiredViewAsType(source, R.id.surveyDescription, "field 'surveyDescription'", TextView.class);
    target.loader = Utils.findRequiredView(source, R.id.loader, "field 'loader'");
    viewSource = source;
    // The debouncing listener ignores clicks that follow too closely on a handled one, so a quick
    // double tap reaches onClick once.
    source.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SurveysList.VHItem target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.sLayout = null;
    target.surveyDate = null;
    target.surveyTeam = null;
    target.surveyDescription = null;
    target.loader = null;

    viewSource.setOnClickListener(null);
    viewSource = null;
  }
}
