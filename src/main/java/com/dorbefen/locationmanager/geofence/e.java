/*
 * Returns its argument unchanged, with no other effect.
 */
package com.dorbefen.locationmanager.geofence;

class e {
    static String run(String s) {
        return s;
    }
}
