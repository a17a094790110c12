package com.lanroto.qave.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanroto.qave.R;

/**
 * Binds CavesList's list. The view is required, so a layout without cavesList fails when binding.
 */
public class CavesList_ViewBinding implements Unbinder {
  private CavesList target;

  @UiThread
  public CavesList_ViewBinding(CavesList target, View source) {
    this.target = target;

    target.rv = Utils.findRequiredViewAsType(source, R.id.cavesList, "field 'rv'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CavesList target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rv = null;
  }
}
