/*
 * Both methods return their argument unchanged.
 */
package com.dorbefen.locationmanager.settings;

class StringObfuscator {
    static String decode(String s) {
        return s;
    }

    static String unscramble(String s) {
        return s;
    }
}
