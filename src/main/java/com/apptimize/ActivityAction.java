/*
 * A single-method interface, so a lambda can serve as the action.
 */
package com.apptimize;

import android.app.Activity;

// Work to run on the resumed Activity.
interface ActivityAction {
    void run(Activity activity);
}
