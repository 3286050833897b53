/*
 * Immutable on/off flag for the schedule; its two static helpers return their argument unchanged.
 */
package com.dorbefen.locationmanager.scheduler;

/**
 * Posted when the schedule turns tracking on or off.
 */
public class ScheduleEvent {
    private final boolean enabled;

    public ScheduleEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    static String decode(String s) {
        return s;
    }

    static String unscramble(String s) {
        return s;
    }
}
