/*
 * Uploads stored location records to the configured HTTP endpoint through a Volley queue, either
 * one record per request or in batches. sync starts a run. Each success deletes the sent records
 * from the DAO, adds them to pendingLocations and requests the next record or batch, until none
 * remain and finishSync passes the collected JSON to the callback. A failure marks the records not
 * sent, and handleError ends the run and reports the error. The syncing flag blocks a second run
 * while one is active.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.storage.LocationDao;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocationSyncQueue {

    private static final String TAG = e.a(d.onResponse(""));
    private static LocationSyncQueue instance = null;
    private Context context;
    private RequestQueue requestQueue;
    /**
     * Records confirmed sent during the current run, in send order; finishSync returns them and
     * clears the list.
     */
    private List<LocationRecord> pendingLocations = new ArrayList<>();
    /**
     * True from sync until finishSync or handleError; while it is set, further sync calls return
     * at once.
     */
    private Boolean syncing = false;
    private TSCallback callback;

    /**
     * Creates the shared instance on first call, keeping the application context rather than the
     * caller's context.
     */
    public static LocationSyncQueue getInstance(Context context) {
        if (instance == null) {
            instance = new LocationSyncQueue(context.getApplicationContext());
        }
        return instance;
    }

    public LocationSyncQueue(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(this.context, new HttpStackAdapter(this));
    }

    /**
     * Start sync task and report its result to the given callback
     */
    public void syncWithCallback(TSCallback callback) {
        // If a run is already active, sync returns early but the new callback stays set, so it
        // receives that run's result.
        this.callback = callback;
        sync();
    }

    /**
     * Start sync task
     */
    public void sync() {
        if (syncing) {
            TSLog.log(e.a(d.onResponse("")));
            return;
        }
        syncing = true;

        // Read once per run: the success handlers call syncNext or syncBatch directly, so a run
        // keeps the mode it started with.
        if(Settings.getBatchSync()) {
            syncBatch();
        } else {
            syncNext();
        }
    }

    private void syncNext() {
        // A null record means the store is empty, which completes the run.
        LocationRecord record = BackgroundGeolocation.getLocationDAO(context).takeFirst();
        if (record != null) {
            HttpRequest request = buildRequest(record);
            requestQueue.add(request);
        } else {
            finishSync();
        }
    }

    private void syncBatch() {
        LocationDao dao = BackgroundGeolocation.getLocationDAO(context);
        // At most the configured batch size is fetched; an empty list completes the run.
        List<LocationRecord> records = dao.getBatch(Settings.getMaxBatchSize());
        if (records.size() > 0) {
            HttpRequest request = buildBatchRequest(records);
            requestQueue.add(request);
        } else {
            finishSync();
        }
    }


    /**
     * Build http request for a single location
     */
    private HttpRequest buildRequest(LocationRecord record) {
        TSLog.i(e.a(d.onResponse("")) + record.id);
        HttpRequest request = null;
        try {
            // The record's JSON is attached to the configured params under one fixed key, next to
            // any other configured params.
            JSONObject params = Settings.getParams();
            params.put(e.a(d.onResponse("")), record.json);
            request = new HttpRequest(
                    Settings.getHttpMethod(),
                    Settings.getUrl(),
                    params,
                    Settings.getHeaders(),
                    new JsonResponseListener(this, record),
                    new RecordErrorListener(this, record)
            );
            // Replaces the URL tag set in the HttpRequest constructor, so every request from this
            // queue carries the queue itself as its tag.
            request.setTag(this);

        } catch (org.json.JSONException e) {
            e.printStackTrace();
        };

        return request;
    }

    /**
     * Build http batch sync request
     */
    private HttpRequest buildBatchRequest(List<LocationRecord> records) {
        TSLog.boxRow(e.a(d.onResponse("")));

        JSONArray data = new JSONArray();
        for (LocationRecord record : records) {
            data.put(record.json);
        }

        HttpRequest request = null;
        try {
            JSONObject params = Settings.getParams();
            params.put(e.a(d.onResponse("")), data);
            request = new HttpRequest(
                    Settings.getHttpMethod(),
                    Settings.getUrl(),
                    params,
                    Settings.getHeaders(),
                    new BatchSuccessListener(this, records),
                    new BatchErrorListener(this, records)
            );
            request.setTag(this);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        };
        return request;
    }



    /**
     * Example: three records sent one by one, followed by an empty store, give the callback an
     * array of those three JSON objects in send order.
     */
    private void finishSync() {
        JSONArray result = new JSONArray();
        for (LocationRecord record : pendingLocations) {
            result.put(record.json);
        }
        syncing = false;
        pendingLocations.clear();

        if (callback != null) {
            callback.success(result);
            callback = null;
        }
    }

    public boolean isSyncing() {
        return syncing;
    }

    public boolean hasNetworkConnection() {
        ConnectivityManager  connectivityManager = (ConnectivityManager) context.getSystemService(e.a(d.onResponse("")));
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Batch sync success/fail handler
     */
    private void handleBatchResult(Boolean success, List<LocationRecord> records) {
        LocationDao dao = BackgroundGeolocation.getLocationDAO(context);
        if (success) {
            for (LocationRecord record : records) {
                pendingLocations.add(record);
            }
            // Deleting before syncBatch means the next batch query runs only after the sent
            // records are removed.
            dao.deleteList(records);
            syncBatch();

        } else {
            dao.markListNotSent(records);
        }
    }

    /**
     * Sync one-at-a-time success/fail handler
     */
    private void handleSingleResult(Boolean success, LocationRecord record) {
        LocationDao dao = BackgroundGeolocation.getLocationDAO(context);
        if (success) {
            pendingLocations.add(record);
            dao.deleteEntry(record);
            syncNext();
        } else {
            dao.markNotSent(record);
        }
    }

    /**
     * Ends the run and reports a failed request to EventBus and to the callback.
     */
    private void handleError(VolleyError error) {
        syncing = false;
        String errorString = error.getMessage();
        int statusCode = 0;
        byte[] data = null;
        // Without a network response, as on a timeout, the status stays 0 and the body stays
        // empty.
        if (error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
            data = error.networkResponse.data;
        }
        HttpResponse response = new HttpResponse(statusCode, data);
        // With no exception message, the response body is used instead, cut to its first 500
        // characters; a 1200-character body yields characters 0 to 499.
        if (errorString == null) {
            errorString = response.responseText;
            if (errorString.length() > 500) {
                errorString = errorString.substring(0, 500);
            }
        }
        EventBus.getDefault().post(response);
        if (callback != null) {
            callback.error(errorString);
            callback = null;
        }
        Log.i(e.a(d.onResponse("")), e.a(d.onResponse("")));
        Log.i(e.a(d.onResponse("")), e.a(d.onResponse("")) + statusCode);
        Log.i(e.a(d.onResponse("")), e.a(d.onResponse("")) + errorString);
        Log.i(e.a(d.onResponse("")), e.a(d.onResponse("")) + error.toString());
        Log.i(e.a(d.onResponse("")), e.a(d.onResponse("")));
    }



    /**
     * Success listener for a single-record request; the response body is ignored, and any success
     * deletes the record and continues the run.
     */
    private class JsonResponseListener implements Response.Listener<JSONObject> {
        LocationSyncQueue syncQueue;
        LocationRecord record;

        JsonResponseListener(LocationSyncQueue syncQueue, LocationRecord record) {
            this.syncQueue = syncQueue;
            this.record = record;
        }
        public void onResponse(JSONObject result) {
            syncQueue.handleSingleResult(true, record);
        }
    }

    private class RecordErrorListener implements Response.ErrorListener {
        LocationSyncQueue syncQueue;
        LocationRecord record;

        RecordErrorListener(LocationSyncQueue syncQueue, LocationRecord record) {
            this.syncQueue = syncQueue;
            this.record = record;
        }
        /**
         * The record is marked not sent before handleError clears the syncing flag and notifies
         * the callback.
         */
        public void onErrorResponse(VolleyError error) {
            syncQueue.handleSingleResult(false, record);
            syncQueue.handleError(error);
        }
    }

    /**
     * Batch counterpart of the single-record listener; it also ignores the response body.
     */
    private class BatchSuccessListener implements Response.Listener<JSONObject> {
        LocationSyncQueue syncQueue;
        List<LocationRecord> records;

        BatchSuccessListener(LocationSyncQueue syncQueue, List<LocationRecord> records) {
            this.syncQueue = syncQueue;
            this.records = records;
        }
        public void onResponse(JSONObject response) {
            syncQueue.handleBatchResult(true, records);
        }
    }

    private class BatchErrorListener implements Response.ErrorListener {
        LocationSyncQueue syncQueue;
        List<LocationRecord> records;

        BatchErrorListener(LocationSyncQueue syncQueue, List<LocationRecord> records) {
            this.syncQueue = syncQueue;
            this.records = records;
        }
        public void onErrorResponse(VolleyError error) {
            syncQueue.handleBatchResult(false, records);
            syncQueue.handleError(error);
        }
    }

}
