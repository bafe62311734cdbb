package com.elnorio.abcde.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.elnorio.abcde.Abcde;

/**
 * Keeps one process-wide location in static state. A single shared listener is fed by both the
 * network and GPS providers.
 */
public class LocationService {
    private final static int TWO_MINUTES = 1000 * 60 * 2;
    private static Location where;
    private static LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {

            // A fix replaces where and posts onBetterLocation only when isBetterLocation accepts
            // it. Rejected fixes are dropped without an event.
            if (isBetterLocation(location, where)) {
                where = location;
                Abcde.bus().post(new onBetterLocation());
            }

        }
    };

    public static Location getLocation() {
        return where;
    }

    public static void stop(Context ctx) {
        LocationManager locationManager = (LocationManager) ctx
                .getSystemService(Context.LOCATION_SERVICE);
        // Removes the same static listener that init registered, so updates from both providers
        // stop together.
        locationManager.removeUpdates(locationListener);
    }

    public static double toRad(double n) {
        return n * Math.PI / 180.0;
    }

    // Equirectangular approximation: returns {distance in metres, east and north parts of the unit direction}
    public static double[] distanceFrom(double lat1, double lat2, double lon1, double lon2) {
        // Parameter order is lat1, lat2, lon1, lon2. Example: from 0,0 to 0,0.001 gives delx about
        // 1.745e-5 rad and a distance of about 111.2 m, returned as {111.2, 1, 0}.
        double delx = toRad(lon2) - toRad(lon1);
        double dely = toRad(lat2) - toRad(lat1);
        double A = (toRad(lat2) + toRad(lat1)) / 2;
        // Scaling the east-west offset by the cosine of the mean latitude shrinks longitude steps
        // toward the poles.
        double x = delx * Math.cos(A);
        double y = dely;
        double dist = 6371000*Math.sqrt(x*x + y*y);
        System.err.println("CONVERT: "+lat1+","+lon1+"-->"+lat2+","+lon2+" = "+x+"::"+y+"::"+dist);
        // For two identical points dist is 0, so both direction components come out as NaN.
        // x and y are in radians and dist in metres, so the direction is scaled back to a unit one.
        double result[] = {dist, 6371000*x/dist, 6371000*y/dist};
        return result;
    }

    public static void init(Context ctx, int sec, int metres) {
        LocationManager locationManager = (LocationManager) ctx
                .getSystemService(Context.LOCATION_SERVICE);

        // sec is turned into milliseconds as an int, so it wraps above 2147483 seconds.
        locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, sec * 1000, metres,
                locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                sec * 1000, metres, locationListener);
        Location g = null, n = null;
        n = locationManager
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        g = locationManager
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // The network fix is used only when it beats the GPS fix. Otherwise the GPS fix is taken,
        // even if it is null.
        if (n != null && isBetterLocation(n, g)) {
            where = n;
        } else {
            where = g;
        }
        // Falls back to 0,0 so getLocation does not return null after init. This fallback has time
        // 0, so any real fix counts as significantly newer and replaces it.
        if(where==null) {
            where = new Location("default");
            where.setLatitude(0d);
            where.setLongitude(0d);
        }
    }

    /**
     * Determines whether one Location reading is better than the current
     * Location fix
     *
     * @param location
     *            The new Location that you want to evaluate
     * @param currentBestLocation
     *            The current Location fix, to which you want to compare the new
     *            one
     * @return true if the new Location is better, based on recency and accuracy.
     */
    protected static boolean isBetterLocation(Location location,
                                              Location currentBestLocation) {
        boolean result = false;

        if (currentBestLocation == null) {
            // A new location is always better than no location
            result = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // TWO_MINUTES is 120000 ms.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location,
            // use the new location
            if (isSignificantlyNewer) {
                result = true;
                // If the new location is more than two minutes older, it must
                // be worse
            } else if (isSignificantlyOlder) {
                result = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
                        .getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // A fix more than 200 m worse is rejected unless it is over two minutes newer.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(
                        location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness
                // and accuracy
                if (isMoreAccurate) {
                    result = true;
                } else if (isNewer && !isLessAccurate) {
                    result = true;
                } else if (isNewer && !isSignificantlyLessAccurate
                        && isFromSameProvider) {
                    result = true;
                }
            }
        }
        return result;
    }

    /** Checks whether two providers are the same */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        return provider1 == null ? provider2 == null : provider1
                .equals(provider2);
    }

    public static class onBetterLocation {
    }
}
