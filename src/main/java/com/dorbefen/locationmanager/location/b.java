/*
 * Returns its argument unchanged; its result is usually handed on to a.run.
 */
package com.dorbefen.locationmanager.location;

public class b {
    public static String a(String s) {
        return s;
    }
}
