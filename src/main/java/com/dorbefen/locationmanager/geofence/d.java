/*
 * Returns its argument unchanged, with no other effect.
 */
package com.dorbefen.locationmanager.geofence;

class d {
    static String run(String s) {
        return s;
    }
}
