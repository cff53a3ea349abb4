package com.apptimize;

// What a ResultCallback is handed: the SDK's side of an attachment (see ExperimentEngine.attach).
public interface ApptimizeJS {
}
