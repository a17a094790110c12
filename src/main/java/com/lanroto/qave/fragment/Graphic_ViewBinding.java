/*
 * Binds the Graphic fragment's views and click handlers from an inflated layout, and releases them
 * again. The constructor looks up each view by id and assigns it to a field of the target. For
 * buttons it also attaches listeners that forward clicks to the target's handler methods. The view
 * references this class keeps are only what unbind needs later. unbind may run once; after it the
 * target's view fields are null and the listeners set here are detached.
 */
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

public class Graphic_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind sets it to null, and that is how a second unbind is detected.
   */
  private Graphic target;

  /**
   * Views that received listeners, kept so unbind can detach them; none of these is handed to the
   * target.
   */
  private View azimuthRightView;

  private View azimuthLeftView;

  private View buttonMoveView;

  private View zoomInButton;

  private View zoomOutButton;

  private View toggleRotateButton;

  private View centerButton;

  /**
   * Must run on the UI thread with a source view that holds the layout. Every view fetched with
   * findRequiredView or findRequiredViewAsType must exist, or the lookup fails and binding stops
   * part way.
   */
  @UiThread
  public Graphic_ViewBinding(final Graphic target, View source) {
    this.target = target;

    View view;
    target.ll = Utils.findRequiredViewAsType(source, R.id.ll, "field 'll'", LinearLayout.class);
    target.info = Utils.findRequiredViewAsType(source, R.id.textView_info, "field 'info'", TextView.class);
    view = Utils.findRequiredView(source, R.id.textView_azimuthRight, "field 'azimuthRight' and method 'onClickAzimuthRight'");
    target.azimuthRight = Utils.castView(view, R.id.textView_azimuthRight, "field 'azimuthRight'", TextView.class);
    azimuthRightView = view;
    // A debounced listener, so rapid repeated taps do not each reach onClickAzimuthRight.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickAzimuthRight(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.textView_azimuthLeft, "field 'azimuthLeft' and method 'onClickAzimuthLeft'");
    target.azimuthLeft = Utils.castView(view, R.id.textView_azimuthLeft, "field 'azimuthLeft'", TextView.class);
    azimuthLeftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickAzimuthLeft(p0);
      }
    });
    // button_move is optional: plain findViewById may return null, in which case no listener is
    // attached and buttonMoveView stays null for unbind to skip.
    view = source.findViewById(R.id.button_move);
    target.buttonMove = Utils.castView(view, R.id.button_move, "field 'buttonMove'", ImageButton.class);
    if (view != null) {
      buttonMoveView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClickMove(p0);
        }
      });
    }
    view = Utils.findRequiredView(source, R.id.button_zoomIn, "method 'onClickZoomIn'");
    zoomInButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickZoomIn(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_zoomOut, "method 'onClickZoomOut'");
    zoomOutButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickZoomOut(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_center, "method 'onClickCenter'");
    centerButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCenter(p0);
      }
    });
    // One view serves both a tap handler and a long-press handler; the boolean from
    // onLongClickRotate tells Android whether the long press was consumed.
    view = Utils.findRequiredView(source, R.id.button_toggleRotate, "method 'onClickToggleRotate' and method 'onLongClickRotate'");
    toggleRotateButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickToggleRotate(p0);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongClickRotate(p0);
      }
    });
    // Both draw buttons are optional, and listFilteringNull drops any the layout lacks, so
    // buttonsDraw can hold zero, one or two buttons.
    target.buttonsDraw = Utils.listFilteringNull(Utils.findOptionalViewAsType(source, R.id.button_toggleDraw, "field 'buttonsDraw'", ImageButton.class), Utils.findOptionalViewAsType(source, R.id.button_setSymbol, "field 'buttonsDraw'", ImageButton.class));
    // A one-element list around the same toggle-rotate view already bound above.
    target.buttonsRotate = Utils.<ImageButton>listFilteringNull(Utils.findRequiredViewAsType(source, R.id.button_toggleRotate, "field 'buttonsRotate'", ImageButton.class));
  }

  @Override
  @CallSuper
  public void unbind() {
    Graphic target = this.target;
    // A second unbind is rejected rather than silently ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ll = null;
    target.info = null;
    target.azimuthRight = null;
    target.azimuthLeft = null;
    target.buttonMove = null;
    target.buttonsDraw = null;
    target.buttonsRotate = null;

    // Detaching the listeners drops the anonymous listener objects, which capture the target; the
    // long-press listener on toggleRotateButton is removed as well.
    azimuthRightView.setOnClickListener(null);
    azimuthRightView = null;
    azimuthLeftView.setOnClickListener(null);
    azimuthLeftView = null;
    if (buttonMoveView != null) {
      buttonMoveView.setOnClickListener(null);
      buttonMoveView = null;
    }
    zoomInButton.setOnClickListener(null);
    zoomInButton = null;
    zoomOutButton.setOnClickListener(null);
    zoomOutButton = null;
    centerButton.setOnClickListener(null);
    centerButton = null;
    toggleRotateButton.setOnClickListener(null);
    toggleRotateButton.setOnLongClickListener(null);
    toggleRotateButton = null;
  }
}
