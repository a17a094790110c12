/*
 * Fills a header row holder's caveArea, caveLocation and caveDescription TextViews by looking up
 * their ids in the given source. A missing view stops binding through the finder, whose error
 * message names the quoted field. unbind sets all three fields back to null.
 */
package com.lanroto.qave;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class CaveDetailsFragment$HeaderAdapter$VHHeader$$ViewBinder<T extends com.lanroto.qave.CaveDetailsFragment.HeaderAdapter.VHHeader> implements ButterKnife.ViewBinder<T> {
  /**
   * Each view is first required to exist, then cast to TextView, and only then assigned to the
   * holder.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.caveArea, "field 'caveArea'");
    target.caveArea = (TextView) finder.castView(view, R.id.caveArea, "field 'caveArea'");
    view = (View) finder.findRequiredView(source, R.id.caveLocation, "field 'caveLocation'");
    target.caveLocation = (TextView) finder.castView(view, R.id.caveLocation, "field 'caveLocation'");
    view = (View) finder.findRequiredView(source, R.id.caveDescription, "field 'caveDescription'");
    target.caveDescription = (TextView) finder.castView(view, R.id.caveDescription, "field 'caveDescription'");
  }

  @Override public void unbind(T target) {
    target.caveArea = null;
    target.caveLocation = null;
    target.caveDescription = null;
  }
}
