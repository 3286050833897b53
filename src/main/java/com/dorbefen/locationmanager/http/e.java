/*
 * Returns its argument unchanged, with no other effect.
 */
package com.dorbefen.locationmanager.http;

class e {
    static String a(String s) {
        return s;
    }
}
