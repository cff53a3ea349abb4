/*
 * An immutable pair: both fields are final and set once in the constructor, pairing an
 * ActivityRunner with one Activity.
 */
package com.apptimize;

import android.app.Activity;

// The Activity that a drain of an ActivityRunner's queue was scheduled for.
final class ActivityRunnable {
    final ActivityRunner activityRunner;
    final Activity expectedActivity;

    ActivityRunnable(ActivityRunner activityRunner, Activity expectedActivity) {
        this.activityRunner = activityRunner;
        this.expectedActivity = expectedActivity;
    }
}
