/*
 * Connects the views of a SimplePaint screen layout to the fields and click handlers of a
 * SimplePaint object, on top of what Graphic_ViewBinding already binds. The constructor looks up
 * each view in the source view and stores it on the target. Where the target has a handler, it
 * attaches a click listener that ignores rapid repeats, and for three buttons a long-click
 * listener too. Views the layout may omit are looked up without failing and skipped when absent.
 * unbind must be called once, after which the target's bound fields are null and every listener
 * set here is removed.
 */
package com.lanroto.qave.fragment.graphic;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanroto.qave.R;
import com.lanroto.qave.fragment.Graphic_ViewBinding;

public class SimplePaint_ViewBinding extends Graphic_ViewBinding {
  /**
   * Holds the bound fragment until unbind runs; a null value is how unbind detects a second call.
   */
  private SimplePaint target;

  /**
   * Each of these keeps the exact view that received listeners, so unbind can detach them even for
   * views the target never stores in a field.
   */
  private View toggleRotateView;
  private View labelView;
  private View selectSymbolView;
  private View penView;
  private View colorSelectView;
  private View undoDrawView;
  private View redoDrawView;
  private View setSymbolView;
  private View backSymbolsView;
  private View removeSymbolView;
  private View toggleDrawView;
  private View backDrawView;
  private View fillView;
  private View eraserView;
  private View moveView;

  @UiThread
  public SimplePaint_ViewBinding(final SimplePaint target, View source) {
    // The parent binding runs first, so the fields it owns are set before this class binds its
    // own.
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws if the id is missing from the layout, so every layout used with this
    // binding must contain this button; the description string only feeds that error message.
    view = Utils.findRequiredView(source, R.id.button_toggleRotate, "field 'buttonToggleRotate' and method 'onClickToggleRotate'");
    target.buttonToggleRotate = Utils.castView(view, R.id.button_toggleRotate, "field 'buttonToggleRotate'", ImageButton.class);
    toggleRotateView = view;
    // The debouncing listener drops a click that arrives while a previous click is still being
    // handled, so a quick double tap reaches onClickToggleRotate once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickToggleRotate(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_label, "field 'buttonLabel' and method 'onClickLabel'");
    target.buttonLabel = Utils.castView(view, R.id.button_label, "field 'buttonLabel'", ImageButton.class);
    labelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickLabel(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_selectSymbol, "field 'buttonSelectSymbol', method 'onClickSelectSymbol', and method 'onLongClickSelectSymbol'");
    target.buttonSelectSymbol = Utils.castView(view, R.id.button_selectSymbol, "field 'buttonSelectSymbol'", ImageButton.class);
    selectSymbolView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSelectSymbol(p0);
      }
    });
    // The handler's boolean goes straight back to Android: true consumes the long press so no
    // ordinary click follows, false lets the click fire as well.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongClickSelectSymbol(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_pen, "field 'buttonSelectTool', method 'onClickPen', and method 'onLongClickPen'");
    target.buttonSelectTool = Utils.castView(view, R.id.button_pen, "field 'buttonSelectTool'", ImageButton.class);
    penView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPen(p0);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongClickPen(p0);
      }
    });
    // actionGraphic is optional, so on layouts without it the field is set to null and the
    // fragment has to cope with that.
    target.actionGraphic = Utils.findOptionalViewAsType(source, R.id.action_graphic, "field 'actionGraphic'", LinearLayout.class);
    target.actionSymbols = Utils.findRequiredViewAsType(source, R.id.action_symbols, "field 'actionSymbols'", LinearLayout.class);
    target.actionDraw = Utils.findRequiredViewAsType(source, R.id.actions_draw, "field 'actionDraw'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.button_colorSelect, "field 'colorSelect', method 'onClickColorSelect', and method 'onLongClickColorSelect'");
    // colorSelect is stored as a plain View with no cast, so any view type in the layout is
    // accepted for this id.
    target.colorSelect = view;
    colorSelectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickColorSelect(p0);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongClickColorSelect(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_undo, "field 'undoDraw' and method 'onClickUndoDraw'");
    target.undoDraw = Utils.castView(view, R.id.button_undo, "field 'undoDraw'", ImageButton.class);
    undoDrawView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickUndoDraw(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_redo, "field 'redoDraw' and method 'onClickRedoDraw'");
    target.redoDraw = Utils.castView(view, R.id.button_redo, "field 'redoDraw'", ImageButton.class);
    redoDrawView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickRedoDraw(p0);
      }
    });
    // Optional views use a plain lookup; when the id is absent the listener and the tracking field
    // are simply left unset, and unbind checks for null.
    view = source.findViewById(R.id.button_setSymbol);
    if (view != null) {
      setSymbolView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClickSetSymbol(p0);
        }
      });
    }
    view = source.findViewById(R.id.button_backSymbols);
    if (view != null) {
      backSymbolsView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClickBackSymbols(p0);
        }
      });
    }
    // The remove, fill and eraser buttons are required and get click handlers but are not stored
    // on the target.
    view = Utils.findRequiredView(source, R.id.button_removeSymbol, "method 'onClickRemoveSymbol'");
    removeSymbolView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickRemoveSymbol(p0);
      }
    });
    view = source.findViewById(R.id.button_toggleDraw);
    if (view != null) {
      toggleDrawView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClickToggleDraw(p0);
        }
      });
    }
    view = source.findViewById(R.id.button_backDraw);
    if (view != null) {
      backDrawView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClickBackDraw(p0);
        }
      });
    }
    view = Utils.findRequiredView(source, R.id.button_fill, "method 'onClickFill'");
    fillView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickFill(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_eraser, "method 'onClickEraser'");
    eraserView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickEraser(p0);
      }
    });
    view = source.findViewById(R.id.button_move);
    if (view != null) {
      moveView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClickMove(p0);
        }
      });
    }
    // listFilteringNull drops the missing entries, so buttonsDraw holds zero, one or two buttons
    // depending on which of the two optional views the layout has; these are the same views that
    // got click listeners above.
    target.buttonsDraw = Utils.listFilteringNull(
        Utils.findOptionalViewAsType(source, R.id.button_toggleDraw, "field 'buttonsDraw'", ImageButton.class), 
        Utils.findOptionalViewAsType(source, R.id.button_setSymbol, "field 'buttonsDraw'", ImageButton.class)
    );
  }

  @Override
  public void unbind() {
    SimplePaint target = this.target;
    // A second call fails fast instead of running into null views further down.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the target's fields lets the fragment outlive its view hierarchy without holding
    // the old views.
    target.buttonToggleRotate = null;
    target.buttonLabel = null;
    target.buttonSelectSymbol = null;
    target.buttonSelectTool = null;
    target.actionGraphic = null;
    target.actionSymbols = null;
    target.actionDraw = null;
    target.colorSelect = null;
    target.undoDraw = null;
    target.redoDraw = null;
    target.buttonsDraw = null;

    // Required views are dereferenced without a check because the constructor would have thrown
    // had any been missing.
    toggleRotateView.setOnClickListener(null);
    toggleRotateView = null;
    labelView.setOnClickListener(null);
    labelView = null;
    selectSymbolView.setOnClickListener(null);
    selectSymbolView.setOnLongClickListener(null);
    selectSymbolView = null;
    penView.setOnClickListener(null);
    penView.setOnLongClickListener(null);
    penView = null;
    colorSelectView.setOnClickListener(null);
    colorSelectView.setOnLongClickListener(null);
    colorSelectView = null;
    undoDrawView.setOnClickListener(null);
    undoDrawView = null;
    redoDrawView.setOnClickListener(null);
    redoDrawView = null;
    // Optional views stay null when the layout lacked them, so each one is checked first.
    if (setSymbolView != null) {
      setSymbolView.setOnClickListener(null);
      setSymbolView = null;
    }
    if (backSymbolsView != null) {
      backSymbolsView.setOnClickListener(null);
      backSymbolsView = null;
    }
    removeSymbolView.setOnClickListener(null);
    removeSymbolView = null;
    if (toggleDrawView != null) {
      toggleDrawView.setOnClickListener(null);
      toggleDrawView = null;
    }
    if (backDrawView != null) {
      backDrawView.setOnClickListener(null);
      backDrawView = null;
    }
    fillView.setOnClickListener(null);
    fillView = null;
    eraserView.setOnClickListener(null);
    eraserView = null;
    if (moveView != null) {
      moveView.setOnClickListener(null);
      moveView = null;
    }

    // The parent is unbound last, after the views bound here have been released.
    super.unbind();
  }
}
