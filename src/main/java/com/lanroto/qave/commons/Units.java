/*
 * Static helpers convert metres to feet, dp to pixels, and coordinates between UTM, decimal
 * degrees and degree-minute-second form. One shared CoordinateConversion does the UTM work and the
 * validation, and the helpers that depend on it catch its exceptions and return a NaN pair
 * instead.
 */
package com.lanroto.qave.commons;

import android.util.DisplayMetrics;
import com.lanroto.qave.common.CoordinateConversion;

public class Units {
    public static DisplayMetrics displayMetrics;
    /**
     * Feet per metre.
     */
    private static final double FOOT = 3.28084;
    private static CoordinateConversion coordinateConverter = new CoordinateConversion();

    public static double toFeet(double from){
        return FOOT * from;
    }

    public static double toRadians(double from){
        return Math.toRadians(from);
    }

    /**
     * Scales by horizontal dpi over the default density of 160, so displayMetrics must be assigned
     * first. Example: xdpi 320 and 10 dp give 20 px.
     */
    public static int toPx(int dp){
        return Math.round(dp*(displayMetrics.xdpi/DisplayMetrics.DENSITY_DEFAULT));
    }

    public static double[] utm2LatLon(String utm){
        double[] latLon = {Double.NaN, Double.NaN};
        try {
            latLon = coordinateConverter.utm2LatLon(utm);
        }catch (Exception ignored){
        }
        return latLon;
    }

    public static String latLon2UTM(double lat, double lon){
        return coordinateConverter.latLon2UTM(lat, lon);
    }

    /**
     * Example: -12.5 gives sign -1, deg 12, min 30 and sec 0, so the result is {-12, 30, 0} and
     * only the degrees carry the sign.
     */
    public static double[] dec2Deg(double location){
        int sign = (location>=0)?1:-1;

        location = Math.abs(location);

        double deg = Math.floor(location);
        double min = Math.floor((location-deg)*60);
        double sec = 3600*(location-deg-min/60);
        return new double[]{sign*deg, min, sec};
    }

    // The sign of the result follows the sign of the degrees part
    private static double deg2Dec(double deg, double min, double sec){
        int sign = (deg>=0)?1:-1;

        return sign*(Math.abs(deg)+(min/60.0)+(sec/3600.0));
    }
    public static double[] latLonDeg2Dec(double lat_deg, double lat_min, double lat_sec,
                                  double lon_deg, double lon_min, double lon_sec){
        // Stays NaN if validate throws on the computed latitude and longitude.
        double[] latLon = {Double.NaN, Double.NaN};
        double lat = deg2Dec(lat_deg, lat_min, lat_sec);
        double lon = deg2Dec(lon_deg, lon_min, lon_sec);
        try {
            coordinateConverter.validate(lat, lon);
            latLon = new double[]{lat, lon};
        }catch (Exception ignored){
        }
        return latLon;
    }
}
