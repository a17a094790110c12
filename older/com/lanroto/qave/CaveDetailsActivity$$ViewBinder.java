/*
 * Looks up the view with id backdrop in the given source and stores it in the target's cavePhoto
 * as an ImageView, failing through the finder if it is absent; unbind sets cavePhoto back to null.
 */
package com.lanroto.qave;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

public class CaveDetailsActivity$$ViewBinder<T extends com.lanroto.qave.CaveDetailsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.backdrop, "field 'cavePhoto'");
    target.cavePhoto = (ImageView) finder.castView(view, R.id.backdrop, "field 'cavePhoto'");
  }

  @Override public void unbind(T target) {
    target.cavePhoto = null;
  }
}
