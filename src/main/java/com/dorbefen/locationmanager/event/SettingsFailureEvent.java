/*
 * Bus event carrying the message of a settings failure.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    public final String message;

    public SettingsFailureEvent(String message) {
        this.message = message;
    }
}
