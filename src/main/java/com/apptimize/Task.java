/*
 * A read-only view: TrackedRunnable passes it to each tracker's loadInto, which may use any of the
 * three accessors.
 */
package com.apptimize;

import java.util.List;

// Metadata as the trackers and the results upload see it: its version, the view rules whose images
// it needs, and the URLs that results go to.
interface Task {
    int getVersion();

    List<Rule> getAllRules();

    List<UrlRequest> getResultUrls();
}
