/*
 * Stores geofences in a SQLite table and reads them back, either all at once or filtered by
 * distance from a point. Each public method gets the shared writable database from openDatabase(),
 * then locks on that database object while it queries or changes rows. Incoming JSON is checked by
 * validate(), turned into a GeofenceEntry, and written by toContentValues() together with
 * precomputed sine and cosine values of its latitude and longitude. Rows are turned back into
 * GeofenceEntry objects by cursorToGeofence(). All column names, table names, SQL text and log
 * messages come from the LocationDao.decrypt and LocationDao.StringCipher.decrypt calls.
 */
package com.dorbefen.locationmanager.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.geofence.GeofenceEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceDatabase {
    /**
     * These five keys are used only as the field label passed to MissingFieldException in
     * validate(). The has() checks there compute their own key strings.
     */
    private static String identifierKey = LocationDao.decrypt(LocationDao.StringCipher.decrypt(""));
    private static String latitudeKey = LocationDao.decrypt(LocationDao.StringCipher.decrypt(""));
    private static String longitudeKey = LocationDao.decrypt(LocationDao.StringCipher.decrypt(""));
    private static String radiusKey = LocationDao.decrypt(LocationDao.StringCipher.decrypt(""));
    private static String transitionKey = LocationDao.decrypt(LocationDao.StringCipher.decrypt(""));

    private static GeofenceDatabase instance         = null;
    /**
     * Kilometres, so findNearby divides its metre distance by 1000 before dividing by this value.
     */
    private static long EARTH_RADIUS       = 6371; // km

    /**
     * Converts degrees to radians, for example 180 becomes Math.PI and 90 becomes about 1.5708.
     */
    private static double toRadians(double degrees) { return degrees * Math.PI / 180.0; }

    /**
     * Singleton
     */
    public static GeofenceDatabase getInstance(Context context) {
        // The instance is created lazily, with no lock, from the application context. This keeps a
        // long-lived instance from holding an Activity.
        if (instance == null) {
            instance = new GeofenceDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private Context context;

    private SQLiteDatabase database;

    public GeofenceDatabase(Context ctx) {
        context = ctx;
        openDatabase();
    }

    private GeofenceEntry cursorToGeofence(Cursor cursor) {
        // A stored flag counts as true only when its integer is exactly 1. Any other value,
        // including 2, reads as false.
        boolean notifyOnEntry   = cursor.getInt(cursor.getColumnIndex(LocationDao.decrypt(LocationDao.StringCipher.decrypt(""))))   == 1;
        boolean notifyOnExit    = cursor.getInt(cursor.getColumnIndex(LocationDao.decrypt(LocationDao.StringCipher.decrypt(""))))    == 1;
        boolean notifyOnDwell   = cursor.getInt(cursor.getColumnIndex(LocationDao.decrypt(LocationDao.StringCipher.decrypt(""))))   == 1;

        // Each column is found by name with getColumnIndex, so the order of columns in the row
        // does not matter. Only the order of the constructor arguments does.
        return new GeofenceEntry(
                cursor.getString(cursor.getColumnIndex(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")))),
                cursor.getLong(cursor.getColumnIndex(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")))),
                cursor.getDouble(cursor.getColumnIndex(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")))),
                cursor.getDouble(cursor.getColumnIndex(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")))),
                notifyOnEntry, notifyOnExit, notifyOnDwell,
                cursor.getInt(cursor.getColumnIndex(LocationDao.decrypt(LocationDao.StringCipher.decrypt(""))))
        );
    }

    /**
     * Fails on the first missing required key and stops there. The transition check passes if any
     * one of its three keys is present. The method either returns true or throws, and never
     * returns false.
     */
    private boolean validate(JSONObject location) throws MissingFieldException {
        if (!location.has(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")))) {
            throw new MissingFieldException(this, identifierKey);
        }
        if (!location.has(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")))) {
            throw new MissingFieldException(this, latitudeKey);
        }
        if (!location.has(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")))) {
            throw new MissingFieldException(this, longitudeKey);
        }
        if (!location.has( LocationDao.decrypt(LocationDao.StringCipher.decrypt("")))) {
            throw new MissingFieldException(this, radiusKey);
        }
        if (!location.has( LocationDao.decrypt(LocationDao.StringCipher.decrypt("")))
                && !location.has( LocationDao.decrypt(LocationDao.StringCipher.decrypt("")))
                && !location.has( LocationDao.decrypt(LocationDao.StringCipher.decrypt("")))) {
            throw new MissingFieldException(this, transitionKey);
        }
        return true;
    }

    private ContentValues toContentValues(JSONObject jsonObject) throws MissingFieldException {
        // Validation runs before the GeofenceEntry is built, so an incomplete object is rejected
        // with MissingFieldException before any values are read.
        validate(jsonObject);
        ContentValues values = new ContentValues();

        GeofenceEntry entry = new GeofenceEntry(jsonObject);

        values.put(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")), entry.requestId);
        values.put(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")), entry.radius);
        values.put(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")), entry.latitude);
        // Storing sine and cosine of the latitude and longitude in radians keeps them in step with
        // the sinLat, cosLat, sinLng and cosLng values findNearby computes the same way. For
        // example, latitude 90 stores sine 1 and cosine about 0.
        values.put(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")), Math.sin(toRadians(entry.latitude))); // <-- radians, not degrees.
        values.put(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")), Math.cos(toRadians(entry.latitude)));
        values.put(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")), entry.longitude);
        values.put(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")), Math.sin(toRadians(entry.longitude))); // <-- radians, not degrees.
        values.put(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")), Math.cos(toRadians(entry.longitude)));
        values.put(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")), entry.enterTransition);
        values.put(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")), entry.exitTransition);
        values.put(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")), entry.dwellTransition);
        values.put(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")), entry.loiteringDelay);

        return values;
    }

    /**
     * Reopens only when there is no database or it has been closed. If opening throws
     * SQLiteCantOpenDatabaseException, the error is logged and the old value of database is
     * returned, which may be null.
     */
    private SQLiteDatabase openDatabase() {
        if (database == null || !database.isOpen()) {
            try {
                database = LocationDatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.i(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.e(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")));
                e.printStackTrace();
            }
        }
        return database;
    }

    /**
     * Count the records in db
     */
    public int count() {
        SQLiteDatabase db = openDatabase();
        String countQuery = LocationDao.decrypt(LocationDao.StringCipher.decrypt(""));
        // Locking on the shared SQLiteDatabase object serialises this method with every other
        // method here that locks the same object.
        synchronized (db) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(countQuery, null);
                // return count
                cursor.moveToFirst();
                // Reads the first column of the single result row. The finally block still closes
                // the cursor after this return.
                return cursor.getInt(0);
            } finally {
                // close cursor
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Batch-insert all geofences
     */
    public int insertAll(JSONArray geofences) {
        int inserted = 0;
        SQLiteDatabase db = openDatabase();
        // The whole batch runs inside one transaction. A bad element is logged and skipped inside
        // the loop, and the transaction is still marked successful, so the valid elements are
        // committed even when others fail.
        synchronized (db) {
            db.beginTransaction();
            for (int i = 0; i < geofences.length(); i++) {
                try {
                    JSONObject obj = geofences.getJSONObject(i);
                    ContentValues values = toContentValues(obj);
                    long id = db.insertOrThrow(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")), null, values);
                    // insertOrThrow returns the new row id. Only a positive id is counted in the
                    // returned total.
                    if (id > 0) {
                        TSLog.i(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")) + values.get(LocationDao.decrypt(LocationDao.StringCipher.decrypt(""))));
                        inserted++;
                    }
                } catch (MissingFieldException | SQLiteException | JSONException e) {
                    TSLog.e(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")) + e.getMessage());
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();

            return inserted;
        }
    }

    public List findNearby(double latitude, double longitude, double distance, int limit) {
        List locations = new ArrayList();

        SQLiteDatabase db = openDatabase();
        double sinLat = Math.sin(toRadians(latitude));
        double cosLat = Math.cos(toRadians(latitude));
        double sinLng = Math.sin(toRadians(longitude));
        double cosLng = Math.cos(toRadians(longitude));
        // This turns a distance in metres into the cosine of the angle it spans on a sphere of
        // EARTH_RADIUS km. For example, 1000 m gives 1/6371 ≈ 0.000157 rad, and cos ≈
        // 0.9999999877. A larger distance gives a smaller cosine.
        double maxDistance = Math.cos(((distance/1000) / EARTH_RADIUS ));

        // The query is built by concatenating the numbers into the SQL text instead of passing
        // them as bind arguments. The limit value is appended last.
        String query = LocationDao.decrypt(LocationDao.StringCipher.decrypt(""))
                + sinLat
                + LocationDao.decrypt(LocationDao.StringCipher.decrypt(""))
                + cosLat + LocationDao.decrypt(LocationDao.StringCipher.decrypt(""))
                + cosLng + LocationDao.decrypt(LocationDao.StringCipher.decrypt(""))
                + sinLng + LocationDao.decrypt(LocationDao.StringCipher.decrypt(""))
                + LocationDao.decrypt(LocationDao.StringCipher.decrypt(""))
                + LocationDao.decrypt(LocationDao.StringCipher.decrypt(""))
                + maxDistance
                + LocationDao.decrypt(LocationDao.StringCipher.decrypt(""))
                + limit;

        synchronized(db) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, null);
                // Loop through all rows and add to list.
                while (cursor.moveToNext()) {
                    // Rows are added in the order the query returns them.
                    locations.add(cursorToGeofence(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return locations;
    }

    /**
     * Delete 1 record by identifier
     */
    public boolean removeByIdentifier(String identifier) {
        SQLiteDatabase db = openDatabase();
        synchronized(db) {
            // The identifier is passed as a bind argument, not concatenated into the SQL. delete
            // returns the number of rows it removed.
            int rowCount = db.delete(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")), LocationDao.decrypt(LocationDao.StringCipher.decrypt("")), new String[]{identifier});
            if (rowCount == 1) {
                TSLog.i(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")) + identifier);
            } else if (rowCount == 0) {
                TSLog.w(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")) + identifier);
            } else {
                TSLog.w(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")) + identifier);
            }
            // Returns true only when exactly one row was removed. Zero rows, or more than one,
            // logs a warning and returns false.
            return (rowCount == 1);
        }
    }

    /**
     * Insert a single geofence
     */
    public boolean insert(JSONObject jsonObject) {
        SQLiteDatabase db = openDatabase();
        // The id stays 0 when validation fails, which makes the method return false.
        long id = 0;
        synchronized (db) {
            ContentValues values;
            try {
                // Only MissingFieldException is caught here. A SQLiteException thrown by
                // insertOrThrow leaves this method.
                values = toContentValues(jsonObject);
                id = db.insertOrThrow(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")), null, values);
                TSLog.i(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")) + values.get(LocationDao.decrypt(LocationDao.StringCipher.decrypt(""))));
            } catch (MissingFieldException e) {
                TSLog.e(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")) + e.getMessage());
            }

            return (id > 0);
        }
    }

    /**
     * Remove all geofences
     */
    public boolean removeAll() {
        SQLiteDatabase db = openDatabase();
        synchronized (db) {
            // A null where clause deletes every row in the table, and the result is the number of
            // rows deleted.
            int affected = db.delete(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")), null, null);
            if (affected >= 0) {
                TSLog.i(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")));
            } else {
                TSLog.w(LocationDao.decrypt(LocationDao.StringCipher.decrypt("")));
            }
            // Returns true whenever delete reports zero or more rows, so an already empty table
            // also counts as success.
            return (affected >= 0);
        }
    }

    /**
     * Fetch all geofences
     */
    public List getAll() {
        List geofences = new ArrayList();
        SQLiteDatabase db = openDatabase();
        synchronized(db) {
            Cursor cursor = null;
            try {
                // A non-distinct query with null columns, selection and ordering reads every
                // column of every row, in whatever order SQLite returns them.
                cursor = db.query(false, LocationDao.decrypt(LocationDao.StringCipher.decrypt("")), null, null, null, null, null, null, null);
                while (cursor.moveToNext()) {
                    geofences.add(cursorToGeofence(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return geofences;
        }
    }
}
