/*
 * Runs an Android service that starts and stops background location tracking and switches it
 * between moving and stationary modes. onStartCommand registers the service on the default
 * EventBus, optionally goes foreground, and starts tracking either at once or when a Google Play
 * services connection event arrives. Activity-recognition results, stop-timeout alarms, config
 * changes, provider changes and change-pace tasks arrive as EventBus events and mostly funnel into
 * changePace. changePace cancels pending single-position requests, stops tracking, toggles the
 * heartbeat alarm and persists the new motion state. Heartbeat and stop-timeout alarms target
 * LocationService through PendingIntents, and releaseResources undoes the registration, the alarms
 * and the receiver when the service is destroyed.
 */
package com.dorbefen.locationmanager;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.settings.Settings;

import java.sql.Date;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Service for installing TSLocationManager Event-listeners and dispatching events.
 *
 * The background service stops itself once the main Activity is no longer active
 * when stopOnTerminate is enabled.
 */
public class BackgroundGeolocationService extends Service {
    private static final String tagSettingsKeyA = c.success(b.error(""));
    private static final String tagSettingsKeyB = c.success(b.error(""));
    private static final String tagSettingsKeyC = c.success(b.error(""));
    public static final String eventActionStart = c.success(b.error(""));
    public static final String eventActionStop = c.success(b.error(""));
    /**
     * Set in onStartCommand and cleared in releaseResources; isRunning reports only whether it is
     * non-null.
     */
    private static BackgroundGeolocationService instance = null;

    private BackgroundGeolocation backgroundGeolocation;

    private Integer heartbeatInterval = null;

    private Boolean isStarted = false;
    /**
     * changePace returns without doing anything until startTracking sets this, so motion changes
     * requested before tracking starts are dropped.
     */
    private Boolean isReady = false;                  // <-- Set to true once tracking has started.
    /**
     * Null means no motion state has been applied since startTracking; isMoving reads null as
     * false, and changePace sees a null current state as different from any non-null request, so
     * the first request performs a full change.
     */
    Boolean moving = null;                            // <-- Boolean indicating moving/stationary state
    /**
     * Lets onConfigChange show or hide the notification only on a real transition, not on every
     * config change.
     */
    private Boolean foregroundActive = false;

    private int startId;

    private PendingIntent stopTimeoutIntent = null;
    /**
     * Zero means no stop-timeout is running; onActivityRecognitionResult and cancelStopTimeout
     * both test it.
     */
    private long stopTimeoutStartMillis = 0;
    private Location stopLocation = null;
    /**
     * Compared against each activity-recognition result's time; once passed, the service stops
     * itself.
     */
    private Date stopAfterDate;

    /**
     * These handles exist so that the previous outstanding single-position request of each kind
     * can be cancelled before a new one is issued.
     */
    private SingleLocationRequest providerLocationRequest;
    private SingleLocationRequest movingLocationRequest;
    private SingleLocationRequest stationaryLocationRequest;

    /**
     * Kept so that startTracking can replace it and releaseResources can unregister it.
     */
    private BroadcastReceiver providerChangeReceiver;

    private Intent startIntent;

    private Handler handler = null;
    private Boolean destroyed = false;

    public static boolean isRunning() {
        return (instance != null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a sticky service; a substitute intent
        // carrying a boolean extra is passed on instead.
        if (intent == null) {
            intent = new Intent();
            intent.putExtra(c.success(b.error("")), true);
        }
        // instance is set before the settings check, so isRunning is true even on the abort path
        // until onDestroy runs releaseResources.
        this.backgroundGeolocation = BackgroundGeolocation.getInstance(getApplicationContext(), intent);
        instance = this;
        if (!Settings.activityIsLoaded(this.getPackageName())) {
            this.abortOnSettingsFailure();
            return START_NOT_STICKY;
        }

        this.startIntent = intent;
        this.startId = startId;

        TSLog.d(new StringBuilder().append(c.success(b.error(""))).append(intent).append(c.success(b.error("")))
            .append(getApplicationContext()).toString()
        );
        // Register event-listeners
        EventBus eventBus = EventBus.getDefault();
        // onStartCommand can run many times for one service; EventBus throws if the same
        // subscriber is registered twice, hence the guard.
        synchronized (eventBus) {
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        }
        if (Settings.getForegroundService()) {
            this.showForegroundNotification();
        }

        if (Settings.hasWarning() && Settings.getDebug()) {
            CharSequence msg = c.success(b.error(""));
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            TSLog.w(msg.toString());
        }

        // Tracking starts now only if already connected; while connecting,
        // onGooglePlayServicesConnected starts it later; in any other state nothing here starts
        // it.
        GoogleApiClient googleApiClient = backgroundGeolocation.getGoogleApiClient();
        if (googleApiClient.isConnected()) {
            this.startTracking();
        } else if (googleApiClient.isConnecting()) {
            TSLog.notice(c.success(b.error("")));
        }

        // START_NOT_STICKY keeps the system from recreating the service after it is killed when
        // stopOnTerminate is set; otherwise it is restarted with a null intent.
        return (Settings.getStopOnTerminate()) ? START_NOT_STICKY : START_STICKY;
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onGooglePlayServicesConnected(GooglePlayServicesConnectedEvent event) {
        TSLog.i(c.success(b.error("")));
        startTracking();
    }

    /**
     * Starts location-services.
     */
    private void startTracking() {
        Settings.setEnabled(true);

        TSLog.box(c.success(b.error("")));
        Settings.print();
        TSLog.unbox();

        EventBus.getDefault().post(new StartedEvent());

        // Any earlier receiver is unregistered first so repeated starts do not leave duplicate
        // registrations.
        IntentFilter intentFilter = new IntentFilter(c.success(b.error("")));
        if (providerChangeReceiver != null) {
            unregisterReceiver(providerChangeReceiver);
        }
        providerChangeReceiver = new ProviderChangeReceiver(this);
        registerReceiver(providerChangeReceiver, intentFilter);

        // isReady must be true before setMoving below, and moving is reset to null so the restored
        // state counts as a change and runs the full changePace path.
        isStarted = true;
        isReady = true;
        moving = null;

        backgroundGeolocation.requestActivityUpdates();
        backgroundGeolocation.getGeofenceService().start();

        // Restore the saved motion state
        setMoving(Settings.getIsMoving());

        // For example, 30 minutes gives a deadline of now plus 1,800,000 ms.
        int stopAfterMinutes = Settings.getStopAfterElapsedMinutes();
        if (stopAfterMinutes > 0) {
            stopAfterDate = new Date(System.currentTimeMillis() + (60 * 1000 * stopAfterMinutes));
        }

        // The heartbeat is started here only when stationary in location-tracking mode, because
        // changePace skips the heartbeat while the previous state is null.
        cancelHeartbeat();
        if (!Settings.getIsMoving() && Settings.isLocationTrackingMode()) {
            if (Settings.getHeartbeatInterval() > 0) {
                startHeartbeat(Settings.getHeartbeatInterval());
            }
        }
    }

    @TargetApi(21)
    private void showForegroundNotification() {
        TSLog.i(c.success(b.error("")));
        foregroundActive = true;

        NotificationCompat.Builder builder;
        Context context = getApplicationContext();
        PackageManager pm = getPackageManager();
        ApplicationInfo appInfo = context.getApplicationInfo();
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        // Tapping the notification opens the app's launch activity; FLAG_UPDATE_CURRENT reuses any
        // existing PendingIntent with new extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
       // Retrieve title & text from settings; the title falls back to the app label.
        String title  = Settings.getNotificationTitle();
        if (title == null) {
            title = context.getString(appInfo.labelRes);
        }
        String color = Settings.getNotificationColor();
        builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(title);
        builder.setContentText(Settings.getNotificationText());
        builder.setSmallIcon(getNotificationIconResId());
        // setColor is applied only on Lollipop and later; Color.parseColor throws
        // IllegalArgumentException on an unrecognised colour string.
        if ((color != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )) {
            builder.setColor(Color.parseColor(color));
        }
        builder.setContentIntent(contentIntent);
        Notification notification = buildNotification(builder);
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
        // startId doubles as the notification id; onStartCommand supplies ids starting at 1, and
        // startForeground rejects an id of 0.
        startForeground(startId, notification);
    }

    private void hideForegroundNotification() {
        TSLog.i(c.success(b.error("")));
        foregroundActive = false;
        // Passing true also removes the notification, not just the foreground status.
        stopForeground(true);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Notification buildNotification(NotificationCompat.Builder builder) {
        // build() exists from Jelly Bean; older releases use the deprecated getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        }
        return builder.getNotification();
    }

    private int getNotificationIconResId() {
        Context context = getApplicationContext();
        String iconName      = Settings.getNotificationIcon();
        int iconResId = 0;
        if (iconName != null) {
            // With a null type argument the name must carry its type, as in "drawable/icon";
            // getIdentifier returns 0 when nothing matches.
            iconResId = context.getResources().getIdentifier(iconName, null, context.getPackageName());
        }
        // Falls back to the application icon when no name is set or it did not resolve.
        return (iconResId > 0) ? iconResId : context.getApplicationInfo().icon;
    }

    private void startStopTimeout() {
        cancelStopTimeout();

        // The odometer reference, when present, becomes the location recorded at the start of the
        // stop-timeout.
        Location reference = backgroundGeolocation.getLocationManager().getOdometerReference();

        if (reference != null) {
            stopLocation = reference;
            TSLog.d(new StringBuilder().append(c.success(b.error(""))).append(stopLocation).toString());
        }

        BackgroundGeolocation.debugTone(34);

        stopTimeoutStartMillis = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(stopTimeoutStartMillis);
        // The stop-timeout setting is added as minutes: with a value of 5, the alarm fires 300,000
        // ms after stopTimeoutStartMillis.
        cal.add(Calendar.MINUTE, (int) Settings.getStopTimeout());

        Intent intent = new Intent(this, LocationService.class);
        intent.setAction(c.success(b.error("")));
        // Request code 3 with FLAG_CANCEL_CURRENT replaces any earlier stop-timeout PendingIntent,
        // so only the newest alarm target stays valid.
        stopTimeoutIntent = PendingIntent.getService(this, 3, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(c.success(b.error("")));
        // One-shot RTC_WAKEUP alarm, so it fires even with the device asleep.
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), stopTimeoutIntent);
    }

    private void cancelStopTimeout() {
        // The alarm is cancelled only while a timeout is recorded; the fields below are reset in
        // every case.
        if (stopTimeoutStartMillis > 0 && stopTimeoutIntent != null) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(c.success(b.error("")));
            alarmManager.cancel(stopTimeoutIntent);
            TSLog.notice(c.success(b.error("")));
            if (isMoving()) {
                BackgroundGeolocation.debugTone(33);
            }
        }
        stopLocation = null;
        stopTimeoutStartMillis = 0;
    }

    private PendingIntent getHeartbeatPendingIntent() {
        Intent intent = new Intent(getApplicationContext(), LocationService.class);
        intent.setAction(c.success(b.error("")));
        // The same intent and request code 2 are rebuilt on every call, so cancel matches the
        // alarm set by startHeartbeat.
        return PendingIntent.getService(getApplicationContext(), 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void cancelHeartbeat() {
        TSLog.notice(c.success(b.error("")));
        AlarmManager am = (AlarmManager) getSystemService(c.success(b.error("")));
        am.cancel(getHeartbeatPendingIntent());
    }

    private void startHeartbeat(final Integer intervalMS) {
        cancelHeartbeat();

        TSLog.notice(new StringBuilder().append(c.success(b.error("")))
            .append(intervalMS)
            .append(c.success(b.error(""))).toString()
        );
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // The interval is added as seconds, and the repeat period is interval × 1000 ms: 60 gives
        // a first alarm 60 s from now, then every 60,000 ms.
        cal.add(Calendar.SECOND, intervalMS);

        AlarmManager am = (AlarmManager) getSystemService(c.success(b.error("")));
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), (intervalMS * 1000), getHeartbeatPendingIntent());
    }

    /**
     * Handle Configuration Changes
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // Runs on an EventBus background thread; each block reacts only when its setting key is
        // reported as changed.
        if (Settings.changed(c.success(b.error("")))) {
            boolean shouldStartForeground = Settings.getForegroundService();

            if (shouldStartForeground && !foregroundActive) {
                showForegroundNotification();
            } else if (!shouldStartForeground && foregroundActive) {
                hideForegroundNotification();
            }
        }
        // The heartbeat alarm is reset only while stationary; an interval of 0 or less cancels it.
        if (
            Settings.changed(c.success(b.error("")))
            && !Settings.getIsMoving()
        ) {
            int interval = Settings.getHeartbeatInterval();
            if (interval > 0) {
                startHeartbeat(interval);
            } else {
                cancelHeartbeat();
            }

        }

        if (Settings.changed(c.success(b.error("")))) {
            int stopMinutes = Settings.getStopAfterElapsedMinutes();
            if (stopMinutes > 0) {
                // The deadline is measured from the moment of the change, not from the original
                // start; a value of 0 leaves any existing deadline in place.
                stopAfterDate = new Date(System.currentTimeMillis() + (60 * 1000 * stopMinutes));
            }
        }
    }

    /**
     * Handle "stop-timeout" event
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onStopTimeout(StopTimeoutEvent event) {
        TSLog.notice(c.success(b.error("")));
        AlarmManager am = (AlarmManager) getSystemService(c.success(b.error("")));
        // Clearing the PendingIntent and start time marks the stop-timeout as finished before the
        // state switches to stationary.
        am.cancel(stopTimeoutIntent);
        stopTimeoutIntent = null;

        stopTimeoutStartMillis = 0;
        stopLocation = null;

        // Only here and in onActivityRecognitionResult's no-timeout path does the service leave
        // the moving state.
        setMoving(false);
    }

    /**
     * Service initialization failed: settings for the activity are not loaded.
     */
    private void abortOnSettingsFailure() {
        String packageName = this.getPackageName();

        TSLog.box(c.success(b.error("")));
        TSLog.boxRow(packageName);
        TSLog.boxRow(c.success(b.error("")));

        // Listeners are told of the failure before the service stops itself; onStartCommand then
        // returns START_NOT_STICKY.
        SettingsFailureEvent event = new SettingsFailureEvent(packageName);
        EventBus.getDefault().post(event);
        this.stopSelf();
    }

    private void onEmptyHook() {

    }

    private boolean isMoving() {
        // Null, meaning no state applied yet, is reported as not moving.
        return (moving != null) ? moving : false;
    }

    /**
     * Restores the activity-recognition updates.
     * @param extras Bundle
     */
    private void onRestoreState(Bundle extras) {
        TSLog.box(c.success(b.error("")));

        this.onEmptyHook();

        TSLog.unbox();

        // Activity updates are requested again so motion detection resumes.
        backgroundGeolocation.requestActivityUpdates();

        if (Settings.getIsMoving()) {
        }
    }

    private void handleStopRequest(Bundle extras) {
        TSLog.i(c.success(b.error("")));
        // The stationary state is persisted before stopping so a later start restores it.
        Settings.setIsMoving(false);
        stopSelf();
    }

    private void postBundleEvent(Bundle extras) {
        // Bundle.getBoolean returns false for a missing key, so extras without it lead to
        // handleStopRequest.
        Boolean isMoving = extras.getBoolean(c.success(b.error("")));

        Bundle event = new Bundle();
        event.putString(c.success(b.error("")), c.success(b.error("")));
        event.putBoolean(c.success(b.error("")), isMoving);
        event.putBoolean(c.success(b.error("")), true);

        // A plain Bundle is posted; only subscribers taking a Bundle receive it.
        EventBus.getDefault().post(event);

        if (!isMoving) {
            TSLog.i(new StringBuilder().append(c.success(b.error("")))
                .append(extras)
                .toString()
            );
            this.handleStopRequest(extras);
        } else {
            TSLog.i(new StringBuilder().append(c.success(b.error("")))
                .append(extras)
                .toString()
            );
        }
    }

    /**
     * Request a fresh position once the location provider is enabled
     */
    @Subscribe
    public void onLocationProviderChange(LocationProviderChangeEvent event) {
        if (event.isEnabled()) {
            TSLocationManager locationManager = backgroundGeolocation.getLocationManager();
            // At most one provider-change position request is outstanding at a time.
            if (providerLocationRequest != null) {
                locationManager.cancelRequest(providerLocationRequest);
            }
            providerLocationRequest = locationManager.getCurrentPosition(SingleLocationRequest.ACTION_PROVIDER_CHANGE);
            // Restores the saved motion state only when none has been applied yet, which
            // changePace ignores unless tracking is ready.
            if (moving == null) {
                setMoving(Settings.getIsMoving());
            }
        }
    }

    /**
     * ActivityRecognition API updates arrive here.
     * Only a trigger activity will set the motion-state to `true`.  Any other activity, while moving,
     * starts the stop-timeout; once it expires, the motion-state is set to `false`.
     *
     * @param result ActivityRecognitionResult
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityRecognitionResult(ActivityRecognitionResult result) {

        // Results are ignored until settings are valid; this runs on an EventBus background
        // thread.
        if (!Settings.isValid()) {
            return;
        }

        DetectedActivity mostProbableActivity = result.getMostProbableActivity();
        String activityName = backgroundGeolocation.getLocationManager().getActivityTypeName(mostProbableActivity.getType());

        int confidence = mostProbableActivity.getConfidence();

        TSLog.notice(new StringBuilder().append(c.success(b.error("")))
            .append(activityName)
            .append(c.success(b.error("")))
            .append(confidence)
            .append(c.success(b.error("")))
            .toString()
        );
        long time = result.getTime();
        // The deadline is compared with the result's own timestamp, not with the current clock.
        if (stopAfterDate != null) {
            // Stop once stopAfterElapsedMinutes has elapsed.
            if (new Date(time).after(stopAfterDate)) {
                TSLog.i(c.success(b.error("")));
                stopAfterDate = null;
                this.stopSelf();
                return;
            }
        }

        // Stop-on-terminated behaviour
        if (!backgroundGeolocation.isMainActivityActive() && Settings.getStopOnTerminate()) {
            this.stopSelf();
            return;
        }

        boolean wasMoving = isMoving();
        boolean isTriggerActivity = Settings.getTriggerActivities().contains(mostProbableActivity.getType());
        boolean enteredMovingActivity = !wasMoving && isTriggerActivity;
        boolean triggerStationary     = false;
        boolean exitedMovingActivity  = wasMoving && !isTriggerActivity;

        // With stop detection disabled, a non-trigger activity while moving never starts a
        // timeout, so the moving state stays until a pace change arrives.
        if (Settings.getDisableStopDetection() && wasMoving && !isTriggerActivity) {
            return;
        }

        long stopTimeoutMillis = Settings.getStopTimeout();

        //
        // Transitioning into stopped state, not in stop-detection mode:  Start the Stop-timeout alarm.
        //
        if (exitedMovingActivity && stopTimeoutMillis > 0 && stopTimeoutStartMillis == 0) {
            TSLog.notice(new StringBuilder().append(c.success(b.error("")))
                .append(stopTimeoutMillis)
                .append(c.success(b.error("")))
                .toString()
            );
            this.startStopTimeout();
            return;
        }

        //
        // STOP-TIMEOUT EXISTS: still waiting for stop-timeout
        //
        if (!isTriggerActivity && stopTimeoutStartMillis > 0) {
            long delta           = System.currentTimeMillis() -  stopTimeoutStartMillis;
            long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(delta);
            TSLog.d(new StringBuilder().append(c.success(b.error("")))
            .append(stopTimeoutMillis)
            .append(c.success(b.error("")))
            .append(elapsedMinutes)
            .toString());
            return;
        }

        //
        // MOVING ACTIVITY:  cancel existing stop-timer
        //
        cancelStopTimeout();

        // triggerStationary is always false here, so only entering or leaving motion with enough
        // confidence changes state; a trigger activity while already moving only cancels the
        // timer.
        if (
            (enteredMovingActivity  ||
                triggerStationary ||
                exitedMovingActivity) &&
            (confidence >= Settings.getMinimumActivityRecognitionConfidence())
        ) {
            setMoving(isTriggerActivity);
            return;
        }
    }

    /**
     * Sets moving/stationary state
     * @param moving flag
     */
    private void setMoving(Boolean moving) {
        changePace(moving, null);
    }

    /**
     * synchronized because callers run on EventBus posting and background threads alike; command
     * may be null when the change is internal.
     */
    private synchronized void changePace(Boolean moving, @Nullable BackgroundGeolocation.ChangePaceTask command) {
        if (!isReady || !Settings.isValid()) { return; }

        TSLog.i(new StringBuilder().append(c.success(b.error(""))).append(moving)
            .append(c.success(b.error("")))
            .append(this.moving)
            .toString()
        );

        TSLocationManager locationManager = backgroundGeolocation.getLocationManager();

        // Pending single-position requests are cancelled so their callbacks cannot report a stale
        // state.
        if (movingLocationRequest != null) {
            locationManager.cancelRequest(movingLocationRequest);
        }
        if (stationaryLocationRequest != null) {
            locationManager.cancelRequest(stationaryLocationRequest);
        }

        // If the moving state doesn't change, just request the current position.
        if (moving == this.moving) {
            stationaryLocationRequest = locationManager.getCurrentPosition(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, new ChangePaceCallback(this, command));
            return;
        }

        // Tracking is stopped before the switch; the motion-change position request below restarts
        // it through ChangePaceCallback2.
        locationManager.stopTracking();
        cancelStopTimeout();

        // Heartbeat only runs while stationary.
        if (moving) {
            cancelHeartbeat();
        } else if ((this.moving != null) && (Settings.getHeartbeatInterval() > 0) && Settings.isLocationTrackingMode()) {
            startHeartbeat(Settings.getHeartbeatInterval());
        }
        this.moving = moving;
        Settings.setIsMoving(moving);

        // The result of this request is delivered to ChangePaceCallback2 along with the command,
        // if any.
        movingLocationRequest = locationManager.getMotionChangePosition(new ChangePaceCallback2(this, command));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onChangePaceTask(BackgroundGeolocation.ChangePaceTask command) {
        // The command is passed along so its callbacks can report the outcome to the requester.
        this.changePace(command.isMoving(), command);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }

    @Subscribe
    public void onActivityDestroyed(BackgroundGeolocation.ActivityDestroyed event) {
        TSLog.box(c.success(b.error("")));

        // The service keeps running; only its alarms are cancelled when the activity goes away.
        cancelStopTimeout();
        cancelHeartbeat();
    }

    @Override
    public void onDestroy() {
        TSLog.box(c.success(b.error("")));
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        releaseResources();
        super.onDestroy();
    }

    private void releaseResources() {
        // Clearing instance first makes isRunning false as teardown begins.
        instance = null;
        destroyed = true;

        // Unregister event-listeners
        EventBus eventBus = EventBus.getDefault();
        // Unregistering before backgroundGeolocation is nulled below stops further event handlers
        // from running against a released object.
        synchronized (eventBus) {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        }
        backgroundGeolocation.removeActivityUpdates();
        backgroundGeolocation.onDestroyService();

        cancelStopTimeout();
        cancelHeartbeat();

        // The receiver exists only if startTracking ran.
        if (providerChangeReceiver != null) {
            this.unregisterReceiver(providerChangeReceiver);
        }

        backgroundGeolocation = null;
    }
}
