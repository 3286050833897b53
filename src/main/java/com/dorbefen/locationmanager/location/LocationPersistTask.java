/*
 * Stores either one location or a list of locations through the DAO, capped by the
 * persisted-record limit. It then triggers a sync when auto-sync is on, a URL is set and the
 * stored count has reached the threshold.
 */
package com.dorbefen.locationmanager.location;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.http.LocationSyncQueue;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.storage.LocationDao;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

class LocationPersistTask implements Runnable {
    final TSLocationManager manager;

    private JSONObject location;
    private List locations;

    public LocationPersistTask(TSLocationManager manager, JSONObject location) {
        this.manager = manager;
        this.location = location;
    }

    public LocationPersistTask (TSLocationManager manager, List locations) {
        this.manager = manager;
        this.locations = locations;
    }

    @Override
    public void run() {
        LocationDao dao = BackgroundGeolocation.getLocationDAO(manager.context);
        int maxRecords = Settings.getMaxRecordsToPersist();

        // Each constructor sets only one of the two fields. A single location wins if both are
        // somehow set.
        if (location != null) { // <-- Single location
            dao.insertLocation(location, maxRecords);
        } else if (locations != null) {	// <-- Array of locations
            Iterator it = locations.iterator();
            while(it.hasNext()) {
                JSONObject l = (JSONObject)it.next();
                dao.insertLocation(l, maxRecords);
            }
        }
        if (Settings.getAutoSync()) {
            if (Settings.getUrl() == null) {return;}

            Integer threshold = Settings.getAutoSyncThreshold();
            // A threshold of zero or less syncs after every persist. With a threshold of 5 and 3
            // stored records, the method returns without syncing.
            if (threshold > 0) {
                if (dao.count() < threshold) { return; }
            }
            LocationSyncQueue.getInstance(manager.context).sync();
        }
    }


}
