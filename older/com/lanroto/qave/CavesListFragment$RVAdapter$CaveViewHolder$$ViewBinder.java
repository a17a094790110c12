/*
 * Connects the views of one cave card to a CaveViewHolder. bind finds each required view by id
 * inside the source and casts it into the matching holder field, and unbind clears those same five
 * fields.
 */
package com.lanroto.qave;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * <p>
 * Generated code from Butter Knife. Do not modify!
 */
public class CavesListFragment$RVAdapter$CaveViewHolder$$ViewBinder<T extends CavesListFragment.RVAdapter.CaveViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws rather than returning null when the id is absent from the source,
    // and the quoted field name goes into that error message, so a card layout lacking any of
    // these ids fails at bind time.
    view = finder.findRequiredView(source, R.id.card_cave, "field 'cv'");
    target.cv = finder.castView(view, R.id.card_cave, "field 'cv'");
    view = finder.findRequiredView(source, R.id.caveName, "field 'name'");
    target.name = finder.castView(view, R.id.caveName, "field 'name'");
    view = finder.findRequiredView(source, R.id.caveArea, "field 'area'");
    target.area = finder.castView(view, R.id.caveArea, "field 'area'");
    view = finder.findRequiredView(source, R.id.caveSurveys, "field 'surveysCount'");
    target.surveysCount = finder.castView(view, R.id.caveSurveys, "field 'surveysCount'");
    view = finder.findRequiredView(source, R.id.cavePhoto, "field 'photo'");
    target.photo = finder.castView(view, R.id.cavePhoto, "field 'photo'");
  }

  /**
   * Nulling the fields drops the holder's references to the card views.
   */
  @Override public void unbind(T target) {
    target.cv = null;
    target.name = null;
    target.area = null;
    target.surveysCount = null;
    target.photo = null;
  }
}
