/*
 * Binds CaveDetails' toolbar, collapsing toolbar layout and backdrop image to its fields, and
 * sends clicks on the add-survey button to addSurvey. The button view is kept only so unbind can
 * remove its click listener. unbind also nulls the three fields and throws if it is called twice.
 */
package com.lanroto.qave.activity;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.lanroto.qave.R;

public class CaveDetails_ViewBinding implements Unbinder {
  private CaveDetails target;

  private View addSurveyButton;

  @UiThread
  public CaveDetails_ViewBinding(CaveDetails target) {
    // The decor view is searched, so this must run after the activity's content view is set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CaveDetails_ViewBinding(final CaveDetails target, View source) {
    this.target = target;

    View view;
    target.cavePhoto = Utils.findRequiredViewAsType(source, R.id.backdrop, "field 'cavePhoto'", ImageView.class);
    target.collapsingToolbarLayout = Utils.findRequiredViewAsType(source, R.id.toolbarCollapse, "field 'collapsingToolbarLayout'", CollapsingToolbarLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.button_addSurvey, "method 'addSurvey'");
    addSurveyButton = view;
    // A repeat tap that arrives before the first one is handled is dropped, so one quick double
    // tap opens the survey form once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.addSurvey();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CaveDetails target = this.target;
    // Clearing target first makes any second call fail at this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cavePhoto = null;
    target.collapsingToolbarLayout = null;
    target.toolbar = null;

    addSurveyButton.setOnClickListener(null);
    addSurveyButton = null;
  }
}
