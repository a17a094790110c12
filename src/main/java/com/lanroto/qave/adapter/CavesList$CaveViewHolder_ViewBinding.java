/*
 * Wires a cave card's views into a CavesList.CaveViewHolder and sends taps on the whole card to
 * its onClick. The constructor fills the holder's fields by id from the source view. unbind clears
 * those fields and detaches the listener, so each binding can be unbound once only.
 */
package com.lanroto.qave.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanroto.qave.R;

public class CavesList$CaveViewHolder_ViewBinding implements Unbinder {
  /**
   * Held until unbind and null afterwards, which is how a second unbind is detected and rejected.
   */
  private CavesList.CaveViewHolder target;

  private View viewSource;

  @UiThread
  public CavesList$CaveViewHolder_ViewBinding(final CavesList.CaveViewHolder target, View source) {
    this.target = target;

    View view;
    target.cvLayout = Utils.findRequiredViewAsType(source, R.id.card_cave_layout, "field 'cvLayout'", LinearLayout.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.caveName, "field 'name'", TextView.class);
    target.area = Utils.findRequiredViewAsType(source, R.id.caveArea, "field 'area'", TextView.class);
    target.surveysCount = Utils.findRequiredViewAsType(source, R.id.caveSurveys, "field 'surveysCount'", TextView.class);
    target.photo = Utils.findRequiredViewAsType(source, R.id.cavePhoto, "field 'photo'", ImageView.class);
    // The click target is the card root itself rather than a child, so a tap anywhere on the card
    // selects the cave.
    view = source;
    viewSource = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CavesList.CaveViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cvLayout = null;
    target.name = null;
    target.area = null;
    target.surveysCount = null;
    target.photo = null;

    // The anonymous listener holds the holder, so removing it stops the view from keeping the
    // holder reachable.
    viewSource.setOnClickListener(null);
    viewSource = null;
  }
}
