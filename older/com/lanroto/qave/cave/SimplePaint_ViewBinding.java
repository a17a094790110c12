/*
 * Butter Knife binding for SimplePaint. The constructor finds the required draw toggle after the
 * parent bindings are made, and unbind clears it before calling the parent's unbind.
 */
package com.lanroto.qave.cave;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;

import butterknife.internal.Utils;

import com.lanroto.qave.R;

public class SimplePaint_ViewBinding extends Graphic_ViewBinding {
  private SimplePaint target;

  @UiThread
  public SimplePaint_ViewBinding(SimplePaint target, View source) {
    super(target, source);
    this.target = target;

    target.drawButton = Utils.findRequiredViewAsType(source, R.id.button_toggleDraw, "field 'drawButton'", ImageButton.class);
  }

  @Override
  public void unbind() {
    SimplePaint target = this.target;
    // A second unbind fails here because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.drawButton = null;

    super.unbind();
  }
}
