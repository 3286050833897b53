// Stand-in for the Azure Notification Hubs client (a push service that no registry here serves).
// It checks the connection string and keeps the Baidu registration in the app's preferences; no network.
package com.microsoft.windowsazure.messaging;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationHub {
    private static final String[] REQUIRED_KEYS = { "Endpoint", "SharedAccessKeyName", "SharedAccessKey" };

    private final SharedPreferences store;

    public NotificationHub(String notificationHubPath, String connectionString, Context context) {
        if (notificationHubPath == null || notificationHubPath.isEmpty()) {
            throw new IllegalArgumentException("notificationHubPath");
        }
        for (String key : REQUIRED_KEYS) {
            if (!hasPart(connectionString, key)) {
                throw new IllegalArgumentException("Invalid connectionString: missing " + key);
            }
        }
        store = context.getSharedPreferences("NotificationHub." + notificationHubPath, Context.MODE_PRIVATE);
    }

    private static boolean hasPart(String connectionString, String key) {
        if (connectionString == null) {
            return false;
        }
        for (String part : connectionString.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(key) && eq < part.length() - 1) {
                return true;
            }
        }
        return false;
    }

    public String registerBaidu(String userId, String channelId) throws Exception {
        if (userId == null || userId.isEmpty() || channelId == null || channelId.isEmpty()) {
            throw new IllegalArgumentException("userId and channelId are required");
        }
        // The id is built locally as user/channel; the real client returns an id issued by the
        // hub.
        String registrationId = userId + "/" + channelId;
        store.edit().putString("registrationId", registrationId).commit();
        return registrationId;
    }

    public void unregister() throws Exception {
        if (!store.contains("registrationId")) {
            throw new IllegalStateException("No registration to remove");
        }
        store.edit().remove("registrationId").commit();
    }
}
