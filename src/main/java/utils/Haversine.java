/*
 * Computes the great-circle distance in kilometres between two points given in degrees, using the
 * haversine formula and a mean Earth radius.
 */
package utils;

public class Haversine {
    private static final int EARTH_RADIUS = 6371; // Approx Earth radius in KM

    public static double distance(double startLat, double startLong,
                                  double endLat, double endLong) {

        double dLat = Math.toRadians((endLat - startLat));
        double dLong = Math.toRadians((endLong - startLong));

        startLat = Math.toRadians(startLat);
        endLat = Math.toRadians(endLat);

        double a = haversin(dLat) + Math.cos(startLat) * Math.cos(endLat) * haversin(dLong);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        // One degree of latitude along a meridian gives about 111.19 km.
        return EARTH_RADIUS * c;
    }

    public static double haversin(double val) {
        // sin²(x/2), always between 0 and 1.
        return Math.pow(Math.sin(val / 2), 2);
    }
}
