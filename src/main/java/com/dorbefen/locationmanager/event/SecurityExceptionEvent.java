/*
 * Pairs a caught SecurityException with an int action code for bus subscribers.
 */
package com.dorbefen.locationmanager.event;

public class SecurityExceptionEvent {
    public final SecurityException exception;
    public final int action;

    public SecurityExceptionEvent(SecurityException exception, int action) {
        this.exception = exception;
        this.action = action;
    }
}
