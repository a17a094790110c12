/*
 * Connects a CaveAddForm to its layout. bind looks up each view by resource id, casts it to the
 * field's type and stores it in the matching field of the target. unbind sets those same fields
 * back to null. bind must run before the form touches any of these fields, and unbind drops the
 * view references held through the target.
 */
package com.lanroto.qave;

import android.view.View;

import butterknife.ButterKnife;

/**
 * The type parameter lets the same binder fill any subclass of CaveAddForm, since it only writes
 * fields declared on CaveAddForm.
 */
public class CaveAddForm$$ViewBinder<T extends CaveAddForm> implements ButterKnife.ViewBinder<T> {
  /**
   * source is the object whose view tree is searched and finder does the lookup, so one view
   * variable is reused for every id in turn.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted field name labels the error raised when the id is missing from the layout, so a
    // removed or renamed view fails here instead of leaving a null field.
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.editCavePhoto, "field 'editCavePhoto'");
    target.editCavePhoto = finder.castView(view, R.id.editCavePhoto, "field 'editCavePhoto'");
    view = finder.findRequiredView(source, R.id.editTextCaveName, "field 'editTextCaveName'");
    target.editTextCaveName = finder.castView(view, R.id.editTextCaveName, "field 'editTextCaveName'");
    view = finder.findRequiredView(source, R.id.editTextCaveArea, "field 'editTextCaveArea'");
    target.editTextCaveArea = finder.castView(view, R.id.editTextCaveArea, "field 'editTextCaveArea'");
    view = finder.findRequiredView(source, R.id.editTextCaveDescription, "field 'editTextCaveDescription'");
    target.editTextCaveDescription = finder.castView(view, R.id.editTextCaveDescription, "field 'editTextCaveDescription'");
    view = finder.findRequiredView(source, R.id.editTextCaveAltitude, "field 'editTextCaveAltitude'");
    target.editTextCaveAltitude = finder.castView(view, R.id.editTextCaveAltitude, "field 'editTextCaveAltitude'");
    // From here on the ids and field names can differ, as with R.id.latitude feeding latitudeDec:
    // the label names the field, and the id names the layout view.
    view = finder.findRequiredView(source, R.id.latitude, "field 'latitudeDec'");
    target.latitudeDec = finder.castView(view, R.id.latitude, "field 'latitudeDec'");
    view = finder.findRequiredView(source, R.id.longitude, "field 'longitudeDec'");
    target.longitudeDec = finder.castView(view, R.id.longitude, "field 'longitudeDec'");
    view = finder.findRequiredView(source, R.id.latitudeDeg1, "field 'latitudeDeg1'");
    target.latitudeDeg1 = finder.castView(view, R.id.latitudeDeg1, "field 'latitudeDeg1'");
    view = finder.findRequiredView(source, R.id.latitudeDeg2, "field 'latitudeDeg2'");
    target.latitudeDeg2 = finder.castView(view, R.id.latitudeDeg2, "field 'latitudeDeg2'");
    view = finder.findRequiredView(source, R.id.latitudeDeg3, "field 'latitudeDeg3'");
    target.latitudeDeg3 = finder.castView(view, R.id.latitudeDeg3, "field 'latitudeDeg3'");
    view = finder.findRequiredView(source, R.id.longitudeDeg1, "field 'longitudeDeg1'");
    target.longitudeDeg1 = finder.castView(view, R.id.longitudeDeg1, "field 'longitudeDeg1'");
    view = finder.findRequiredView(source, R.id.longitudeDeg2, "field 'longitudeDeg2'");
    target.longitudeDeg2 = finder.castView(view, R.id.longitudeDeg2, "field 'longitudeDeg2'");
    view = finder.findRequiredView(source, R.id.longitudeDeg3, "field 'longitudeDeg3'");
    target.longitudeDeg3 = finder.castView(view, R.id.longitudeDeg3, "field 'longitudeDeg3'");
    view = finder.findRequiredView(source, R.id.latLonUTM, "field 'latLonUTM'");
    target.latLonUTM = finder.castView(view, R.id.latLonUTM, "field 'latLonUTM'");
    // The geo datum spinner is the last view bound; its id is R.id.geoDatum while the field is
    // geoDatumSelect.
    view = finder.findRequiredView(source, R.id.geoDatum, "field 'geoDatumSelect'");
    target.geoDatumSelect = finder.castView(view, R.id.geoDatum, "field 'geoDatumSelect'");
  }

  /**
   * Clears the same sixteen fields that bind sets, in the same order, so a field added to bind
   * needs a matching null here.
   */
  @Override public void unbind(T target) {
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
  }
}
