/*
 * Registers and unregisters the device with an Azure Notification Hub for Baidu push, driven from
 * JavaScript through Cordova. "registerAzureBaiduPush" stores the channel id, user id, hub name
 * and connection string from its arguments in static fields, creates the hub once, then registers
 * in a background task. "unRegisterAzureBaiduPush" unregisters the same hub in the background.
 * Both report back once through a static callback context that the latest call overwrites, so the
 * hub, the ids and the callback are shared across instances. Unregistering requires an earlier
 * register call that created the hub.
 */
package com.veldetra.azure.baidupush.notificationhub;

import android.os.AsyncTask;

import com.microsoft.windowsazure.messaging.NotificationHub;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;

public class AzureNotificationHub extends CordovaPlugin {
    public static NotificationHub hub = null;
    private static final String TAG = "Azure-Baidu-Push-Plugin";
    public static String mChannelId;
    public static String mUserId;

    public static String NotificationHubName;
    public static String NotificationHubConnectionString;

    public static String message="";

    public static CallbackContext thisCallbackContext=null;

    public boolean execute(String action, JSONArray args, CallbackContext callbackId) throws JSONException {
        boolean retVal = true;
        if (action.equals("registerAzureBaiduPush")) {
            // Arguments are read by position: channel id, user id, hub name, then connection
            // string. A missing index makes getString throw a JSONException out of execute.
            mChannelId = args.getString(0);
            mUserId = args.getString(1);

            NotificationHubName = args.getString(2);
            NotificationHubConnectionString= args.getString(3);

            thisCallbackContext = callbackId;

            registerWithNotificationHubs();
        }else if (action.equals("unRegisterAzureBaiduPush")) {
            thisCallbackContext = callbackId;
            unRegisterWithNotificationHubs();
        } else {
            retVal = false;
        }
        return retVal;
    }
    private void registerWithNotificationHubs()
    {
        try {
            // The hub is built only on the first call, so later registrations reuse its name and
            // connection string even if new ones are passed.
            if (hub == null)
            {

                hub = new NotificationHub(NotificationHubName,
                        NotificationHubConnectionString, cordova.getActivity());

                LOG.i(TAG,"Azure Notification hub initialized");
            }
        }
        catch (Exception e){
            LOG.e(TAG,e.getMessage());
            thisCallbackContext.error(e.getMessage());
            return;
        }
        // Registration runs off the UI thread, and success or error reaches JavaScript from that
        // background thread when the call finishes.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {

                    hub.registerBaidu(mUserId, mChannelId);
                    message = "Registered with Notification Hub - '" + NotificationHubName +
                        "' with UserId - '" + mUserId + "' and Channel Id - '"+ mChannelId + "'";
                    LOG.i(TAG,message);
                }
                catch (Exception e){
                    LOG.e(TAG,e.getMessage());
                    thisCallbackContext.error(e.getMessage());
                    return null;
                }
                thisCallbackContext.success(message);
                return null;
            }
        }.execute(null, null, null);
    }

    private void unRegisterWithNotificationHubs()
    {
        // Without a hub the call fails at once, without starting a task.
        if (hub == null) {
            thisCallbackContext.error("Not yet register on Azure.");
        }else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        hub.unregister();
                        message = "unRegistered with Notification Hub - '" + NotificationHubName +
                                "' with UserId - '" + mUserId + "' and Channel Id - '" + mChannelId + "'";
                        LOG.i(TAG, message);
                    } catch (Exception e) {
                        LOG.e(TAG, e.getMessage());
                        thisCallbackContext.error(e.getMessage());
                        return null;
                    }
                    thisCallbackContext.success(message);
                    return null;
                }
            }.execute(null, null, null);
        }
    }
}
