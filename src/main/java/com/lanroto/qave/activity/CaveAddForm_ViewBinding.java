/*
 * Wires the views of the cave add form into CaveAddForm's fields and sends their events to its
 * methods. The two-argument constructor looks up each required id under the source view, casts it
 * and stores it on the target. The one-argument form uses the activity window's decor view as that
 * source. Eleven of the views are also kept in fields here so that unbind can detach the focus,
 * selection and click listeners attached to them. unbind clears the target's fields and those
 * listeners, and a second call throws.
 */
package com.lanroto.qave.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanroto.qave.R;

public class CaveAddForm_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; a null value here is what makes a repeated unbind
   * fail.
   */
  private CaveAddForm target;

  /**
   * Plain view references kept only so unbind can remove the listeners; the target holds its own
   * typed copies of the same views.
   */
  private View latitudeDecView;

  private View longitudeDecView;

  private View latitudeDeg1View;

  private View latitudeDeg2View;

  private View latitudeDeg3View;

  private View longitudeDeg1View;

  private View longitudeDeg2View;

  private View longitudeDeg3View;

  private View latLonUTMView;

  private View geoDatumView;

  /**
   * The photo button has no field on the target, so this reference exists only to clear its click
   * listener later.
   */
  private View addCavePhotoButton;

  @UiThread
  public CaveAddForm_ViewBinding(CaveAddForm target) {
    // The decor view is searched, so the activity's content view must already be set, or the
    // required lookups find nothing and fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CaveAddForm_ViewBinding(final CaveAddForm target, View source) {
    this.target = target;

    View view;
    // Views without a listener are found and cast in one step; a missing id or a wrong type fails
    // with an exception that names the field from the description string.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.editCavePhoto = Utils.findRequiredViewAsType(source, R.id.editCavePhoto, "field 'editCavePhoto'", ImageView.class);
    target.editTextCaveName = Utils.findRequiredViewAsType(source, R.id.editTextCaveName, "field 'editTextCaveName'", EditText.class);
    target.editTextCaveArea = Utils.findRequiredViewAsType(source, R.id.editTextCaveArea, "field 'editTextCaveArea'", EditText.class);
    target.editTextCaveDescription = Utils.findRequiredViewAsType(source, R.id.editTextCaveDescription, "field 'editTextCaveDescription'", EditText.class);
    target.editTextCaveAltitude = Utils.findRequiredViewAsType(source, R.id.editTextCaveAltitude, "field 'editTextCaveAltitude'", EditText.class);
    // Views that also get a listener are found and cast in two steps, so the uncast view can be
    // kept for unbind and given the listener.
    view = Utils.findRequiredView(source, R.id.latitude, "field 'latitudeDec' and method 'decLocationChange'");
    target.latitudeDec = Utils.castView(view, R.id.latitude, "field 'latitudeDec'", EditText.class);
    latitudeDecView = view;
    // This fires both when the field gains focus and when it loses it. decLocationChange receives
    // only the flag, so it must decide which case matters. The longitude field below calls the
    // same method, so the call does not say which of the two fields changed.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View focusedView, boolean hasFocus) {
        target.decLocationChange(hasFocus);
      }
    });
    view = Utils.findRequiredView(source, R.id.longitude, "field 'longitudeDec' and method 'decLocationChange'");
    target.longitudeDec = Utils.castView(view, R.id.longitude, "field 'longitudeDec'", EditText.class);
    longitudeDecView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View focusedView, boolean hasFocus) {
        target.decLocationChange(hasFocus);
      }
    });
    // All six degree fields share degLocationChange in the same way and pass only the focus flag.
    view = Utils.findRequiredView(source, R.id.latitudeDeg1, "field 'latitudeDeg1' and method 'degLocationChange'");
    target.latitudeDeg1 = Utils.castView(view, R.id.latitudeDeg1, "field 'latitudeDeg1'", EditText.class);
    latitudeDeg1View = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View focusedView, boolean hasFocus) {
        target.degLocationChange(hasFocus);
      }
    });
    view = Utils.findRequiredView(source, R.id.latitudeDeg2, "field 'latitudeDeg2' and method 'degLocationChange'");
    target.latitudeDeg2 = Utils.castView(view, R.id.latitudeDeg2, "field 'latitudeDeg2'", EditText.class);
    latitudeDeg2View = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View focusedView, boolean hasFocus) {
        target.degLocationChange(hasFocus);
      }
    });
    view = Utils.findRequiredView(source, R.id.latitudeDeg3, "field 'latitudeDeg3' and method 'degLocationChange'");
    target.latitudeDeg3 = Utils.castView(view, R.id.latitudeDeg3, "field 'latitudeDeg3'", EditText.class);
    latitudeDeg3View = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View focusedView, boolean hasFocus) {
        target.degLocationChange(hasFocus);
      }
    });
    view = Utils.findRequiredView(source, R.id.longitudeDeg1, "field 'longitudeDeg1' and method 'degLocationChange'");
    target.longitudeDeg1 = Utils.castView(view, R.id.longitudeDeg1, "field 'longitudeDeg1'", EditText.class);
    longitudeDeg1View = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View focusedView, boolean hasFocus) {
        target.degLocationChange(hasFocus);
      }
    });
    view = Utils.findRequiredView(source, R.id.longitudeDeg2, "field 'longitudeDeg2' and method 'degLocationChange'");
    target.longitudeDeg2 = Utils.castView(view, R.id.longitudeDeg2, "field 'longitudeDeg2'", EditText.class);
    longitudeDeg2View = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View focusedView, boolean hasFocus) {
        target.degLocationChange(hasFocus);
      }
    });
    view = Utils.findRequiredView(source, R.id.longitudeDeg3, "field 'longitudeDeg3' and method 'degLocationChange'");
    target.longitudeDeg3 = Utils.castView(view, R.id.longitudeDeg3, "field 'longitudeDeg3'", EditText.class);
    longitudeDeg3View = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View focusedView, boolean hasFocus) {
        target.degLocationChange(hasFocus);
      }
    });
    // The UTM field has its own handler, utmLocationChange, with the same focus flag.
    view = Utils.findRequiredView(source, R.id.latLonUTM, "field 'latLonUTM' and method 'utmLocationChange'");
    target.latLonUTM = Utils.castView(view, R.id.latLonUTM, "field 'latLonUTM'", EditText.class);
    latLonUTMView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View focusedView, boolean hasFocus) {
        target.utmLocationChange(hasFocus);
      }
    });
    view = Utils.findRequiredView(source, R.id.geoDatum, "field 'geoDatumSelect' and method 'setGeoView'");
    target.geoDatumSelect = Utils.castView(view, R.id.geoDatum, "field 'geoDatumSelect'", Spinner.class);
    geoDatumView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        target.setGeoView(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    view = Utils.findRequiredView(source, R.id.button_addCavePhoto, "method 'setCavePhoto'");
    addCavePhotoButton = view;
    // The debouncing listener drops a tap that arrives before the previous one has been handled,
    // so a quick double tap calls setCavePhoto once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.setCavePhoto();
      }
    });
    // The three location panels are gathered in the order decimal, degrees, UTM. Each lookup is
    // required, so nothing is filtered out and the array always holds three views.
    target.geoViews = Utils.arrayFilteringNull(Utils.findRequiredView(source, R.id.geoDecimal, "field 'geoViews'"), Utils.findRequiredView(source, R.id.geoDegrees, "field 'geoViews'"), Utils.findRequiredView(source, R.id.geoUTM, "field 'geoViews'"));
  }

  @Override
  @CallSuper
  public void unbind() {
    CaveAddForm target = this.target;
    // Reading and then nulling this.target first means a second call throws here instead of
    // touching fields that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the target's fields keeps the activity from holding on to views after the bindings
    // are released.
    target.progressBar = null;
    target.editCavePhoto = null;
    target.editTextCaveName = null;
    target.editTextCaveArea = null;
    target.editTextCaveDescription = null;
    target.editTextCaveAltitude = null;
    target.latitudeDec = null;
    target.longitudeDec = null;
    target.latitudeDeg1 = null;
    target.latitudeDeg2 = null;
    target.latitudeDeg3 = null;
    target.longitudeDeg1 = null;
    target.longitudeDeg2 = null;
    target.longitudeDeg3 = null;
    target.latLonUTM = null;
    target.geoDatumSelect = null;
    target.geoViews = null;

    // Each stored view loses its listener before the reference is dropped, so no later focus,
    // selection or click event can call back into the released target.
    latitudeDecView.setOnFocusChangeListener(null);
    latitudeDecView = null;
    longitudeDecView.setOnFocusChangeListener(null);
    longitudeDecView = null;
    latitudeDeg1View.setOnFocusChangeListener(null);
    latitudeDeg1View = null;
    latitudeDeg2View.setOnFocusChangeListener(null);
    latitudeDeg2View = null;
    latitudeDeg3View.setOnFocusChangeListener(null);
    latitudeDeg3View = null;
    longitudeDeg1View.setOnFocusChangeListener(null);
    longitudeDeg1View = null;
    longitudeDeg2View.setOnFocusChangeListener(null);
    longitudeDeg2View = null;
    longitudeDeg3View.setOnFocusChangeListener(null);
    longitudeDeg3View = null;
    latLonUTMView.setOnFocusChangeListener(null);
    latLonUTMView = null;
    ((AdapterView<?>) geoDatumView).setOnItemSelectedListener(null);
    geoDatumView = null;
    addCavePhotoButton.setOnClickListener(null);
    addCavePhotoButton = null;
  }
}
