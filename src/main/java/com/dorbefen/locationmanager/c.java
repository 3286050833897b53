/*
 * Returns its argument unchanged, applied to b.error's result in LocationService.
 */
package com.dorbefen.locationmanager;

class c {
    static String success(String s) {
        return s;
    }
}
