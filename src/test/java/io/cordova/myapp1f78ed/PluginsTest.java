package io.cordova.myapp1f78ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldetra.azure.baidupush.notificationhub.AzureNotificationHub;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pws470.device.ScanService;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * Carries all three keys the stub NotificationHub requires, each with a non-empty value.
     */
    static final String CONNECTION = "Endpoint=sb://example.servicebus.windows.net/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=abc=";

    AppHarness app;
    ScanService scanner;

    @Before
    public void start() {
        // A static field outlives each test instance, so it is reset to keep tests independent;
        // unRegisterBeforeAnyRegistrationIsAnError relies on no hub being left over.
        AzureNotificationHub.hub = null;
        app = new AppHarness();
        scanner = ScanService.install(app.activity);
    }

    @Test
    public void onBroadcastSwitchesTheScanServiceToBroadcasts() throws Exception {
        // Before onBroadcast the scanner is not in broadcast mode, so scan refuses.
        assertFalse(scanner.scan(app.activity, "before"));
        AppHarness.Callback cb = app.call("PWS470Scanner", "onBroadcast");
        assertEquals(PluginResult.Status.OK.ordinal(), cb.results.get(0).getStatus());
        assertEquals("onBroadcast", cb.last());
        assertTrue(scanner.scan(app.activity, "after"));
    }

    @Test
    public void receiveKeepsItsCallbackAndDeliversTrimmedScans() throws Exception {
        app.call("PWS470Scanner", "onBroadcast");
        AppHarness.Callback receive = app.call("PWS470Scanner", "Receive");
        // Receive answers at once with NO_RESULT and keeps its callback open, so later scans
        // arrive on the same context.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), receive.results.get(0).getStatus());
        assertFalse(receive.isFinished());

        scanner.scan(app.activity, "  ABC-123 ");
        scanner.scan(app.activity, "4006381333931");
        AppHarness.idle();
        // The initial NO_RESULT plus one result per scan; the first scan arrives trimmed, '
        // ABC-123 ' becoming 'ABC-123'.
        assertEquals(3, receive.results.size());
        assertEquals("ABC-123", receive.results.get(1).getStrMessage());
        assertEquals("4006381333931", receive.results.get(2).getStrMessage());
        assertTrue(receive.results.get(2).getKeepCallback());
    }

    @Test
    public void onUnBroadcastStopsDeliveryAndUnknownActionsAreRefused() throws Exception {
        app.call("PWS470Scanner", "onBroadcast");
        AppHarness.Callback receive = app.call("PWS470Scanner", "Receive");
        AppHarness.Callback cb = app.call("PWS470Scanner", "onUnBroadcast");
        assertEquals("onUnBroadcast", cb.last());

        // After onUnBroadcast nothing is sent, so Receive still holds only its NO_RESULT.
        assertFalse(scanner.scan(app.activity, "ignored"));
        AppHarness.idle();
        assertEquals(1, receive.results.size());

        // An unknown action makes execute return false, recorded in handled.
        assertFalse(app.call("PWS470Scanner", "scanNow").handled);
    }

    @Test
    public void registerAzureBaiduPushRegistersWithTheHub() throws Exception {
        AppHarness.Callback cb = app.call("AzureNotificationHub", "registerAzureBaiduPush", "chan-1", "user-9", "myhub", CONNECTION);
        cb.await(1);
        assertEquals(PluginResult.Status.OK.ordinal(), cb.results.get(0).getStatus());
        assertEquals("Registered with Notification Hub - 'myhub' with UserId - 'user-9' and Channel Id - 'chan-1'", cb.last());
    }

    @Test
    public void aMalformedConnectionStringIsAnError() throws Exception {
        AppHarness.Callback cb = app.call("AzureNotificationHub", "registerAzureBaiduPush", "chan-1", "user-9", "myhub", "Endpoint=sb://x/");
        cb.await(1);
        // Exactly one ERROR: the stub hub rejects a connection string without SharedAccessKeyName
        // and SharedAccessKey.
        assertEquals(1, cb.results.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), cb.results.get(0).getStatus());
    }

    @Test
    public void unRegisterAzureBaiduPushRemovesTheRegistration() throws Exception {
        // Registers first, so the unregister message echoes the hub, user and channel from that
        // registration.
        app.call("AzureNotificationHub", "registerAzureBaiduPush", "chan-1", "user-9", "myhub", CONNECTION).await(1);
        AppHarness.Callback cb = app.call("AzureNotificationHub", "unRegisterAzureBaiduPush");
        cb.await(1);
        assertEquals(PluginResult.Status.OK.ordinal(), cb.results.get(0).getStatus());
        assertEquals("unRegistered with Notification Hub - 'myhub' with UserId - 'user-9' and Channel Id - 'chan-1'", cb.last());
    }

    @Test
    public void unRegisterBeforeAnyRegistrationIsAnError() throws Exception {
        AppHarness.Callback cb = app.call("AzureNotificationHub", "unRegisterAzureBaiduPush");
        // No await: with no registration, the error is already there when call returns.
        assertEquals(PluginResult.Status.ERROR.ordinal(), cb.results.get(0).getStatus());
        assertEquals("Not yet register on Azure.", cb.last());
    }
}
