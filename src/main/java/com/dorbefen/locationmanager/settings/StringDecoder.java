/*
 * Both methods return their argument unchanged.
 */
package com.dorbefen.locationmanager.settings;

class StringDecoder {
    static String decode(String s) {
        return s;
    }

    static String unpack(String s) {
        return s;
    }
}
