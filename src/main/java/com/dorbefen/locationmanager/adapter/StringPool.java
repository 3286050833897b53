/*
 * Returns its argument unchanged; the extra keys in BackgroundGeolocation pass through it.
 */
package com.dorbefen.locationmanager.adapter;

class StringPool {
    static String get(String s) {
        return s;
    }
}
