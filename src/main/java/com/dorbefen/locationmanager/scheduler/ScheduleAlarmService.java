/*
 * An IntentService that reads an on/off flag from an incoming intent, defaulting to off, stores it
 * through Settings, and posts a ScheduleEvent with the same flag on the default EventBus.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;

public class ScheduleAlarmService extends IntentService {
    /**
     * The action string and the worker name passed to super both come from Schedule.decrypt.
     */
    public static String action = Schedule.decrypt(ScheduleEvent.decode(""));

    public ScheduleAlarmService() {
        super(Schedule.decrypt(ScheduleEvent.decode("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Boolean enabled = intent.getBooleanExtra(Schedule.decrypt(ScheduleEvent.decode("")), false);
        Settings.setEnabled(enabled);
        EventBus.getDefault().post(new ScheduleEvent(enabled));
    }
}
