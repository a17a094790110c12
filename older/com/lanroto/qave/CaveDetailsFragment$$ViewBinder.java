/*
 * Looks up the view with id caveData in the given source and stores it in the target's rv as a
 * RecyclerView, failing through the finder if it is absent; unbind sets rv back to null.
 */
package com.lanroto.qave;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

public class CaveDetailsFragment$$ViewBinder<T extends com.lanroto.qave.CaveDetailsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.caveData, "field 'rv'");
    target.rv = (RecyclerView) finder.castView(view, R.id.caveData, "field 'rv'");
  }

  @Override public void unbind(T target) {
    target.rv = null;
  }
}
