// Stand-in for Play Services' GeofencingRequest and its Builder.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;

    final List<Geofence> geofences = new ArrayList<>();

    public static final class Builder {
        private final GeofencingRequest request = new GeofencingRequest();

        /**
         * The initial trigger is dropped in this stub.
         */
        public Builder setInitialTrigger(int trigger) { return this; }
        public Builder addGeofence(Geofence geofence) { request.geofences.add(geofence); return this; }
        public GeofencingRequest build() { return request; }
    }
}
