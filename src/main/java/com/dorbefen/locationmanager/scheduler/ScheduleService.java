/*
 * Keeps a list of tracking schedules read from Settings and compares them with the current time.
 * Based on that, it either posts a ScheduleEvent that switches tracking on or off now, or sets one
 * wake-up alarm for the next start or end. onStartCommand loads the list and runs the first check,
 * and onScheduleEvent re-runs it with the new state and starts or stops
 * BackgroundGeolocationService. onDestroy cancels the pending alarm and unregisters from EventBus.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Starts and stops tracking according to the configured schedule.
 */
public class ScheduleService extends Service {
    private static String logTag = Schedule.decode(ScheduleEvent.unscramble(""));

    private List schedules = new ArrayList();
    private BackgroundGeolocation geolocation;

    /**
     * Set in onStartCommand and cleared in onDestroy, so isRunning reports whether the service has
     * started and not yet been destroyed.
     */
    private static ScheduleService instance = null;
    public static boolean isRunning() {
        return (instance != null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TSLog.box(Schedule.decode(ScheduleEvent.unscramble("")));


        instance = this;

        geolocation = BackgroundGeolocation.getInstance(getApplicationContext(), intent);

        EventBus eventBus = EventBus.getDefault();
        // EventBus throws if the same subscriber registers twice, and onStartCommand can run again
        // on a service that is already started.
        if (!eventBus.isRegistered(this)) {
            synchronized (eventBus) {
                eventBus.register(this);
            }
        }

        JSONArray s = Settings.getSchedule();
        // With no schedules the service stops itself and asks the system not to recreate it.
        if (s.length() == 0) {
            TSLog.w(Schedule.decode(ScheduleEvent.unscramble("")));
            stopSelf();
            return START_NOT_STICKY;
        }

        // Clearing first keeps a repeated start from adding every schedule twice. An entry that
        // fails to parse is logged and skipped, so the remaining entries still load.
        schedules.clear();
        for (int i=0; i<s.length(); i++) {
            try {
                Schedule schedule = new Schedule(s.getString(i));
                schedules.add(schedule);
                TSLog.boxRow(schedule.toString());
            } catch(JSONException e) {
                Log.e(logTag, Schedule.decode(ScheduleEvent.unscramble("")));
                e.printStackTrace();
            }
        }

        checkSchedule(Calendar.getInstance(Locale.US), Settings.getEnabled());
        return START_STICKY;
    }

    /**
     * Finds the next schedule matching the given day and either posts a ScheduleEvent
     * or sets an alarm for the schedule's next start or end time.
     */
    private void checkSchedule(Calendar today, Boolean enabled) {
        int dayOfWeek = today.get(Calendar.DAY_OF_WEEK);

        TSLog.box(Schedule.decode(ScheduleEvent.unscramble("")) + dayOfWeek);

        Schedule match = null;
        // The first schedule in list order that covers this weekday and has not yet ended on the
        // probed date is taken, and any later ones are ignored.
        Iterator<Schedule> it = schedules.iterator();
        while (it.hasNext()) {
            Schedule s = it.next();
            s.setDate(today);
            if (s.isScheduled(dayOfWeek) && today.before(s.endTime)) {
                match = s;
                break;
            }
        }
        if (match != null) {
            TSLog.boxRow(Schedule.decode(ScheduleEvent.unscramble("")) + match.toString());

            // Worked case: at 10:00, with a match from 09:00 to 17:00 and tracking off,
            // ScheduleEvent(true) is posted. Its handler re-runs this check with enabled true,
            // which reaches this branch again and sets an alarm for 17:00. A time exactly equal to
            // startTime fits no branch and reaches the error log.
            if (today.after(match.startTime) && today.before(match.endTime)) {
                if (!enabled) {
                    ScheduleEvent event = new ScheduleEvent(true);
                    EventBus.getDefault().post(event);
                } else {
                    scheduleAlarm(false, match.endTime);
                }
            } else if (today.before(match.startTime)) {
                // Before the window opens, tracking that is on is switched off now, and tracking
                // that is off waits for an alarm at startTime.
                if (enabled) {
                    ScheduleEvent event = new ScheduleEvent(false);
                    EventBus.getDefault().post(event);
                } else {
                    scheduleAlarm(true, match.startTime);
                }
            } else if (today.after(match.endTime)) {
                if (enabled) {
                    ScheduleEvent event = new ScheduleEvent(false);
                    EventBus.getDefault().post(event);
                } else {
                    today.add(Calendar.DAY_OF_YEAR, 1);
                    today.set(Calendar.HOUR_OF_DAY, 0);
                    today.set(Calendar.MINUTE, 0);
                    checkSchedule(today, enabled);
                }
            } else {
                TSLog.e(Schedule.decode(ScheduleEvent.unscramble("")));
            }
        } else if (today.getTimeInMillis() - System.currentTimeMillis() < 7 * AlarmManager.INTERVAL_DAY) {
            TSLog.boxRow(Schedule.decode(ScheduleEvent.unscramble("")));
            today.add(Calendar.DAY_OF_YEAR, 1);
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            checkSchedule(today, enabled);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onScheduleEvent(ScheduleEvent event) {
        TSLog.box(Schedule.decode(ScheduleEvent.unscramble("")) + event.isEnabled());

        Calendar today = Calendar.getInstance(Locale.US);
        // Re-checking with the new state sets up the next transition before the tracking service
        // is started or stopped.
        checkSchedule(today, event.isEnabled());

        Intent intent = new Intent(this, BackgroundGeolocationService.class);

        if (event.isEnabled()) {
            if (!BackgroundGeolocationService.isRunning()) {
                startService(intent);
            }
        } else {
            Settings.setIsMoving(false);
            stopService(intent);
        }
    }

    private void scheduleAlarm(Boolean enabled, Calendar calendar) {
        Locale locale = Locale.getDefault();
        SimpleDateFormat formatter = new SimpleDateFormat(Schedule.decode(ScheduleEvent.unscramble("")));

        TSLog.notice(Schedule.decode(ScheduleEvent.unscramble("")) + enabled+ Schedule.decode(ScheduleEvent.unscramble("")) + formatter.format(calendar.getTime()) + Schedule.decode(ScheduleEvent.unscramble("")) + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale));

        Intent intent = new Intent(this, ScheduleAlarmService.class);
        // The boolean extra records whether this alarm marks a start (true) or an end (false) of
        // tracking.
        intent.putExtra(Schedule.decode(ScheduleEvent.unscramble("")), enabled);

        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for this
        // service, so at most one schedule alarm is pending at a time.
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager manager = (AlarmManager) getSystemService(Schedule.decode(ScheduleEvent.unscramble("")));
        manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
    }

    @Override
    public void onDestroy() {
        TSLog.box(Schedule.decode(ScheduleEvent.unscramble("")));
        instance = null;

        // The alarm is set with a service PendingIntent, so it must be cancelled with one too
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, new Intent(this, ScheduleAlarmService.class), 0);
        AlarmManager manager = (AlarmManager) getSystemService(Schedule.decode(ScheduleEvent.unscramble("")));
        // Cancellation matches by target component and ignores extras, so this intent finds the
        // alarm even though it carries no enabled flag.
        manager.cancel(alarmIntent);

        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            synchronized (eventBus) {
                eventBus.unregister(this);
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
