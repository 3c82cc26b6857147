package ru.pelraro;

import android.app.Activity;

/**
 * Simple object that keeps track of starts, resumes and stops of activities.
 */
@Log.LogConfig(level = Log.Level.D, tag = "MyLifecycleHandler")
public class ActivityLifecycleTracker {

    /**
     * Counts never decrease. Pauses are not tracked.
     */
    private static final Log LOG = Log.forClass(ActivityLifecycleTracker.class);

    private int resumedCount = 0;
    private int startedCount = 0;

    public ActivityLifecycleTracker() {
    }

    public void activityStarted(Activity activity) {
        startedCount++;
    }

    public void activityResumed(Activity activity) {
        resumedCount++;
    }

    public void activityPaused(Activity activity) {
    }

    public void activityStopped() {
        stoppedCount++;
    }

    private int stoppedCount = 0;

    /**
     * True when resumes and stops are equal, for example 0/0 or 3/3: no activity is in front.
     */
    public boolean isBalanced() {
        return resumedCount == stoppedCount;
    }
}
