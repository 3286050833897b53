/*
 * Writes tagged messages to Android Log at the debug, info, warn and error levels, and wraps
 * messages in box, section and rule lines. Every tag, prefix and suffix is the result of
 * ChangePaceCallback2.decode applied to a ChangePaceCallback.decryptString result. The constants
 * are computed once when the class initializes, but the prefixes inside each method are recomputed
 * on every call. Because decryptString keys on its calling frame, the result depends on which
 * method makes the call.
 */
package com.dorbefen.locationmanager;

import android.util.Log;

public class TSLog {
    /**
     * Static fields initialize in textual order, so computing TAG first triggers
     * ChangePaceCallback's table setup the first time TSLog is loaded.
     */
    private static String TAG = ChangePaceCallback2.decode(ChangePaceCallback.decryptString(""));

    public static final String BOX_HEADER_TOP = ChangePaceCallback2.decode(ChangePaceCallback.decryptString(""));
    public static final String BOX_HEADER_BOTTOM = ChangePaceCallback2.decode(ChangePaceCallback.decryptString(""));
    public static final String BOX_HEADER_MIDDLE = ChangePaceCallback2.decode(ChangePaceCallback.decryptString(""));
    public static final String BOX_ROW = ChangePaceCallback2.decode(ChangePaceCallback.decryptString(""));
    public static final String BOX_BOTTOM = ChangePaceCallback2.decode(ChangePaceCallback.decryptString(""));

    public static final String HR = ChangePaceCallback2.decode(ChangePaceCallback.decryptString(""));
    public static final String CRLF = ChangePaceCallback2.decode(ChangePaceCallback.decryptString(""));
    public static final String SECTION_LEFT = ChangePaceCallback2.decode(ChangePaceCallback.decryptString(""));
    public static final String SECTION_HEADER = ChangePaceCallback2.decode(ChangePaceCallback.decryptString(""));
    public static final String ICON_CHECK = ChangePaceCallback2.decode(ChangePaceCallback.decryptString(""));
    public static final String ICON_DEBUG = ChangePaceCallback2.decode(ChangePaceCallback.decryptString(""));
    public static final String ICON_WARN = ChangePaceCallback2.decode(ChangePaceCallback.decryptString(""));
    public static final String ICON_ERROR = ChangePaceCallback2.decode(ChangePaceCallback.decryptString(""));

    public static void box(String message) {
        // Builds the line as a decoded prefix, then the message, then two decoded suffix parts.
        Log.i(TAG, ChangePaceCallback2.decode(ChangePaceCallback.decryptString(""))
                + message + ChangePaceCallback2.decode(ChangePaceCallback.decryptString(""))
                + ChangePaceCallback2.decode(ChangePaceCallback.decryptString(""))
        );
    }

    public static void section(String message) {
        Log.i(TAG, ChangePaceCallback2.decode(ChangePaceCallback.decryptString("")) + message);
    }

    public static void boxRow(String message) {
        Log.i(TAG, ChangePaceCallback2.decode(ChangePaceCallback.decryptString("")) + message);
    }

    public static void unbox() {
        Log.i(TAG, ChangePaceCallback2.decode(ChangePaceCallback.decryptString("")));
    }

    public static void hr(String message) {
        // Builds the line the same way as box: a prefix, the message, then two suffix parts.
        Log.i(TAG, ChangePaceCallback2.decode(ChangePaceCallback.decryptString(""))
                + message + ChangePaceCallback2.decode(ChangePaceCallback.decryptString(""))
                + ChangePaceCallback2.decode(ChangePaceCallback.decryptString("")));
    }

    public static void d(String message) {
        Log.d(TAG, ChangePaceCallback2.decode(ChangePaceCallback.decryptString("")) + message);
    }
    public static void i(String message) {
        Log.i(TAG, ChangePaceCallback2.decode(ChangePaceCallback.decryptString("")) + message);
    }
    public static void w(String message) {
        Log.w(TAG, ChangePaceCallback2.decode(ChangePaceCallback.decryptString("")) + message);
    }
    public static void e(String message) {
        Log.e(TAG, ChangePaceCallback2.decode(ChangePaceCallback.decryptString("")) + message);
    }
    public static void log(String message) {
        // Logs the message as given, with no prefix.
        Log.i(TAG,message);
    }
    public static void notice(String message) { Log.i(TAG, ChangePaceCallback2.decode(ChangePaceCallback.decryptString("")) + message); }
}
