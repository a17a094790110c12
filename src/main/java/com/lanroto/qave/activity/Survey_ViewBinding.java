/*
 * Connects a Survey activity to its toolbar, tab strip, button row, app bar, pager and coordinator
 * layout by id, and wires four tab buttons to the activity's click handlers. Each handler receives
 * the clicked view. The buttons are kept in fields so unbind can remove their listeners and
 * release the activity. After unbind, the activity's view fields are null and must not be used.
 */
package com.lanroto.qave.activity;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.lanroto.qave.R;
import com.lanroto.qave.custom.CustomViewPager;

public class Survey_ViewBinding implements Unbinder {
  private Survey target;

  /**
   * The four button fields exist only to let unbind detach their listeners.
   */
  private View tabDataButton;

  private View tabPlanButton;

  private View tabSectionButton;

  private View tabExtendedElevationButton;

  @UiThread
  public Survey_ViewBinding(Survey target) {
    // The one-argument form looks up views in the window's decor view, so the content layout must
    // already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Survey_ViewBinding(final Survey target, View source) {
    this.target = target;

    View view;
    // Each lookup fails with an error naming the field if the id is missing or the view has
    // another type.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.tabs = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabs'", TabLayout.class);
    target.tabsButtons = Utils.findRequiredViewAsType(source, R.id.tabs_buttons, "field 'tabsButtons'", LinearLayout.class);
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.appbarlayout, "field 'appBarLayout'", AppBarLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", CustomViewPager.class);
    target.coordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinatorLayout, "field 'coordinatorLayout'", CoordinatorLayout.class);
    // The four button blocks follow one pattern: find the view, keep it, and forward debounced
    // clicks, with the view, to the handler for the same tab.
    view = Utils.findRequiredView(source, R.id.tab_data, "method 'onClickTabData'");
    tabDataButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTabData(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tab_plan, "method 'onClickTabPlan'");
    tabPlanButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTabPlan(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tab_section, "method 'onClickTabSection'");
    tabSectionButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTabSection(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tab_extendedElevation, "method 'onClickTabExtendedElevation'");
    tabExtendedElevationButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTabExtendedElevation(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    Survey target = this.target;
    // Calling unbind twice fails here instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.tabs = null;
    target.tabsButtons = null;
    target.appBarLayout = null;
    target.viewPager = null;
    target.coordinatorLayout = null;

    // Listeners are removed before the references are dropped, so a later click on a live button
    // cannot call into the released activity.
    tabDataButton.setOnClickListener(null);
    tabDataButton = null;
    tabPlanButton.setOnClickListener(null);
    tabPlanButton = null;
    tabSectionButton.setOnClickListener(null);
    tabSectionButton = null;
    tabExtendedElevationButton.setOnClickListener(null);
    tabExtendedElevationButton = null;
  }
}
