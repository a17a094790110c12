/*
 * Lets the user create a new cave record or edit an existing one, as chosen by the "type" extra,
 * with a name, area, description, altitude, photo and coordinate. The coordinate lives in the
 * static latLng array. GPS fixes and focus loss in the decimal, degrees-minutes-seconds or UTM
 * fields write it, and setGeoFields renders it into whichever view group the datum spinner shows.
 * Picked images arrive in onActivityResult and are either copied locally or handed to
 * PhotoReceiver; setCavePhoto and finish delete copies the form no longer needs. saveCaveData
 * writes to DataSource, returns the cave id as the result and clears the photo path so that finish
 * keeps the saved file.
 */
package com.lanroto.qave;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.lanroto.qave.commons.BitmapResize;
import com.lanroto.qave.commons.Codes;
import com.lanroto.qave.commons.CustomToast;
import com.lanroto.qave.commons.FileUtils;
import com.lanroto.qave.commons.Units;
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

public class CaveAddForm extends AppCompatActivity {

    /**
     * Opened and closed around each use in onCreate and saveCaveData rather than held open.
     */
    private DataSource datasource;
    /**
     * Row id of the edited cave from the "id" extra, or -1 when absent; it is only read on the
     * edit path.
     */
    private long _id;
    private PhotoReceiver photoReceiver;

    /**
     * Static so the coordinate survives a rotate; onCreate resets it when there is no saved state
     * or when a killed process has left it null. Index 0 is latitude and 1 is longitude, and NaN
     * marks a coordinate that is not known.
     */
    private static double latLng[];
    /**
     * Photo file the edited cave already had when the form opened. finish and setCavePhoto never
     * delete it, and saveCaveData deletes it only after an update that stored a different photo
     * path.
     */
    private static File photoOnStart;

    /**
     * Kept so setRefreshActionButtonState can find the location item; it stays null until the menu
     * is created.
     */
    private Menu optionsMenu;
    /**
     * Path of the photo currently shown, static like latLng. Null means no photo; a non-null path
     * that differs from photoOnStart is a file this form may delete.
     */
    private static String cavePhotoPath;
    private int _actionType = Codes.ACTION_CAVE_ADD; // 871 for add, 872 for edit
    /**
     * Set by the first accepted save, so a second tap on save before the activity closes does not
     * insert or update the cave twice.
     */
    private boolean isSaveClicked = false;
    private SharedPreferences prefs;
    private GpsTracker gps;

    @Bind(R.id.progressBar) ProgressBar progressBar;
    @Bind(R.id.editCavePhoto) ImageView editCavePhoto;
    @Bind(R.id.editTextCaveName) EditText editTextCaveName;
    @Bind(R.id.editTextCaveArea) EditText editTextCaveArea;
    @Bind(R.id.editTextCaveDescription) EditText editTextCaveDescription;
    @Bind(R.id.editTextCaveAltitude) EditText editTextCaveAltitude;

    // Location fields //
    @Bind(R.id.latitude) EditText latitudeDec;
    @Bind(R.id.longitude) EditText longitudeDec;
    @Bind(R.id.latitudeDeg1) EditText latitudeDeg1;
    @Bind(R.id.latitudeDeg2) EditText latitudeDeg2;
    @Bind(R.id.latitudeDeg3) EditText latitudeDeg3;
    @Bind(R.id.longitudeDeg1) EditText longitudeDeg1;
    @Bind(R.id.longitudeDeg2) EditText longitudeDeg2;
    @Bind(R.id.longitudeDeg3) EditText longitudeDeg3;
    @Bind(R.id.latLonUTM) EditText latLonUTM;

    @Bind(R.id.geoDatum) Spinner geoDatumSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cave_add);
        ButterKnife.bind(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //============================================
        // get intent data - whether to add or edit
        Bundle extras = getIntent().getExtras();
        // The starting intent must carry extras with "type"; "id" is needed only for the edit
        // action.
        _actionType = extras.getInt("type");
        _id = extras.getLong("id", -1);

        datasource = new DataSource(this);
        Cave cave = null;
        // if EditForm //
        if (Codes.ACTION_CAVE_UPDATE == _actionType) {
            // The cave is read on every creation so the name, area, description and altitude
            // fields are filled; its coordinate and photo are copied below only when no state was
            // kept.
            datasource.open();
            cave = datasource.getCave(_id);
            datasource.close();
            // fill form fields //
            editTextCaveName.setText(cave.getName());
            editTextCaveArea.setText(cave.getArea());
            editTextCaveDescription.setText(cave.getDescription());
            setAltitudeField(cave.getAltitude());
        }
        // Load Lat/Lng set
        // do only on Activity creation, not on rotate, and after the process was killed
        if (savedInstanceState == null || latLng == null) {
            // Load data from db
            if (Codes.ACTION_CAVE_UPDATE == _actionType) {
                // Set lat/lon when activity open
                latLng = new double[]{
                        cave.getLatitude() == -1000 ? Double.NaN : cave.getLatitude(),
                        cave.getLongitude() == -1000 ? Double.NaN : cave.getLongitude()
                };
                // The array above maps the stored -1000 marker to NaN, the form's own marker, so a
                // cave saved without a coordinate opens with empty coordinate fields; a null or
                // empty photo string means the cave has no photo.
                if (cave.getPhoto() != null && !cave.getPhoto().equals("")) {
                    cavePhotoPath = cave.getPhoto();
                    // store photo filename if edit form open and photo loaded
                    photoOnStart = new File(cave.getPhoto());
                }
            } else {
                // A new cave starts with no coordinate and no photo, and the static path and start
                // photo are cleared so values from an earlier form do not carry over.
                latLng = new double[]{Double.NaN, Double.NaN};
                cavePhotoPath = null;
                photoOnStart = null;
            }
        }
        // Also runs after a rotate, when the static path still names the photo picked before it;
        // the image passes through BitmapResize with 1000 before it is shown.
        if (cavePhotoPath != null) {
            Picasso.with(this).load(new File(cavePhotoPath)).transform(new BitmapResize(1000)).into(editCavePhoto);
        }
        //============================================
        // Photo Loader //
        photoReceiver = new PhotoReceiver(this);
        // The progress bar is visible from beforePhotoLoad until onPhotoSet, and a null path from
        // the receiver leaves the current photo in place.
        photoReceiver.setOnPhotoReceivedListener(new PhotoReceiver.OnPhotoReceivedListener() {
            @Override
            public void beforePhotoLoad() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPhotoSet(String photoPath) {
                progressBar.setVisibility(View.GONE);
                if (photoPath != null) {
                    setCavePhoto(photoPath);
                }
            }
        });

        //============================================
        // Views for different geo datum //
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Datum position stored from the last spinner choice, or 0 if none was ever stored;
        // setGeoFields reads 0 as decimal degrees, 1 as degrees-minutes-seconds and 2 as UTM.
        final int geoDatum = prefs.getInt("GEO_DATUM", 0);
        // The spinner position indexes this array directly, so its order must match the spinner
        // entries and the setGeoFields cases.
        final int[] geoFields  = new int[]{R.id.geoDecimal, R.id.geoDegrees, R.id.geoUTM};
        final View geoViews[] = new View[geoFields.length];
        for(int j = 0; j < geoFields.length; j++) geoViews[j] = findViewById(geoFields[j]);

        // create spinner
        // choose default datum according to user prefs
        geoDatumSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                for (int i = 0; i < geoViews.length; i++) {
                    // Exactly one group stays visible: for position 1 the degrees group is shown
                    // and the decimal and UTM groups are hidden.
                    geoViews[i].setVisibility(position == i ? View.VISIBLE : View.GONE);
                }
                prefs.edit().putInt("GEO_DATUM", position).apply(); // store datum selected
                // Refills the newly shown group from latLng, so the coordinate last stored appears
                // in the chosen format.
                setGeoFields(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Selecting the stored position lets onItemSelected show the matching group and fill it.
        geoDatumSelect.setSelection(geoDatum);


        findViewById(R.id.button_addCavePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The picked image comes back in onActivityResult under Codes.RESULT_IMAGE_LOAD.
                startActivityForResult(photoPickerIntent, Codes.RESULT_IMAGE_LOAD);
            }
        });

        // Attaches listeners to the bound coordinate fields, so it must come after
        // ButterKnife.bind.
        setLocationChangeListener();

        //============================================
        // GPS tracking
        gps = new GpsTracker(this);
        gps.setOnLocationTrackedListener(new GpsTracker.OnLocationTrackedListener() {
            @Override
            public void onLocationTracked(Location location) {
                // A fix overwrites the altitude and both coordinates in place and then refills the
                // visible fields, replacing any values typed into the form.
                setAltitudeField(location.getAltitude());
                latLng[0] = location.getLatitude();
                latLng[1] = location.getLongitude();
                // The selected item id serves as the datum position here, whereas the spinner
                // listener uses the position itself.
                setGeoFields((int) geoDatumSelect.getSelectedItemId());
                // Removes the loader view that onLocationTrackStart put on the location item.
                setRefreshActionButtonState(false);
            }

            @Override
            public void onLocationTrackStart() {
                setRefreshActionButtonState(true);
            }
        });
    }

    @Override
    public void finish() {
        // Both the home button and a save end in finish, so GPS tracking stops either way.
        gps.stop(); // stop gps if any running
        // if photo selected, but operation cancelled
        if (cavePhotoPath != null) {
            // if edit form - delete photo except one before edit form open
            if (photoOnStart == null || !photoOnStart.getPath().equals(cavePhotoPath)) {
                new File(cavePhotoPath).delete();
            }
        }
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.cave_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean action;
        switch (item.getItemId()) {
            // Back button
            case android.R.id.home:
                hideKeyboard();
                // Leaving through home skips saving, so finish discards any newly picked photo.
                this.finish();
                action = true;
                break;
            case R.id.action_get_location:
                // Starts a GPS request; its progress and result arrive through the listener set in
                // onCreate.
                gps.getLocation();
                action = true;
                break;
            case R.id.action_save:
                hideKeyboard();
                saveCaveData();
                action = true;
                break;
            default:
                action = super.onOptionsItemSelected(item);
        }
        return action;
    }

    @SuppressLint("NewApi")
    public void setRefreshActionButtonState(final boolean refreshing) {
        // The menu may not exist yet when tracking starts, so both the menu and its location item
        // are checked before the loader layout is swapped in.
        if (optionsMenu != null) {
            final MenuItem refreshItem = optionsMenu.findItem(R.id.action_get_location);
            if (refreshItem != null) {
                if(refreshing) refreshItem.setActionView(R.layout.loader);
                else
                    refreshItem.setActionView(null);
            }
        }
    }

    private void hideKeyboard() {
        // Uses the focused view's window token; with nothing focused there is no keyboard to hide.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void setCavePhoto(String photoPath) {
        // Replacing the photo deletes the current file unless it is the edited cave's original,
        // which is kept until a save with another photo.
        if (cavePhotoPath != null) { // если путь к фото существует
            File oldPhoto = new File(cavePhotoPath);
            // and if no edit form open or, if edit form open, but photos
            // aren't same - delete old photo
            if (photoOnStart == null
                    || !oldPhoto.getPath().equals(photoOnStart.getPath())) {
                oldPhoto.delete();
            }
        }
        cavePhotoPath = photoPath;
        Picasso.with(this)
                .load(new File(cavePhotoPath))
                .transform(new BitmapResize(1000))
                .into(editCavePhoto);
    }

    /**
     * Set cave altitude in altitude field
     * @param alt - altitude, double
     */
    private void setAltitudeField(double alt) {
        // NaN means unknown and leaves the field unchanged. %.1f follows the default locale, so a
        // comma separator is turned into a point: 1234.56 may format as "1234,6" and is shown as
        // "1234.6".
        if (!Double.isNaN(alt)) {
            editTextCaveAltitude.setText(String.format("%.1f", alt).replace(",", "."));
        }
    }

    /**
     * Fill geographical coordinates fields according to selected datum
     * @param position - datum
     */
    private void setGeoFields(int position) {
        // Positions other than 0 to 2 change no field. Each case empties its fields when either
        // coordinate is NaN, so a half-known coordinate is shown as none.
        switch (position) {
            case 0: // decimal degrees
                if (!Double.isNaN(latLng[0]) && !Double.isNaN(latLng[1])) {
                    latitudeDec.setText(String.valueOf(latLng[0]));
                    longitudeDec.setText(String.valueOf(latLng[1]));
                } else {
                    latitudeDec.setText("");
                    longitudeDec.setText("");
                }
                break;
            case 1: // degrees, minutes, seconds
                if (!Double.isNaN(latLng[0]) && !Double.isNaN(latLng[1])) {
                    // Indices 0, 1 and 2 of each returned array are used as degrees, minutes and
                    // seconds.
                    double latitudeDMS[] = Units.dec2Deg(latLng[0]);
                    double longitudeDMS[] = Units.dec2Deg(latLng[1]);
                    // Degrees and minutes are shown as whole numbers by casting to int; seconds
                    // keep three decimals, with the decimal point that degLocListener parses.
                    latitudeDeg1.setText(String.format("%d", (int) latitudeDMS[0]));
                    latitudeDeg2.setText(String.format("%d", (int) latitudeDMS[1]));
                    latitudeDeg3.setText(String.format(Locale.ROOT, "%.3f", latitudeDMS[2]));
                    longitudeDeg1.setText(String.format("%d", (int) longitudeDMS[0]));
                    longitudeDeg2.setText(String.format("%d", (int) longitudeDMS[1]));
                    longitudeDeg3.setText(String.format(Locale.ROOT, "%.3f", longitudeDMS[2]));
                } else {
                    latitudeDeg1.setText("");
                    latitudeDeg2.setText("");
                    latitudeDeg3.setText("");
                    longitudeDeg1.setText("");
                    longitudeDeg2.setText("");
                    longitudeDeg3.setText("");
                }
                break;
            case 2: // UTM
                if (!Double.isNaN(latLng[0]) && !Double.isNaN(latLng[1])) {
                    // The whole UTM position is shown as one string in the single UTM field.
                    latLonUTM.setText(Units.latLon2UTM(latLng[0], latLng[1]));
                } else {
                    latLonUTM.setText("");
                }
                break;
        }
    }

    /**
     * Listen to the changes in fields when they've lost focus and
     * write this values to $latLng array
     */
    private void setLocationChangeListener() {
        // Each listener acts only on focus loss, so a typed value reaches latLng once focus leaves
        // its field.
        View.OnFocusChangeListener utmLocListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Converts the UTM text with Units.utm2LatLon, and the returned array replaces
                // latLng as a whole rather than being written into.
                if(!hasFocus) {
                    // get text from the field UTM
                    String val = ((EditText) v).getText().toString();
                    // convert utm to decimal lat/lon
                    latLng = Units.utm2LatLon(val);
                }
            }
        };
        latLonUTM.setOnFocusChangeListener(utmLocListener);

        View.OnFocusChangeListener decLocListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Both decimal fields share this listener, so leaving either one reads both;
                    // if either fails to parse, both coordinates become unknown.
                    String latText = latitudeDec.getText().toString();
                    String lonText = longitudeDec.getText().toString();
                    try {
                        double latTemp = Double.parseDouble(latText);
                        double lonTemp = Double.parseDouble(lonText);
                        // if bad data encountered
                        latLng[0] = Math.abs(latTemp) > 90 ? latTemp % 90 : latTemp;
                        latLng[1] = Math.abs(lonTemp) > 180 ? lonTemp % 180 : lonTemp;
                    } catch (Exception e) {
                        latLng[0] = Double.NaN;
                        latLng[1] = Double.NaN;
                    }
                }
            }
        };
        latitudeDec.setOnFocusChangeListener(decLocListener);
        longitudeDec.setOnFocusChangeListener(decLocListener);

        View.OnFocusChangeListener degLocListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // All six fields must parse; an empty or non-numeric one makes the whole
                    // coordinate unknown and skips the conversion.
                    double latDMS0, latDMS1, latDMS2, lonDMS0, lonDMS1, lonDMS2;
                    try {
                        latDMS0 = Double.parseDouble(latitudeDeg1.getText().toString());
                        latDMS1 = Double.parseDouble(latitudeDeg2.getText().toString());
                        latDMS2 = Double.parseDouble(latitudeDeg3.getText().toString());
                        lonDMS0 = Double.parseDouble(longitudeDeg1.getText().toString());
                        lonDMS1 = Double.parseDouble(longitudeDeg2.getText().toString());
                        lonDMS2 = Double.parseDouble(longitudeDeg3.getText().toString());
                    } catch (Exception e) {
                        latLng[0] = Double.NaN;
                        latLng[1] = Double.NaN;
                        return;
                    }
                    // As with UTM, the array returned by Units.latLonDeg2Dec replaces latLng.
                    latLng = Units.latLonDeg2Dec(
                            latDMS0, latDMS1, latDMS2,
                            lonDMS0, lonDMS1, lonDMS2
                    );
                }
            }
        };
        latitudeDeg1.setOnFocusChangeListener(degLocListener);
        latitudeDeg2.setOnFocusChangeListener(degLocListener);
        latitudeDeg3.setOnFocusChangeListener(degLocListener);
        longitudeDeg1.setOnFocusChangeListener(degLocListener);
        longitudeDeg2.setOnFocusChangeListener(degLocListener);
        longitudeDeg3.setOnFocusChangeListener(degLocListener);
    }

    /**
     * Save form data and return to the main activity in case all data
     * is correct.
     */
    private void saveCaveData() {
        String newCaveName = editTextCaveName.getText().toString();
        // An empty name only shows a message. The form stays open and isSaveClicked is left unset,
        // so the user can fill it in and save again.
        if (newCaveName.equals("")) {
            CustomToast.msg(this, R.string.alert_fill_data);
        } else {
            if (!isSaveClicked) {
                isSaveClicked = true;
                Cave cave;
                // get user input
                String newCaveArea = editTextCaveArea.getText().toString();
                String newCaveDescription = editTextCaveDescription.getText().toString();
                // NaN coordinates are stored as -1000, the marker that onCreate turns back into
                // NaN when editing.
                double newCaveLat = Double.isNaN(latLng[0]) ? -1000.0f : latLng[0];
                double newCaveLon = Double.isNaN(latLng[1]) ? -1000.0f : latLng[1];
                // Commas become points so a comma-formatted value parses; for example "12,5" is
                // saved as 12.5, and an empty field stores NaN.
                String newCaveHeight = editTextCaveAltitude.getText().toString().replace(",", ".");
                double newHeight;
                if (newCaveHeight.equals("")) {
                    newHeight = Double.NaN;
                } else {
                    // Like a coordinate field, text that is no number, such as a lone "-" or ".",
                    // counts as no altitude.
                    try {
                        newHeight = Double.parseDouble(newCaveHeight);
                    } catch (NumberFormatException e) {
                        newHeight = Double.NaN;
                    }
                }
                // save in database
                datasource.open();
                // edit form
                if (Codes.ACTION_CAVE_UPDATE == _actionType) {
                    // The edit path builds a new Cave from the form values and the kept _id and
                    // hands it to updateCave.
                    cave = new Cave();
                    cave.setId(_id);
                    cave.setName(newCaveName);
                    cave.setArea(newCaveArea);
                    cave.setDescription(newCaveDescription);
                    cave.setLatitude(newCaveLat);
                    cave.setLongitude(newCaveLon);
                    cave.setAltitude(newHeight);
                    cave.setPhotoPath(cavePhotoPath);
                    datasource.updateCave(cave);
                    // delete old photo, if it was changed
                    if (photoOnStart != null && !photoOnStart.getPath().equals(cavePhotoPath)) {
                        photoOnStart.delete();
                    }
                } else {
                    cave = datasource.createCave(
                            newCaveName,
                            newCaveArea,
                            newCaveDescription,
                            newCaveLon,
                            newCaveLat,
                            newHeight,
                            cavePhotoPath
                    );
                }
                datasource.close();

                // Clearing the path before finish keeps finish from deleting the photo that now
                // belongs to the saved cave.
                cavePhotoPath = null; // clear cave photo path

                // return result (_id of edited cave), close form
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The caller receives the saved cave's id: either the edited _id or the id of the
                // cave that createCave returned.
                bundle.putLong("id", cave.getId());
                intent.putExtras(bundle);
                // When the activity is hosted inside a parent, the result is set on the parent
                // instead.
                if (this.getParent() == null) {
                    setResult(RESULT_OK, intent);
                } else {
                    this.getParent().setResult(RESULT_OK, intent);
                }
                this.finish();
            }
        }
    }

    /**
     * Copies the picked image into a new file from photoReceiver, so the form owns the copy and
     * may delete it. Returns the new file's path, or null when the image cannot be read or copied;
     * a partly written copy is then deleted.
     */
    private String copyCavePhoto(String path) {
        FileInputStream fInStream = null;
        FileOutputStream fOutStream = null;
        // The target file is obtained from photoReceiver before any stream opens, so the copy
        // lands where the receiver names new photos.
        File newFile = photoReceiver.getNewPhotoFile();

        try {
            fInStream = new FileInputStream(path);
        } catch (FileNotFoundException e) {e.printStackTrace(); return null;}
        try {
            fOutStream = new FileOutputStream(newFile);
        } catch (FileNotFoundException e) {e.printStackTrace(); return null;}

        // Only a failed copy deletes newFile before returning null.
        try {
            FileUtils.copyFile(fInStream, fOutStream);
        } catch (IOException e) {e.printStackTrace(); newFile.delete(); return null;}

        return newFile.getPath();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Only the image picker's request code is handled, and a cancelled pick or missing data
        // does nothing.
        if (requestCode == Codes.RESULT_IMAGE_LOAD) {
            if (resultCode == RESULT_OK && imageReturnedIntent != null) {
                Uri selectedImage = imageReturnedIntent.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = null;
                // for KitKat and other versions with photos galleries
                try {
                    // A failed query leaves cursor null, which sends the uri to the else branch
                    // below.
                    cursor = this.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                } catch (NullPointerException e) {
                }
                // Перенаправляем на другой Провайдер контента
                if (selectedImage != null
                        && selectedImage.toString().startsWith("content://com.android.gallery3d.provider")) {
                    // Uris of the gallery3d provider are rewritten to the
                    // com.google.android.gallery3d authority before the checks below, which send
                    // that authority to photoReceiver.
                    selectedImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
                }
                //Для стандартных галерей телефонов
                if (cursor != null) {
                    // Both moveToFirst and getColumnIndex are checked, so a cursor with no rows or
                    // no DATA column copies nothing.
                    boolean hasRow = cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // Если путь до Google Photo
                    if (selectedImage.toString().startsWith("content://com.google.android.gallery3d")
                            || selectedImage.toString().startsWith("content://com.google.android.apps.photos")) {
                        // These providers are not read as file paths; photoReceiver loads the uri
                        // and reports back through the listener set in onCreate.
                        photoReceiver.loadExternalPhoto(selectedImage);
                    } else if (hasRow && columnIndex >= 0) { // Иначе работаем с локальным изображением

                        // Reads the DATA column of the first row as a file path and copies that
                        // file. A failed copy keeps the current photo.
                        String picturePath = cursor.getString(columnIndex);
                        String copiedPath = copyCavePhoto(picturePath);
                        if (copiedPath != null) {
                            setCavePhoto(copiedPath);
                        }
                    }
                    // The cursor is closed here whichever branch ran.
                    cursor.close();
                } else {
                    // Without a cursor, any non-empty uri is still handed to photoReceiver to
                    // load.
                    if (selectedImage != null && selectedImage.toString().length() > 0)
                        photoReceiver.loadExternalPhoto(selectedImage);
                }
            }
        }
    }
}
