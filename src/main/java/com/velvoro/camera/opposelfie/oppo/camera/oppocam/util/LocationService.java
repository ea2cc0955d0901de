/*
 * Feeds the shared static CameraSettings.lastLocation from the system LocationManager. init seeds
 * that field with the newest cached fix, and requestLocation registers this object for live
 * updates. onLocationChanged then overwrites the field on the main thread until destory removes
 * the registration. requestLocation and checkLocationSettings call init themselves when it has not
 * run yet.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;

/**
 * Keeps CameraSettings.lastLocation up to date for geotagging pictures, from the network and GPS
 * providers, and sends the user to the location settings when both are off.
 */
public class LocationService implements LocationListener {

    /**
     * Both limits are passed to requestLocationUpdates: at most one update a minute, and only
     * after a move of 50 m or more.
     */
    private static final long MIN_TIME_MS = 60_000L;
    private static final float MIN_DISTANCE_M = 50f;

    private final Context context;
    private LocationManager locationManager;

    public LocationService(Context context) {
        this.context = context;
    }

    /**
     * Gets the system location service and takes the last known position as a start.
     */
    public void init() {
        // When no location service exists, locationManager stays null. The update methods then do
        // nothing, and checkLocationSettings treats location as off.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        try {
            // Both cached fixes are compared by getTime, so the newer one wins. For example, a GPS
            // fix at time 1000 loses to a network fix at 2000.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.getAllProviders().contains(provider)) {
                    Location last = locationManager.getLastKnownLocation(provider);
                    // The comparison is also made against the value already stored, so an older
                    // cached fix never replaces a newer one.
                    if (last != null && isNewer(last)) {
                        CameraSettings.lastLocation = last;
                    }
                }
            }
        } catch (SecurityException e) {
            // Without location permission the call throws. The error is only logged, and the
            // stored location is left as it was.
            Logger.error("LocationService no permission : " + e);
        }
    }

    /**
     * Starts location updates from every enabled provider.
     */
    public void requestLocation() {
        if (locationManager == null) {
            init();
        }
        if (locationManager == null) {
            return;
        }
        try {
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                // A provider gets a request only if the device has it and it is switched on, with
                // network registered before GPS.
                if (locationManager.getAllProviders().contains(provider) && locationManager.isProviderEnabled(provider)) {
                    // Using the main looper makes the callbacks arrive on the main thread, even
                    // when this method is called from a thread without a looper.
                    locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            Logger.error("LocationService no permission : " + e);
        }
    }

    /**
     * Starts updates when a provider is on; otherwise opens the system location settings.
     */
    public void checkLocationSettings() {
        if (locationManager == null) {
            init();
        }
        // Location counts as on when at least one of the two providers is enabled; a missing
        // manager counts as off.
        boolean enabled = locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        if (enabled) {
            requestLocation();
            return;
        }
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // A context that is not an Activity can only start the settings screen in a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("LocationService no location settings screen");
        }
    }

    /**
     * Stops the updates.
     */
    public void destory() {
        if (locationManager != null) {
            // This one call removes this listener from every provider it was registered with.
            locationManager.removeUpdates(this);
        }
    }

    private static boolean isNewer(Location location) {
        // When nothing is stored yet, any fix counts as newer.
        return CameraSettings.lastLocation == null || location.getTime() > CameraSettings.lastLocation.getTime();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // Unlike init, live updates replace the stored location without checking its time.
            CameraSettings.lastLocation = location;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
