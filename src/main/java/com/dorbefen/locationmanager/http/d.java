/*
 * Returns its argument unchanged, with no other effect.
 */
package com.dorbefen.locationmanager.http;

class d {
    static String onResponse(String s) {
        return s;
    }
}
