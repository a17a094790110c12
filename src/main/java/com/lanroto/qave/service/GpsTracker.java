/*
 * Gets one location fix for an Activity that implements OnLocationTrackedListener. getLocation
 * first makes sure the fine-location permission is held, requesting it and returning if not. It
 * then picks GPS if enabled, or else the network provider when Wi-Fi is available and airplane
 * mode is off. If neither is usable, it shows a dialog that can open the system location settings.
 * The first non-null fix stops updates and is handed to the listener, and stop cancels a request
 * still waiting for a fix.
 */
package com.lanroto.qave.service;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanroto.qave.R;
import com.lanroto.qave.common.Codes;

/**
 * Класс для отслеживания текущих координат
 */
public class GpsTracker {

    private LocationManager locManager;
    private LocationListener locListener;

    /**
     * The listener is also cast to Activity for system services, permissions and dialogs, so it
     * must be an Activity.
     */
    private OnLocationTrackedListener listener;

    public GpsTracker(OnLocationTrackedListener listener) {
        locListener = new MyLocationListener();
        this.listener = listener;
        locManager = (LocationManager) ((Activity) this.listener).getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean checkIsPermission() {
        return ContextCompat.checkSelfPermission((Activity) this.listener, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void getLocation() {
        // Without permission nothing is tracked on this call; the Activity receives the permission
        // result under the request code and getLocation has to be called again.
        if (!checkIsPermission() ) {
            ActivityCompat.requestPermissions((Activity) this.listener, new String[]{ACCESS_FINE_LOCATION}, Codes.REQUEST_PERMITION_ACCESS_FINE_LOCATION);
            return;
        }
        boolean isGpsEnabled = false;
        boolean isNetworkEnabled = false;
        // Any exception from a provider check leaves that provider treated as disabled.
        try {
            isGpsEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ;
        }catch (Exception ignored){}
        try {
            // The network provider counts only when Wi-Fi is available and airplane mode is off; a
            // disabled provider short-circuits before the Wi-Fi and airplane checks run.
            isNetworkEnabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && confirmWiFiAvailable() && confirmAirplaneModeOff();
        }catch (Exception ignored){}
        if (!isGpsEnabled && !isNetworkEnabled) {
            showLocationAlert();
        }else {
            if (this.listener != null) {
                this.listener.onLocationTrackStart();
            }
            // GPS wins when both are usable; a minimum time and distance of 0 ask for updates as
            // often as the provider can deliver.
            if (isGpsEnabled) {
                locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locListener);
            }else {
                locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener);
            }
        }
    }

    public void stop() {
        // Updates are only removed while the permission is still held.
        if (checkIsPermission()) {
            locManager.removeUpdates(locListener);
        }
    }

    private void showLocationAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder((Activity) listener);
        builder.setTitle(R.string.alert_location_title);
        builder.setMessage(R.string.alert_location);
        builder.setPositiveButton(R.string.ok,
                (dialog, which) -> ((Activity) listener).startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        builder.setNeutralButton(R.string.cancel, null);
        builder.create().show();
    }

    private boolean confirmWiFiAvailable() {
        ConnectivityManager manager = (ConnectivityManager)((Activity) listener).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo.isAvailable();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean confirmAirplaneModeOff() {
        // A missing setting reads as 0, which is treated as airplane mode off.
        return Settings.System.getInt(((Activity) listener).getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0;
    }

    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            // Removing updates before notifying makes each getLocation call deliver at most one
            // fix; null locations are ignored and keep the request alive.
            if (loc != null) {
                if (checkIsPermission()) {
                    locManager.removeUpdates(locListener);
                }
                if (listener != null) {
                    listener.onLocationTracked(loc);
                }
            }
        }
        @Override
        public void onProviderDisabled(String provider) {
        }
        @Override
        public void onProviderEnabled(String provider) {
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    public interface OnLocationTrackedListener {

        void onLocationTrackStart();

        void onLocationTracked(Location location);
    }
}
