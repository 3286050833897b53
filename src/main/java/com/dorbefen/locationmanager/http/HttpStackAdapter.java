/*
 * A plain HurlStack, Volley's HttpURLConnection-based stack, that also keeps its owning
 * LocationSyncQueue.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.toolbox.HurlStack;

/**
 * The HTTP stack of the sync queue's request queue.
 */
class HttpStackAdapter extends HurlStack {
    final LocationSyncQueue syncQueue;

    HttpStackAdapter(LocationSyncQueue syncQueue) {
        this.syncQueue = syncQueue;
    }
}
