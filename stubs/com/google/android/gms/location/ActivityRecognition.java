// Stand-in for Play Services' activity recognition (a device). It keeps the registered
// PendingIntent; a result handed to setMockActivity reaches it as ActivityRecognitionResult extras.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityRecognition {
    public static final Api ActivityRecognitionApi = new Api();

    public static class Api {
        private PendingIntent target;

        public synchronized void requestActivityUpdates(GoogleApiClient client, long intervalMillis, PendingIntent intent) {
            target = intent;
        }

        public synchronized void removeActivityUpdates(GoogleApiClient client, PendingIntent intent) {
            if (intent.equals(target)) {
                target = null;
            }
        }

        public void setMockActivity(GoogleApiClient client, ActivityRecognitionResult result) {
            PendingIntent to;
            synchronized (this) {
                to = target;
            }
            if (to != null) {
                Intent fillIn = new Intent();
                result.writeTo(fillIn);
                FusedLocationProviderApi.send(client, to, fillIn);
            }
        }
    }
}
