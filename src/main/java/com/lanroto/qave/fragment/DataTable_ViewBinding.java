package com.lanroto.qave.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanroto.qave.R;

/**
 * Binds DataTable's list. The view is required, so a layout without pointsList fails when binding.
 */
public class DataTable_ViewBinding implements Unbinder {
  private DataTable target;

  @UiThread
  public DataTable_ViewBinding(DataTable target, View source) {
    this.target = target;

    target.rv = Utils.findRequiredViewAsType(source, R.id.pointsList, "field 'rv'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DataTable target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rv = null;
  }
}
