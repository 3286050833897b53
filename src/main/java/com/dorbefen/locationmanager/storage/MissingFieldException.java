/*
 * Checked exception whose message is "Missing field: " followed by the field name.
 */
package com.dorbefen.locationmanager.storage;

/**
 * A geofence lacks a required field.
 */
public class MissingFieldException extends Exception {
    public final String field;

    public MissingFieldException(GeofenceDatabase database, String field) {
        super("Missing field: " + field);
        this.field = field;
    }
}
