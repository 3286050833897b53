/*
 * Handles location provider broadcasts: reads the provider state through the system
 * LocationManager into a LocationProviderChangeEvent, logs its overall, GPS and network flags, and
 * posts the event on the default EventBus.
 */
package com.dorbefen.locationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;

import org.greenrobot.eventbus.EventBus;

class ProviderChangeReceiver extends BroadcastReceiver {
    final BackgroundGeolocationService service;


    ProviderChangeReceiver(BackgroundGeolocationService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The service name and the log labels come from decrypt, whose key stream depends on a
        // calling stack frame, so moving these calls into another method can change the text they
        // yield.
        LocationManager locationManager = (LocationManager)context.getSystemService(ChangePaceCallback2.decrypt(ChangePaceCallback.error("")));
        LocationProviderChangeEvent event = new LocationProviderChangeEvent(locationManager);
        TSLog.box(ChangePaceCallback2.decrypt(ChangePaceCallback.error("")) + event.isEnabled());
        TSLog.boxRow(ChangePaceCallback2.decrypt(ChangePaceCallback.error("")) + event.isGpsEnabled());
        TSLog.boxRow(ChangePaceCallback2.decrypt(ChangePaceCallback.error("")) + event.isNetworkEnabled());

        EventBus.getDefault().post(event);
    }
}
