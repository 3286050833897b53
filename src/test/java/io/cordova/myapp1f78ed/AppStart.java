/*
 * Runs the app's startup once and prints each plugin reply instead of asserting. It turns the
 * scanner's broadcast mode on, delivers scans to a pending Receive, then turns broadcast mode off.
 * It then registers and unregisters with the notification hub, using values from -D properties.
 */
package io.cordova.myapp1f78ed;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pws470.device.ScanService;

/**
 * The app's start under Robolectric: MainActivity starts and the calls its page would make go
 * through Cordova's PluginManager. Values come from -D properties; it prints, it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        AppHarness app = new AppHarness();
        ScanService scanner = ScanService.install(app.activity);
        System.out.println("MainActivity started; plugins: PWS470Scanner=" + app.pluginManager.getPlugin("PWS470Scanner")
                + " AzureNotificationHub=" + app.pluginManager.getPlugin("AzureNotificationHub"));

        print("PWS470Scanner.onBroadcast", app.call("PWS470Scanner", "onBroadcast"));
        AppHarness.Callback receive = app.call("PWS470Scanner", "Receive");
        // The scans property is split on '|'; the default gives two scans, '  ABC-123 ' with its
        // spaces and '4006381333931'.
        for (String text : System.getProperty("scans", "  ABC-123 |4006381333931").split("\\|")) {
            scanner.scan(app.activity, text);
        }
        // Drains the looper so the result broadcasts reach the plugin before Receive's results are
        // printed.
        AppHarness.idle();
        print("PWS470Scanner.Receive", receive);
        print("PWS470Scanner.onUnBroadcast", app.call("PWS470Scanner", "onUnBroadcast"));

        String channel = System.getProperty("channel", "3785562685113372034");
        String user = System.getProperty("user", "user-1");
        String hub = System.getProperty("hub", "myhub");
        String connection = System.getProperty("connection",
                "Endpoint=sb://myhub-ns.servicebus.windows.net/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=c2VjcmV0");
        print("AzureNotificationHub.registerAzureBaiduPush",
                app.call("AzureNotificationHub", "registerAzureBaiduPush", channel, user, hub, connection).await(1));
        print("AzureNotificationHub.unRegisterAzureBaiduPush", app.call("AzureNotificationHub", "unRegisterAzureBaiduPush").await(1));
    }

    private static void print(String call, AppHarness.Callback callback) {
        print(call, callback.results);
    }

    private static void print(String call, java.util.List<PluginResult> results) {
        System.out.println(call + ":");
        for (PluginResult result : results) {
            // The status integer is the ordinal that indexes Cordova's StatusMessages table.
            System.out.println("  " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getStrMessage());
        }
    }
}
