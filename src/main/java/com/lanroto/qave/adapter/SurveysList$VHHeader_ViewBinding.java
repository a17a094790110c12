/*
 * Fills the three TextView fields of a SurveysList header holder from its row view and clears them
 * again on unbind, which works only once because it marks itself done by nulling target.
 */
package com.lanroto.qave.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanroto.qave.R;

public class SurveysList$VHHeader_ViewBinding implements Unbinder {
  private SurveysList.VHHeader target;

  @UiThread
  public SurveysList$VHHeader_ViewBinding(SurveysList.VHHeader target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the field if the id is missing or the view is not a
    // TextView.
    target.caveArea = Utils.findRequiredViewAsType(source, R.id.caveArea, "field 'caveArea'", TextView.class);
    target.caveLocation = Utils.findRequiredViewAsType(source, R.id.caveLocation, "field 'caveLocation'", TextView.class);
    target.caveDescription = Utils.findRequiredViewAsType(source, R.id.caveDescription, "field 'caveDescription'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SurveysList.VHHeader target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.caveArea = null;
    target.caveLocation = null;
    target.caveDescription = null;
  }
}
