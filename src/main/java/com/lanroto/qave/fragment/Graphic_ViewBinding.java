package com.lanroto.qave.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanroto.qave.R;

/**
 * Binds Graphic's views and click handlers, and clears them again in unbind.
 */
public class Graphic_ViewBinding implements Unbinder {
  private Graphic target;

  private View view7f09014b;

  private View view7f09014a;

  private View view7f09004d;

  private View view7f090056;

  private View view7f090057;

  private View view7f090054;

  private View view7f090046;

  @UiThread
  public Graphic_ViewBinding(final Graphic target, View source) {
    this.target = target;

    View view;
    target.ll = Utils.findRequiredViewAsType(source, R.id.ll, "field 'll'", LinearLayout.class);
    target.info = Utils.findRequiredViewAsType(source, R.id.textView_info, "field 'info'", TextView.class);
    // Required views throw if absent from the layout.
    view = Utils.findRequiredView(source, R.id.textView_azimuthRight, "field 'azimuthRight' and method 'onClickAzimuthRight'");
    target.azimuthRight = Utils.castView(view, R.id.textView_azimuthRight, "field 'azimuthRight'", TextView.class);
    view7f09014b = view;
    // DebouncingOnClickListener drops rapid repeated clicks, so a double tap calls the handler
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickAzimuthRight(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.textView_azimuthLeft, "field 'azimuthLeft' and method 'onClickAzimuthLeft'");
    target.azimuthLeft = Utils.castView(view, R.id.textView_azimuthLeft, "field 'azimuthLeft'", TextView.class);
    view7f09014a = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickAzimuthLeft(p0);
      }
    });
    // button_move is optional. Its listener is set only when the view exists, and unbind checks
    // for null to match.
    view = source.findViewById(R.id.button_move);
    target.buttonMove = Utils.castView(view, R.id.button_move, "field 'buttonMove'", ImageButton.class);
    if (view != null) {
      view7f09004d = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClickMove(p0);
        }
      });
    }
    view = Utils.findRequiredView(source, R.id.button_zoomIn, "method 'onClickZoomIn'");
    view7f090056 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickZoomIn(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_zoomOut, "method 'onClickZoomOut'");
    view7f090057 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickZoomOut(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_center, "method 'onClickCenter'");
    view7f090046 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCenter(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_toggleRotate, "method 'onClickToggleRotate' and method 'onLongClickRotate'");
    view7f090054 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickToggleRotate(p0);
      }
    });
    // The boolean from onLongClickRotate decides whether the long click is consumed; true
    // suppresses the following click.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongClickRotate(p0);
      }
    });
    // Holds only the draw buttons present in the layout and may be empty.
    target.buttonsDraw = Utils.listFilteringNull(Utils.findOptionalViewAsType(source, R.id.button_toggleDraw, "field 'buttonsDraw'", ImageButton.class), Utils.findOptionalViewAsType(source, R.id.button_setSymbol, "field 'buttonsDraw'", ImageButton.class));
    // This is the same view as button_toggleRotate above.
    target.buttonsRotate = Utils.<ImageButton>listFilteringNull(Utils.findRequiredViewAsType(source, R.id.button_toggleRotate, "field 'buttonsRotate'", ImageButton.class));
  }

  @Override
  @CallSuper
  public void unbind() {
    Graphic target = this.target;
    // A second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared first, so a repeated call fails before touching any view.
    this.target = null;

    target.ll = null;
    target.info = null;
    target.azimuthRight = null;
    target.azimuthLeft = null;
    target.buttonMove = null;
    target.buttonsDraw = null;
    target.buttonsRotate = null;

    // Listeners are removed so the views no longer reference target.
    view7f09014b.setOnClickListener(null);
    view7f09014b = null;
    view7f09014a.setOnClickListener(null);
    view7f09014a = null;
    if (view7f09004d != null) {
      view7f09004d.setOnClickListener(null);
      view7f09004d = null;
    }
    view7f090056.setOnClickListener(null);
    view7f090056 = null;
    view7f090057.setOnClickListener(null);
    view7f090057 = null;
    view7f090046.setOnClickListener(null);
    view7f090046 = null;
    view7f090054.setOnClickListener(null);
    view7f090054.setOnLongClickListener(null);
    view7f090054 = null;
  }
}
