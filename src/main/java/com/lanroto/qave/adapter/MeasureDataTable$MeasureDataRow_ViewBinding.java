/*
 * Connects a MeasureDataTable row's views to its holder fields by id and sends taps on the point
 * id box to selectPoint. The binding keeps the target and the clicked view until unbind. unbind
 * nulls the holder's fields and removes the listener, and a second call throws. The centerline row
 * binding builds on this class and calls this unbind last.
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

public class MeasureDataTable$MeasureDataRow_ViewBinding implements Unbinder {
  private MeasureDataTable.MeasureDataRow target;

  /**
   * Kept so unbind can detach the listener from the same view it was set on, even after the
   * holder's own idBox field is nulled.
   */
  private View idBoxSource;

  @UiThread
  public MeasureDataTable$MeasureDataRow_ViewBinding(final MeasureDataTable.MeasureDataRow target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.pointId, "field 'idBox' and method 'selectPoint'");
    target.idBox = view;
    idBoxSource = view;
    // A debouncing listener drops repeated taps that arrive in quick succession, so a fast double
    // tap changes the selection once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectPoint(p0);
      }
    });
    target.dataDistance = Utils.findRequiredViewAsType(source, R.id.textView_distance, "field 'dataDistance'", TextView.class);
    target.dataAzimuth = Utils.findRequiredViewAsType(source, R.id.textView_azimuth, "field 'dataAzimuth'", TextView.class);
    target.dataInclination = Utils.findRequiredViewAsType(source, R.id.textView_inclination, "field 'dataInclination'", TextView.class);
    target.dataDescription = Utils.findRequiredViewAsType(source, R.id.textView_pointDescription, "field 'dataDescription'", TextView.class);
    target.row = Utils.findRequiredViewAsType(source, R.id.measure_row, "field 'row'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MeasureDataTable.MeasureDataRow target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.idBox = null;
    target.dataDistance = null;
    target.dataAzimuth = null;
    target.dataInclination = null;
    target.dataDescription = null;
    target.row = null;

    idBoxSource.setOnClickListener(null);
    idBoxSource = null;
  }
}
