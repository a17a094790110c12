/*
 * Unit and coordinate helpers: dp to px through a shared DisplayMetrics, metres to feet, and
 * decimal degrees to and from degree/minute/second. UTM and lat/lon conversion goes through one
 * shared CoordinateConversion, and failures come back as a NaN pair.
 */
package com.lanroto.qave.common;

import android.util.DisplayMetrics;
import android.util.TypedValue;

public class Units {
    private final static double FEET = 3.28084;
    /**
     * Must be set before toPx is called; for example toPx(16) at density 2 gives 32.
     */
    public static DisplayMetrics displayMetrics;
    private static CoordinateConversion coordinateConverter = new CoordinateConversion();

    public static double toRadians(double deg) {
        return Math.toRadians(deg);
    }
    public static int toPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }
    public static double[] utm2LatLon(String utm) {
        double[] result = {Double.NaN, Double.NaN};
        try {
            // Any exception from the converter leaves {NaN, NaN}, so callers test for NaN instead
            // of catching.
            result = coordinateConverter.utm2LatLon(utm);
        }catch (Exception e){}
        return result;
    }
    public static String latLon2UTM(double lat, double lon) {
        return coordinateConverter.latLon2UTM(lat, lon);
    }
    /** Converts decimal degree representation of lon/lat coordinates to degree/minute/second */
    public static double[] dec2Deg(double degree) {
        double sign = (degree < 0) ? -1 : 1;
        degree = Math.abs(degree);
        double deg = Math.floor(degree);
        double fraction = degree - deg;
        double min = Math.floor(fraction * 60);
        // Example: -12.5 gives {-12, 30, 0}; -0.5 gives {-0.0, 30, 0}, and deg2Dec reads that
        // negative zero back through copySign.
        return new double[] { sign * deg, min, (fraction - min / 60) * 3600 };
    }
    /** Converts degree/minute/second representation of lon/lat coordinates to decimal degrees */
    private static double deg2Dec(double deg, double min, double sec) {
        // The sign comes from the degrees alone, -0 included; minutes and seconds are added to its
        // absolute value, e.g. (-12, 30, 0) gives -12.5 and (-0, 30, 0) gives -0.5.
        double sign = Math.copySign(1, deg);
        double dec =  Math.abs(deg) + min / 60 + sec / 3600;
        return sign * dec;
    }
    public static double[] latLonDeg2Dec(double deg1, double min1, double sec1, double deg2, double min2, double sec2) {
        double[] noValue = { Double.NaN, Double.NaN };
        double n = deg2Dec(deg1, min1, sec1);
        double e = deg2Dec(deg2, min2, sec2);
        try {
            // n comes from the first triple and e from the second; any exception from validate
            // returns {NaN, NaN} instead.
            coordinateConverter.validate(n, e);
            return new double[] {n, e};
        } catch (Exception ex){}
        return noValue;
    }
    public static double toFeet(double meters) {
        return meters * FEET;
    }
}
