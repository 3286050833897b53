// Stand-in for Play Services' ActivityRecognitionResult: the most probable activity an update
// carries in its Intent.
package com.google.android.gms.location;

import android.content.Intent;

public class ActivityRecognitionResult {
    private static final String TYPE = "com.google.android.location.internal.EXTRA_ACTIVITY_TYPE";
    private static final String CONFIDENCE = "com.google.android.location.internal.EXTRA_ACTIVITY_CONFIDENCE";
    private static final String TIME = "com.google.android.location.internal.EXTRA_ACTIVITY_TIME";

    private final DetectedActivity activity;
    private final long time;

    public ActivityRecognitionResult(DetectedActivity activity, long time) {
        this.activity = activity;
        this.time = time;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(TYPE);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        DetectedActivity activity = new DetectedActivity(intent.getIntExtra(TYPE, DetectedActivity.UNKNOWN), intent.getIntExtra(CONFIDENCE, 0));
        return new ActivityRecognitionResult(activity, intent.getLongExtra(TIME, 0));
    }

    /**
     * Only one activity is held, so it is always the most probable; the real result picks it from
     * a list of probable activities.
     */
    public DetectedActivity getMostProbableActivity() { return activity; }
    public long getTime() { return time; }
}
