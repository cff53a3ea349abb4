package com.apptimize;

import android.app.Instrumentation;

// The app's Instrumentation as the visual experiments see the Activities' lifecycle through it.
class InstrumentationHook extends Instrumentation {
}
