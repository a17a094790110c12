/*
 * Extends the plain row binding for centerline rows. The superclass binds the shared measurement
 * fields and the point-selection click. This class then adds the label, number, from and to
 * fields, and sends taps on the expand button to toggleSplaysView. unbind clears this level first
 * and then calls the superclass, the reverse of the binding order.
 */
package com.lanroto.qave.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanroto.qave.R;

public class MeasureDataTable$MeasureDataCenterlineRow_ViewBinding extends MeasureDataTable$MeasureDataRow_ViewBinding {
  /**
   * Kept apart from the superclass's own target, so each level can detect on its own that it was
   * already cleared.
   */
  private MeasureDataTable.MeasureDataCenterlineRow target;

  private View toggleExpandedSource;

  @UiThread
  public MeasureDataTable$MeasureDataCenterlineRow_ViewBinding(
      final MeasureDataTable.MeasureDataCenterlineRow target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.dataLabel = Utils.findRequiredViewAsType(source, R.id.textView_pointLabel, "field 'dataLabel'", TextView.class);
    target.dataNumber = Utils.findRequiredViewAsType(source, R.id.textView_pointNumber, "field 'dataNumber'", TextView.class);
    target.dataFrom = Utils.findRequiredViewAsType(source, R.id.textView_shotFrom, "field 'dataFrom'", TextView.class);
    target.dataTo = Utils.findRequiredViewAsType(source, R.id.textView_shotTo, "field 'dataTo'", TextView.class);
    view = Utils.findRequiredView(source, R.id.button_expandCollapse, "field 'toggleExpanded' and method 'toggleSplaysView'");
    target.toggleExpanded = view;
    toggleExpandedSource = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The tapped view is passed on because the handler animates that same button.
        target.toggleSplaysView(p0);
      }
    });
  }

  @Override
  public void unbind() {
    MeasureDataTable.MeasureDataCenterlineRow target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dataLabel = null;
    target.dataNumber = null;
    target.dataFrom = null;
    target.dataTo = null;
    target.toggleExpanded = null;

    toggleExpandedSource.setOnClickListener(null);
    toggleExpandedSource = null;

    // Must run so the superclass clears its fields and its idBox listener too; without it that
    // listener would stay attached.
    super.unbind();
  }
}
