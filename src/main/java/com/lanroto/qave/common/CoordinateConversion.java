package com.lanroto.qave.common;

import java.util.Locale;

/**
 * Converts WGS84 latitude/longitude in decimal degrees to UTM and back. The UTM text is the zone
 * number, the latitude band letter, the easting and the northing in metres to a decimetre,
 * separated by spaces, e.g. "34 U 428333.6 5539109.8" for 50 N 20 E. utm2LatLon reads that text
 * back; it also takes the zone joined to the band ("34U 428333.6 5539109.8"), lower-case bands,
 * whole metres and decimal commas. The projection uses Krüger's series to the sixth order of the
 * third flattening, which is accurate to well under a millimetre inside a zone.
 */
public class CoordinateConversion {

    // WGS84 ellipsoid and the UTM constants
    private static final double A = 6378137.0;
    private static final double F = 1 / 298.257223563;
    private static final double K0 = 0.9996;
    private static final double FALSE_EASTING = 500000.0;
    private static final double FALSE_NORTHING_SOUTH = 10000000.0;
    // Bands from 80 S northwards, 8 degrees each (X takes 12), without I and O
    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";

    private static final double E = Math.sqrt(F * (2 - F)); // first eccentricity
    private static final double N = F / (2 - F); // third flattening
    private static final double RECTIFYING_RADIUS;
    private static final double[] ALPHA; // Krüger coefficients, geographic to projected
    private static final double[] BETA; // Krüger coefficients, projected to geographic

    static {
        double n2 = N * N, n3 = n2 * N, n4 = n3 * N, n5 = n4 * N, n6 = n5 * N;
        RECTIFYING_RADIUS = A / (1 + N) * (1 + n2 / 4 + n4 / 64 + n6 / 256);
        ALPHA = new double[]{
                N / 2 - 2 * n2 / 3 + 5 * n3 / 16 + 41 * n4 / 180 - 127 * n5 / 288 + 7891 * n6 / 37800,
                13 * n2 / 48 - 3 * n3 / 5 + 557 * n4 / 1440 + 281 * n5 / 630 - 1983433 * n6 / 1935360,
                61 * n3 / 240 - 103 * n4 / 140 + 15061 * n5 / 26880 + 167603 * n6 / 181440,
                49561 * n4 / 161280 - 179 * n5 / 168 + 6601661 * n6 / 7257600,
                34729 * n5 / 80640 - 3418889 * n6 / 1995840,
                212378941 * n6 / 319334400
        };
        BETA = new double[]{
                N / 2 - 2 * n2 / 3 + 37 * n3 / 96 - n4 / 360 - 81 * n5 / 512 + 96199 * n6 / 604800,
                n2 / 48 + n3 / 15 - 437 * n4 / 1440 + 46 * n5 / 105 - 1118711 * n6 / 3870720,
                17 * n3 / 480 - 37 * n4 / 840 - 209 * n5 / 4480 + 5569 * n6 / 90720,
                4397 * n4 / 161280 - 11 * n5 / 504 - 830251 * n6 / 7257600,
                4583 * n5 / 161280 - 108847 * n6 / 3991680,
                20648693 * n6 / 638668800
        };
    }

    /**
     * Throws IllegalArgumentException unless latitude is within -90..90 and longitude within
     * -180..180 (NaN is refused as well).
     */
    public void validate(double latitude, double longitude) {
        if (!(latitude >= -90.0 && latitude <= 90.0)) {
            throw new IllegalArgumentException("Latitude out of range: " + latitude);
        }
        if (!(longitude >= -180.0 && longitude <= 180.0)) {
            throw new IllegalArgumentException("Longitude out of range: " + longitude);
        }
    }

    /**
     * For example 50.0, 20.0 gives "34 U 428333.6 5539109.8". The zone follows the Norway and
     * Svalbard exceptions. Positions beyond the UTM limits (84 N, 80 S) are still projected in
     * their zone and get band X or C.
     */
    public String latLon2UTM(double latitude, double longitude) {
        validate(latitude, longitude);

        int zone = zoneNumber(latitude, longitude);
        char band = bandLetter(latitude);

        double phi = Math.toRadians(latitude);
        double lambda = Math.toRadians(longitude - centralMeridian(zone));

        // Conformal latitude as its tangent
        double tau = Math.tan(phi);
        double sigma = Math.sinh(E * atanh(E * tau / Math.sqrt(1 + tau * tau)));
        double tauPrime = tau * Math.sqrt(1 + sigma * sigma) - sigma * Math.sqrt(1 + tau * tau);

        // Gauss-Schreiber transverse Mercator on the sphere
        double cosLambda = Math.cos(lambda);
        double xiPrime = Math.atan2(tauPrime, cosLambda);
        double etaPrime = asinh(Math.sin(lambda)
                / Math.sqrt(tauPrime * tauPrime + cosLambda * cosLambda));

        // Krüger series to the ellipsoid
        double xi = xiPrime;
        double eta = etaPrime;
        for (int j = 1; j <= ALPHA.length; j++) {
            xi += ALPHA[j - 1] * Math.sin(2 * j * xiPrime) * Math.cosh(2 * j * etaPrime);
            eta += ALPHA[j - 1] * Math.cos(2 * j * xiPrime) * Math.sinh(2 * j * etaPrime);
        }

        double easting = FALSE_EASTING + K0 * RECTIFYING_RADIUS * eta;
        double northing = K0 * RECTIFYING_RADIUS * xi;
        if (latitude < 0) {
            northing += FALSE_NORTHING_SOUTH;
        }

        return String.format(Locale.ROOT, "%d %c %.1f %.1f", zone, band, easting, northing);
    }

    /**
     * Reads the text written by latLon2UTM and returns {latitude, longitude}. Bands C to M are
     * south of the equator, N to X north of it. Throws IllegalArgumentException on anything else.
     */
    public double[] utm2LatLon(String utm) {
        if (utm == null) {
            throw new IllegalArgumentException("No UTM text");
        }
        String[] parts = utm.trim().toUpperCase(Locale.ROOT).split("\\s+");
        // "34U 448251 5411932" is read like "34 U 448251 5411932".
        if (parts.length == 3 && parts[0].length() > 1
                && Character.isLetter(parts[0].charAt(parts[0].length() - 1))) {
            String zoneBand = parts[0];
            parts = new String[]{
                    zoneBand.substring(0, zoneBand.length() - 1),
                    zoneBand.substring(zoneBand.length() - 1),
                    parts[1],
                    parts[2]
            };
        }
        if (parts.length != 4 || parts[1].length() != 1 || BANDS.indexOf(parts[1].charAt(0)) < 0) {
            throw new IllegalArgumentException("Not a UTM position: " + utm);
        }

        int zone;
        double easting, northing;
        try {
            zone = Integer.parseInt(parts[0]);
            easting = Double.parseDouble(parts[2].replace(',', '.'));
            northing = Double.parseDouble(parts[3].replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a UTM position: " + utm, e);
        }
        if (zone < 1 || zone > 60 || Double.isNaN(easting) || Double.isInfinite(easting)
                || Double.isNaN(northing) || Double.isInfinite(northing)) {
            throw new IllegalArgumentException("Not a UTM position: " + utm);
        }
        boolean south = parts[1].charAt(0) < 'N';

        double xi = (northing - (south ? FALSE_NORTHING_SOUTH : 0)) / (K0 * RECTIFYING_RADIUS);
        double eta = (easting - FALSE_EASTING) / (K0 * RECTIFYING_RADIUS);

        // Krüger series back to the sphere
        double xiPrime = xi;
        double etaPrime = eta;
        for (int j = 1; j <= BETA.length; j++) {
            xiPrime -= BETA[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
            etaPrime -= BETA[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
        }

        double sinhEtaPrime = Math.sinh(etaPrime);
        double cosXiPrime = Math.cos(xiPrime);
        double tauPrime = Math.sin(xiPrime)
                / Math.sqrt(sinhEtaPrime * sinhEtaPrime + cosXiPrime * cosXiPrime);
        double lambda = Math.atan2(sinhEtaPrime, cosXiPrime);

        double latitude;
        if (Double.isInfinite(tauPrime)) {
            latitude = Math.signum(tauPrime) * 90.0;
        } else {
            latitude = Math.toDegrees(Math.atan(tauFromConformal(tauPrime)));
        }
        double longitude = centralMeridian(zone) + Math.toDegrees(lambda);
        if (longitude > 180.0) {
            longitude -= 360.0;
        } else if (longitude < -180.0) {
            longitude += 360.0;
        }

        validate(latitude, longitude);
        return new double[]{latitude, longitude};
    }

    /**
     * Newton's method for the tangent of the geodetic latitude whose conformal latitude has the
     * tangent tauPrime.
     */
    private static double tauFromConformal(double tauPrime) {
        double e2 = E * E;
        double tau = tauPrime;
        for (int i = 0; i < 20; i++) {
            double sqrt1Tau2 = Math.sqrt(1 + tau * tau);
            double sigma = Math.sinh(E * atanh(E * tau / sqrt1Tau2));
            double tauPrimeI = tau * Math.sqrt(1 + sigma * sigma) - sigma * sqrt1Tau2;
            double delta = (tauPrime - tauPrimeI) / Math.sqrt(1 + tauPrimeI * tauPrimeI)
                    * (1 + (1 - e2) * tau * tau) / ((1 - e2) * sqrt1Tau2);
            tau += delta;
            if (Math.abs(delta) <= 1e-12 * Math.max(1.0, Math.abs(tau))) {
                break;
            }
        }
        return tau;
    }

    private static int zoneNumber(double latitude, double longitude) {
        int zone = (int) Math.floor((longitude + 180.0) / 6.0) + 1;
        if (zone > 60) {
            zone = 60; // longitude 180 belongs to the last zone
        }
        // South-west Norway: zone 32V is widened to 3 E
        if (latitude >= 56.0 && latitude < 64.0 && longitude >= 3.0 && longitude < 12.0) {
            zone = 32;
        }
        // Svalbard: zones 31X, 33X, 35X and 37X are widened, 32X, 34X and 36X are not used
        if (latitude >= 72.0 && latitude < 84.0 && longitude >= 0.0 && longitude < 42.0) {
            if (longitude < 9.0) {
                zone = 31;
            } else if (longitude < 21.0) {
                zone = 33;
            } else if (longitude < 33.0) {
                zone = 35;
            } else {
                zone = 37;
            }
        }
        return zone;
    }

    private static char bandLetter(double latitude) {
        int index = (int) Math.floor((latitude + 80.0) / 8.0);
        index = Math.max(0, Math.min(BANDS.length() - 1, index));
        return BANDS.charAt(index);
    }

    private static double centralMeridian(int zone) {
        return zone * 6.0 - 183.0;
    }

    private static double atanh(double x) {
        return 0.5 * Math.log((1 + x) / (1 - x));
    }

    private static double asinh(double x) {
        // Written for |x| so that large negative values keep their precision
        return Math.signum(x) * Math.log(Math.abs(x) + Math.sqrt(x * x + 1));
    }
}
