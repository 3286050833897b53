/*
 * Returns its argument unchanged; keys and actions across the library pass through it.
 */
package com.dorbefen.locationmanager.location;

public class a {
    public static String run(String s) {
        return s;
    }
}
