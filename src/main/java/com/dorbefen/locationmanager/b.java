/*
 * Returns its argument unchanged; LocationService's alarm actions pass through it.
 */
package com.dorbefen.locationmanager;

class b {
    static String error(String s) {
        return s;
    }
}
