/*
 * Fieldless marker event; its type alone carries the signal.
 */
package com.dorbefen.locationmanager.event;

public class StartedEvent {
}
