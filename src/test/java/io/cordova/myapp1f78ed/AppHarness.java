/*
 * Starts MainActivity under Robolectric, takes the CordovaWebView out of the activity's content
 * view, and drives plugins through its PluginManager. call runs a plugin's execute with the
 * arguments packed into a JSONArray, records every result in a Callback, and drains the main
 * looper before returning. Replies that come later are waited for with Callback.await, which keeps
 * draining the looper between short sleeps.
 */
package io.cordova.myapp1f78ed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Starts MainActivity and calls its plugins through the PluginManager that Cordova built from config.xml. */
public class AppHarness {
    public final MainActivity activity;
    public final CordovaWebView webView;
    public final PluginManager pluginManager;

    public AppHarness() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes the engine's view is the first child of android.R.id.content; any other layout
        // fails this cast.
        webView = ((CordovaWebViewEngine.EngineView) content.getChildAt(0)).getCordovaWebView();
        pluginManager = webView.getPluginManager();
    }

    /** A callback context that keeps every result Cordova would deliver to the page. */
    public class Callback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();
        /**
         * What execute returned; false means the plugin did not take the action.
         */
        public boolean handled;

        Callback() {
            super("harness", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            synchronized (results) {
                // A result is kept only while the context is open; super marks it finished after
                // the first result without keepCallback, so later results are dropped.
                if (!isFinished()) {
                    results.add(result);
                }
            }
            super.sendPluginResult(result);
        }

        /** Waits up to five seconds for the count of results to reach n (plugins answer from background tasks). */
        public List<PluginResult> await(int n) throws InterruptedException {
            // 500 rounds of 10 ms give the five seconds; it stops early once n results exist and
            // otherwise returns whatever arrived.
            for (int i = 0; i < 500 && results.size() < n; i++) {
                idle();
                Thread.sleep(10);
            }
            idle();
            return results;
        }

        public String last() {
            return results.isEmpty() ? null : results.get(results.size() - 1).getStrMessage();
        }
    }

    public Callback call(String service, String action, Object... args) throws Exception {
        Callback callback = new Callback();
        callback.handled = pluginManager.getPlugin(service).execute(action, new JSONArray(args), callback);
        idle();
        return callback;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
