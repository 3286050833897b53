// Stand-in for Play Services' activity recognition (a device). It keeps the PendingIntent that the
// library registers for activity updates and delivers nothing.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityRecognition {
    public static final Api ActivityRecognitionApi = new Api();

    public static class Api {
        private PendingIntent target;

        /**
         * Unlike the real API, this stub ignores the client and interval.
         */
        public synchronized void requestActivityUpdates(GoogleApiClient client, long intervalMillis, PendingIntent intent) {
            target = intent;
        }

        public synchronized void removeActivityUpdates(GoogleApiClient client, PendingIntent intent) {
            if (intent.equals(target)) {
                target = null;
            }
        }
    }
}
