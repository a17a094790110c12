package com.lanroto.qave.cave;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanroto.qave.R;

/**
 * Connects the Graphic screen's fields to views in its layout. The constructor looks each view up
 * by id in source, and unbind nulls the same fields so the views are no longer referenced.
 */
public class Graphic_ViewBinding implements Unbinder {
  private Graphic target;

  @UiThread
  public Graphic_ViewBinding(Graphic target, View source) {
    this.target = target;

    // The three text fields are looked up and cast to TextView. The action fields stay plain View.
    target.info = Utils.findRequiredViewAsType(source, R.id.info, "field 'info'", TextView.class);
    target.azimuthRight = Utils.findRequiredViewAsType(source, R.id.kat_prawo, "field 'azimuthRight'", TextView.class);
    target.azimuthLeft = Utils.findRequiredViewAsType(source, R.id.kat_lewo, "field 'azimuthLeft'", TextView.class);
    target.graphicActions = Utils.findRequiredView(source, R.id.action_graphic, "field 'graphicActions'");
    target.drawActions = Utils.findRequiredView(source, R.id.actions_draw, "field 'drawActions'");
    target.symbolsActions = Utils.findRequiredView(source, R.id.action_symbols, "field 'symbolsActions'");
  }

  @Override
  @CallSuper
  public void unbind() {
    Graphic target = this.target;
    // A second unbind call fails here, because target was cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is dropped before its fields are cleared, so the binding holds no link
    // to the screen afterwards.
    this.target = null;

    target.info = null;
    target.azimuthRight = null;
    target.azimuthLeft = null;
    target.graphicActions = null;
    target.drawActions = null;
    target.symbolsActions = null;
  }
}
