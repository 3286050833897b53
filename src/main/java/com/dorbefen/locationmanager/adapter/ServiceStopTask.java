/*
 * Disables tracking in Settings, stops the geofence manager, then stops the background service if
 * an intent was kept from starting it, and drops that intent.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.settings.Settings;

class ServiceStopTask implements Runnable {
    final BackgroundGeolocation geolocation;

    ServiceStopTask(BackgroundGeolocation geolocation) {
        this.geolocation = geolocation;
    }
    @Override
    public void run() {
        // The enabled flag is cleared before any component is stopped.
        Settings.setEnabled(false);
        //Stop the geofence proximity service
        geolocation.geofenceManager.stop();

        // Stop the service.
        if (geolocation.serviceIntent != null) {
            geolocation.context.stopService(geolocation.serviceIntent);
        }
        geolocation.serviceIntent = null;
    }
}
