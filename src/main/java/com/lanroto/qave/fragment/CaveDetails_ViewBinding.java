package com.lanroto.qave.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanroto.qave.R;

/**
 * Binds CaveDetails's list. The view is required, so a layout without caveData fails when binding.
 */
public class CaveDetails_ViewBinding implements Unbinder {
  private CaveDetails target;

  @UiThread
  public CaveDetails_ViewBinding(CaveDetails target, View source) {
    this.target = target;

    target.rv = Utils.findRequiredViewAsType(source, R.id.caveData, "field 'rv'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CaveDetails target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rv = null;
  }
}
