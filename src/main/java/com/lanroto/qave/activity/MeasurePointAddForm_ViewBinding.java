/*
 * Binds the form's view fields and its two listener methods to the inflated layout, then releases
 * them again. The constructor looks up each view by id, checks its type and stores it on the
 * target. It also wires the checkbox and the spinner to toggleCalcInclinationEnabled and
 * setCalcType. unbind clears the fields and detaches both listeners.
 */
package com.lanroto.qave.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanroto.qave.R;

public class MeasurePointAddForm_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null afterwards marks the binding as already cleared.
   */
  private MeasurePointAddForm target;

  /**
   * The two views that got listeners are kept so unbind can detach those listeners.
   */
  private View calcInclinationView;
  private View calcTypeView;

  @UiThread
  public MeasurePointAddForm_ViewBinding(MeasurePointAddForm target) {
    // Without an explicit root, views are looked up from the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MeasurePointAddForm_ViewBinding(final MeasurePointAddForm target, View source) {
    this.target = target;

    View view;
    // Each lookup throws with the field name in its message if the id is missing or the view has
    // another type, so a layout mismatch fails at binding time.
    target.pointNameView = Utils.findRequiredViewAsType(source, R.id.pointName, "field 'pointNameView'", LinearLayout.class);
    target.labelField = Utils.findRequiredViewAsType(source, R.id.editText_measureLabel, "field 'labelField'", EditText.class);
    target.numberField = Utils.findRequiredViewAsType(source, R.id.editText_measureNum, "field 'numberField'", EditText.class);
    target.connectField = Utils.findRequiredViewAsType(source, R.id.textView_measureConnection, "field 'connectField'", TextView.class);
    target.arrowView = Utils.findRequiredViewAsType(source, R.id.imageView_arrow, "field 'arrowView'", ImageView.class);
    target.distanceField = Utils.findRequiredViewAsType(source, R.id.editText_distance, "field 'distanceField'", EditText.class);
    target.azimuthField = Utils.findRequiredViewAsType(source, R.id.editText_azimuth, "field 'azimuthField'", EditText.class);
    target.inclinationField = Utils.findRequiredViewAsType(source, R.id.editText_inclination, "field 'inclinationField'", EditText.class);
    target.descriptionField = Utils.findRequiredViewAsType(source, R.id.editText_description, "field 'descriptionField'", EditText.class);
    target.lField = Utils.findRequiredViewAsType(source, R.id.editText_lrudL, "field 'lField'", EditText.class);
    target.rField = Utils.findRequiredViewAsType(source, R.id.editText_lrudR, "field 'rField'", EditText.class);
    target.uField = Utils.findRequiredViewAsType(source, R.id.editText_lrudU, "field 'uField'", EditText.class);
    target.dField = Utils.findRequiredViewAsType(source, R.id.editText_lrudD, "field 'dField'", EditText.class);
    target.denivelationCalcView = Utils.findRequiredViewAsType(source, R.id.denivelationCalc, "field 'denivelationCalcView'", LinearLayout.class);
    // The checkbox is fetched once as a plain View, so the same reference serves the field, the
    // listener and unbind.
    view = Utils.findRequiredView(source, R.id.checkbox_calcInclination, "field 'calcInclination' and method 'toggleCalcInclinationEnabled'");
    target.calcInclination = Utils.castView(view, R.id.checkbox_calcInclination, "field 'calcInclination'", CheckBox.class);
    calcInclinationView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Forwards only the new checked state; the button argument is not passed on.
        target.toggleCalcInclinationEnabled(checked);
      }
    });
    view = Utils.findRequiredView(source, R.id.spinner_declinationCalcType, "field 'calcType' and method 'setCalcType'");
    target.calcType = Utils.castView(view, R.id.spinner_declinationCalcType, "field 'calcType'", Spinner.class);
    calcTypeView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        // Only the position is forwarded, and onNothingSelected is empty, so clearing the
        // selection changes nothing on the form.
        target.setCalcType(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    target.denivelationStartField = Utils.findRequiredViewAsType(source, R.id.editText_denivelationStart, "field 'denivelationStartField'", EditText.class);
    target.denivelationEndField = Utils.findRequiredViewAsType(source, R.id.editText_denivelationEnd, "field 'denivelationEndField'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MeasurePointAddForm target = this.target;
    // A second call throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Drops the form's references to every bound view.
    target.pointNameView = null;
    target.labelField = null;
    target.numberField = null;
    target.connectField = null;
    target.arrowView = null;
    target.distanceField = null;
    target.azimuthField = null;
    target.inclinationField = null;
    target.descriptionField = null;
    target.lField = null;
    target.rField = null;
    target.uField = null;
    target.dField = null;
    target.denivelationCalcView = null;
    target.calcInclination = null;
    target.calcType = null;
    target.denivelationStartField = null;
    target.denivelationEndField = null;

    ((CompoundButton) calcInclinationView).setOnCheckedChangeListener(null);
    // The listeners are detached as well, so these views no longer call into the form.
    calcInclinationView = null;
    ((AdapterView<?>) calcTypeView).setOnItemSelectedListener(null);
    calcTypeView = null;
  }
}
