/*
 * Screen that creates a cave record or edits one, chosen by the "type" extra, with the record
 * found by the "id" extra. The coordinate is kept in the static latLng pair as decimal latitude
 * and longitude, with NaN meaning unknown. The datum spinner shows one of three input views:
 * decimal, degree triple or UTM. Leaving a field of a view parses it back into latLng, and
 * choosing a view or getting a GPS fix writes latLng into that view. The photo is kept as a file
 * path, and finish deletes a picked file unless it is the stored photo or was just saved. Saving
 * writes the record through DataSource, with -1000 for a missing coordinate, and returns its id to
 * the caller.
 */
package com.lanroto.qave.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;
import butterknife.OnFocusChange;
import butterknife.OnItemSelected;

import com.squareup.picasso.Picasso;
import com.lanroto.qave.R;
import com.lanroto.qave.common.BitmapResize;
import com.lanroto.qave.common.Codes;
import com.lanroto.qave.common.FileUtils;
import com.lanroto.qave.common.Units;
import com.lanroto.qave.custom.CustomToast;
import com.lanroto.qave.data.Cave;
import com.lanroto.qave.db.DataSource;
import com.lanroto.qave.service.GpsTracker;
import com.lanroto.qave.service.PhotoReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class CaveAddForm extends App
		implements PhotoReceiver.OnPhotoReceivedListener, GpsTracker.OnLocationTrackedListener
{

	/**
	 * Overwritten in onCreate from the "type" extra; only the update code is checked, and any
	 * other value takes the create path.
	 */
	private int _actionType = Codes.ACTION_CAVE_ADD;
	/**
	 * -1 when the intent carries no id.
	 */
	private long _id;
	private DataSource datasource;
	/**
	 * Static, so the values survive recreation; onCreate resets them only when savedInstanceState
	 * is null. Index 0 is latitude and index 1 is longitude.
	 */
	private static double[] latLng;
	private Menu optionsMenu;
	private SharedPreferences prefs;
	private GpsTracker gps;
	private PhotoReceiver photoReceiver;
	/**
	 * Path of the photo now shown. It is static for the same reason as latLng.
	 */
	private static String cavePhotoPath;
	/**
	 * The photo the record had when editing began. finish and setCavePhoto never delete it; only a
	 * save that replaces it does.
	 */
	private static File photoOnStart;
    /**
     * Set on the first accepted save, so a second tap before the activity finishes cannot write a
     * second record.
     */
    private boolean isSaveClicked = false;

	// Init Bind views
	@BindView(R.id.progressBar) ProgressBar progressBar;
	@BindView(R.id.editTextCaveName) EditText editTextCaveName;
	@BindView(R.id.editTextCaveArea) EditText editTextCaveArea;
	@BindView(R.id.editCavePhoto) ImageView editCavePhoto;
	@BindView(R.id.editTextCaveDescription) EditText editTextCaveDescription;
	@BindView(R.id.editTextCaveAltitude) EditText editTextCaveAltitude;
	@BindView(R.id.geoDatum) Spinner geoDatumSelect;
	@BindView(R.id.latLonUTM) EditText latLonUTM;
	@BindView(R.id.latitude) EditText latitudeDec;
	@BindView(R.id.longitude) EditText longitudeDec;
	@BindView(R.id.latitudeDeg1) EditText latitudeDeg1;
	@BindView(R.id.latitudeDeg2) EditText latitudeDeg2;
	@BindView(R.id.latitudeDeg3) EditText latitudeDeg3;
	@BindView(R.id.longitudeDeg1) EditText longitudeDeg1;
	@BindView(R.id.longitudeDeg2) EditText longitudeDeg2;
	@BindView(R.id.longitudeDeg3) EditText longitudeDeg3;
	@BindViews({R.id.geoDecimal, R.id.geoDegrees, R.id.geoUTM}) View[] geoViews;

	// Init click events
	@OnClick(R.id.button_addCavePhoto)
	public void setCavePhoto() {
		// If the permission check throws, the picker is not opened here;
		// onRequestPermissionsResult opens it once storage permission is granted.
		try {
			FileUtils.checkIsWriteStoragePermission(this);
		} catch (Exception e) {
			return;
		}
		getCavePhoto();
	}

	@OnItemSelected(R.id.geoDatum)
	void setGeoView(int position){
		// geoViews follows the spinner order: position 0 is decimal, 1 is degrees and 2 is UTM.
		// Only the selected view stays visible.
		for( int i = 0; i < geoViews.length; i++ ){
			geoViews[i].setVisibility( position == i ? View.VISIBLE : View.GONE );
		}
		// The choice is stored so the next opening starts in the same format. The fields are then
		// refilled from latLng.
		prefs.edit().putInt("GEO_DATUM", position).apply();
		setGeoFields(position);
	}

	@OnFocusChange({R.id.latitude, R.id.longitude})
	public void decLocationChange(boolean hasFocus){
		// The text is parsed only when a field loses focus.
		if(hasFocus){
			return;
		}
		String latitude = latitudeDec.getText().toString();
		String longitude = longitudeDec.getText().toString();
		try {
			double lat = Double.parseDouble(latitude);
			double lon = Double.parseDouble(longitude);
			// Out-of-range values wrap with %, keeping the sign: latitude 100 becomes 10 and
			// longitude -190 becomes -10.
			latLng[0] = (Math.abs(lat) > 90.0) ? lat % 90.0 : lat;
			latLng[1] = (Math.abs(lon) > 180.0) ? lon % 180.0 : lon;
		} catch(Exception e){
			// Any parse failure, including an empty field, clears both values.
			latLng[0] = Double.NaN;
			latLng[1] = Double.NaN;
		}
	}

	@OnFocusChange({R.id.latitudeDeg1, R.id.latitudeDeg2, R.id.latitudeDeg3, R.id.longitudeDeg1, R.id.longitudeDeg2, R.id.longitudeDeg3})
	public void degLocationChange(boolean hasFocus){
		if(hasFocus){
			return;
		}
		double latDeg1, latDeg2, latDeg3, lonDeg1, lonDeg2, lonDeg3;
		try {
			latDeg1 = Double.parseDouble(latitudeDeg1.getText().toString());
			latDeg2 = Double.parseDouble(latitudeDeg2.getText().toString());
			latDeg3 = Double.parseDouble(latitudeDeg3.getText().toString());
			lonDeg1 = Double.parseDouble(longitudeDeg1.getText().toString());
			lonDeg2 = Double.parseDouble(longitudeDeg2.getText().toString());
			lonDeg3 = Double.parseDouble(longitudeDeg3.getText().toString());
		} catch(Exception e){
			// A single empty or bad field out of the six clears the whole coordinate.
			latLng[0] = Double.NaN;
			latLng[1] = Double.NaN;
			return;
		}
		// Replaces the array with the one Units builds, instead of writing into it.
		latLng = Units.latLonDeg2Dec(latDeg1, latDeg2, latDeg3, lonDeg1, lonDeg2, lonDeg3);
	}

	@OnFocusChange(R.id.latLonUTM)
	public void utmLocationChange(boolean hasFocus){
		if(hasFocus){
			return;
		}
		String utm = latLonUTM.getText().toString();
		// The array becomes whatever Units.utm2LatLon returns for the text.
		latLng = Units.utm2LatLon(utm);
	}

	@Override
	protected void onCreate(
			Bundle savedInstanceState
	)
	{
		// The base class binds the views here, so the fields used below are ready.
		super.onCreate(savedInstanceState);

		datasource = new DataSource(this);
		Cave cave = null;
		Bundle extras = getIntent().getExtras();
		// The extras bundle is assumed present. A missing "type" reads as 0.
		_actionType = extras.getInt("type");
		_id = extras.getLong("id", -1);

		// In update mode the text fields are refilled from the database on every creation,
		// including recreation.
		if(Codes.ACTION_CAVE_UPDATE == _actionType){
			datasource.open();
			cave = datasource.getCave(_id);
			datasource.close();

			String caveName = cave.getName();
			String area = cave.getArea();
			String Description = cave.getDescription();

			editTextCaveName.setText(caveName);
			editTextCaveArea.setText(area);
			editTextCaveDescription.setText(Description);
			setAltitudeField(cave.getAltitude());
		}

		// Only a fresh start resets the static coordinate and photo state. After recreation they
		// keep the values the user had edited.
		if( savedInstanceState == null ){
			cavePhotoPath = null;
			photoOnStart = null;
			if(Codes.ACTION_CAVE_UPDATE == _actionType){
				// -1000 marks an empty coordinate
				latLng = new double[]{
						((cave.getLatitude() == -1000.0) ? Double.NaN : cave.getLatitude()),
						((cave.getLongitude() != -1000.0) ? cave.getLongitude() : Double.NaN)
				};
				// A null or empty stored path means the record has no photo.
				if( (cave.getPhoto() != null) && (!cave.getPhoto().equals("")) ){
					cavePhotoPath = cave.getPhoto();
					photoOnStart = new File(cave.getPhoto());
				}
			} else {
				latLng = new double[]{
						Double.NaN,
						Double.NaN
				};
			}
		}

		// This also restores the preview after recreation.
		if( cavePhotoPath != null ) {
			Picasso.with(this).load(new File(cavePhotoPath))
					.transform(new BitmapResize(1000))
					.into(editCavePhoto);
		}

		// prefs must be set before the spinner selection changes, because setGeoView writes to it.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int savedGeoDatum = prefs.getInt("GEO_DATUM", 0);
		geoDatumSelect.setSelection(savedGeoDatum);

		gps = new GpsTracker(this);
		photoReceiver = new PhotoReceiver(this);
		setActionBarBackEnabled();
	}

	@Override
	public void finish(){
		// GPS is stopped on every way out, including a save.
		gps.stop();
		if(cavePhotoPath != null) {
			// A picked photo that differs from the stored one is removed. saveCaveData nulls
			// cavePhotoPath first, so a saved photo survives.
			if(photoOnStart == null || !photoOnStart.getPath().equals(cavePhotoPath)){
				new File(cavePhotoPath).delete();
			}
		}
		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(
			Menu menu
	)
	{
		// Kept so setRefreshActionButtonState can find the location item. Before the menu exists
		// it stays null, and state changes are skipped.
		optionsMenu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cave_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item
	)
	{
		switch(item.getItemId()){
			case R.id.action_save:
				hideKeyboard();
				saveCaveData();
				return true;
			case R.id.action_get_location:
				// GpsTracker was created with this activity as its listener. The fix comes back
				// through onLocationTrackStart and onLocationTracked.
				gps.getLocation();
				return true;
			case android.R.id.home:
				hideKeyboard();
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("NewApi")
	public void setRefreshActionButtonState(boolean refreshing){
		if(optionsMenu == null){
			return;
		}

		final MenuItem mLocation = optionsMenu.findItem(R.id.action_get_location);
		if(mLocation != null){
			if (refreshing) {
				// The loader layout replaces the item while a fix is pending, and null restores
				// the plain item.
				mLocation.setActionView(R.layout.loader);
			} else {
				mLocation.setActionView(null);
			}
		}
	}

	private void getCavePhoto(){
		// The pick returns in onActivityResult under Codes.RESULT_IMAGE_LOAD.
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, Codes.RESULT_IMAGE_LOAD);
	}

	private void setCavePhoto(String path){
		// The previous picked file is deleted unless it is the stored photo, so at most one
		// unsaved copy exists.
		if(cavePhotoPath != null) {
			File old = new File(cavePhotoPath);
			if(photoOnStart == null || !old.getPath().equals(photoOnStart.getPath())){
				old.delete();
			}
		}
		cavePhotoPath = path;
		Picasso.with(this).load(new File(cavePhotoPath))
				.transform(new BitmapResize(1000))
				.into(editCavePhoto);
	}

	private void setAltitudeField(double altitude){
		if(Double.isNaN(altitude) == false) {
			// Shown with one decimal, so 1234.56 becomes "1234.6". NaN leaves the field as it was.
			editTextCaveAltitude.setText(String.format(Locale.ROOT, "%.1f", altitude).replace(",", "."));
		}
	}

	// 0 - decimal, 1 - degrees, 2 - UTM
	private void setGeoFields(int geoDatum){
		// A value outside 0 to 2 fills nothing.
		switch(geoDatum){
			case 0:
				if(Double.isNaN(latLng[0]) || Double.isNaN(latLng[1])){
					latitudeDec.setText("");
					longitudeDec.setText("");
				} else {
					latitudeDec.setText(String.valueOf(latLng[0]));
					longitudeDec.setText(String.valueOf(latLng[1]));
				}
				break;
			case 1:
				if(Double.isNaN(latLng[0]) || Double.isNaN(latLng[1])){
					latitudeDeg1.setText("");
					latitudeDeg2.setText("");
					latitudeDeg3.setText("");
					longitudeDeg1.setText("");
					longitudeDeg2.setText("");
					longitudeDeg3.setText("");
				} else {
					// dec2Deg gives three parts. They are shown as a whole first part, the second
					// cut to an int, and the third with three decimals.
					double[] latDeg = Units.dec2Deg(latLng[0]);
					double[] lonDeg = Units.dec2Deg(latLng[1]);
					latitudeDeg1.setText(String.format(Locale.ROOT, "%.0f", latDeg[0]));
					latitudeDeg2.setText(String.format(Locale.ROOT, "%d", (int)latDeg[1]));
					latitudeDeg3.setText(String.format(Locale.ROOT, "%.3f", latDeg[2]));
					longitudeDeg1.setText(String.format(Locale.ROOT, "%.0f", lonDeg[0]));
					longitudeDeg2.setText(String.format(Locale.ROOT, "%d", (int)lonDeg[1]));
					longitudeDeg3.setText(String.format(Locale.ROOT, "%.3f", lonDeg[2]));
				}
				break;
			case 2:
				if(Double.isNaN(latLng[0]) || Double.isNaN(latLng[1])){
					latLonUTM.setText("");
				} else {
					latLonUTM.setText(Units.latLon2UTM(latLng[0], latLng[1]));
				}
				break;
		}
	}

	private void saveCaveData(){
		String caveName = editTextCaveName.getText().toString();
		// The name is the only required field.
		if(caveName.equals("")){
			CustomToast.msg(this, R.string.alert_fill_data);
			return;
		}

        // The guard comes after the name check, so a save rejected for a missing name can be
        // retried.
        if(isSaveClicked){
            return;
        }
        isSaveClicked = true;

		String area = editTextCaveArea.getText().toString();
		String caveDescription = editTextCaveDescription.getText().toString();

		// Save takes no focus, so the fields of the chosen format are read here as on leaving them.
		int geoDatum = geoDatumSelect.getSelectedItemPosition();
		if (geoDatum == 0) decLocationChange(false);
		else if (geoDatum == 1) degLocationChange(false);
		else utmLocationChange(false);

		// NaN is stored as -1000, the same marker onCreate turns back into NaN.
		double latitude = (Double.isNaN(latLng[0])) ? -1000.0 : latLng[0];
		double longitude = (Double.isNaN(latLng[1])) ? -1000.0 : latLng[1];

		// A comma decimal such as "12,5" is read as 12.5. An empty field, or one that does not parse
		// such as "." or "-", stores NaN.
		String altitudeInput = editTextCaveAltitude.getText().toString().replace(",", ".");
		double altitude;
		try {
			altitude = (altitudeInput.equals("")) ? Double.NaN: Double.parseDouble(altitudeInput);
		} catch(NumberFormatException e){
			altitude = Double.NaN;
		}

		datasource.open();
		Cave cave;
		if(Codes.ACTION_CAVE_UPDATE == _actionType){
			// Update builds a new Cave carrying the existing id, rather than changing the loaded
			// one.
			cave = new Cave();
			cave.setId(_id);
			cave.setName(caveName);
			cave.setArea(area);
			cave.setDescription(caveDescription);
			cave.setLatitude(latitude);
			cave.setLongitude(longitude);
			cave.setAltitude(altitude);
			cave.setPhotoPath(cavePhotoPath);

			datasource.updateCave(cave);
			// The old photo file is deleted only after the record points at the new path.
			if(photoOnStart != null && !photoOnStart.getPath().equals(cavePhotoPath)){
				photoOnStart.delete();
			}
		} else {
			// Note that longitude is passed before latitude here.
			cave = datasource.createCave(
					caveName, area, caveDescription, longitude, latitude, altitude, cavePhotoPath
			);
		}
		datasource.close();
		// Cleared so finish does not delete the photo just saved.
		cavePhotoPath = null;

		Bundle extras = new Bundle();
		// The caller gets the id of the created or updated record.
		extras.putLong("id", cave.getId());
		finishAppActivity(extras, RESULT_OK);
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ) {
		switch ( requestCode){
			case Codes.REQUEST_PERMITION_ACCESS_FINE_LOCATION: {
				// When granted, the request that needed the permission is run again. A denial does
				// nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					gps.getLocation();
				}
				break;
			}
			case Codes.REQUEST_PERMITION_WRITE_EXTERNAL_STORAGE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					getCavePhoto();
				}
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent intent
	)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		if( requestCode == Codes.RESULT_IMAGE_LOAD && resultCode == RESULT_OK &&
				intent != null ){
			Uri fileReal = intent.getData();
			// Asks the provider for the image's file path column.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = null;
			// A NullPointerException leaves cursor null, and the branch without a cursor handles
			// it.
			try {
				cursor = getContentResolver().query(fileReal, filePathColumn, null, null, null);
			} catch(NullPointerException e){
				// no cursor; handled below
			}
			// Old gallery URIs are rewritten to the Google gallery authority before the loading
			// path is chosen.
			if( fileReal.toString()
					.startsWith("content://com.android.gallery3d.provider") ){
				fileReal = Uri.parse(
						fileReal.toString().replace("com.android.gallery3d", "com.google.android.gallery3d")
				);
			}
			if( cursor != null ) {
				try {
					boolean hasRow = cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

					// These providers are loaded through photoReceiver, which reports back via
					// beforePhotoLoad and onPhotoSet. Other sources are copied from their file path,
					// so the app owns a file it may later delete. A cursor without a row or a path
					// column gives no path, and then no photo.
					if(fileReal.toString().startsWith("content://com.google.android.gallery3d") || fileReal.toString().startsWith("content://com.google.android.apps.photos")){
						photoReceiver.loadExternalPhoto(fileReal);
					} else {
						String filePath = (hasRow && columnIndex >= 0) ? cursor.getString(columnIndex) : null;
						String copiedPath = copyCavePhoto(filePath);
						// A failed copy leaves the current photo unchanged.
						if(copiedPath != null){
							setCavePhoto(copiedPath);
						}
					}
				} finally {
					cursor.close();
				}
			} else {
				// Without a cursor, any non-empty URI is handed to photoReceiver.
				if(fileReal != null && fileReal.toString().length() > 0){
					photoReceiver.loadExternalPhoto(fileReal);
				}
			}
		}
	}

	/**
	 * Copies the picked image into a new file from photoReceiver and returns its path. Returns
	 * null when either stream could not be opened, or filePath is null, and the copy fails.
	 */
	private String copyCavePhoto(String filePath){
		// The target file comes from photoReceiver, so copies sit with the photos it loads.
		File photo = photoReceiver.getNewPhotoFile();
		FileInputStream in = null;
		try {
			in = new FileInputStream(filePath);
		} catch(FileNotFoundException | NullPointerException e) {
			e.printStackTrace();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(photo);
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		}
		try {
			FileUtils.copyFile(in, out);
		} catch(IOException | NullPointerException e){
			e.printStackTrace();
			return null;
		}
		// The caller passes this path to setCavePhoto, which from then on deletes the file on
		// replacement or unsaved exit.
		return photo.getPath();
	}

	public void beforePhotoLoad(){
		// Shown while photoReceiver loads an external photo. onPhotoSet hides it again.
		progressBar.setVisibility(View.VISIBLE);
	}

	public void onPhotoSet(String photoPath){
		// Hidden whether or not a path came back. A null path keeps the current photo.
		progressBar.setVisibility(View.GONE);
		if( photoPath != null ){
			setCavePhoto(photoPath);
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.cave_activity_add;
	}

	@Override
	public void onLocationTracked(Location location){
		// A fix overwrites any altitude the user typed.
		setAltitudeField(location.getAltitude());
		// Written into the existing array in place.
		latLng[0] = location.getLatitude();
		latLng[1] = location.getLongitude();
		// Refreshes the visible format from the new fix.
		setGeoFields((int) geoDatumSelect.getSelectedItemId());
		setRefreshActionButtonState(false);
	}

	@Override
	public void onLocationTrackStart(){
		// Shows the loader on the location item until onLocationTracked clears it.
		setRefreshActionButtonState(true);
	}
}
