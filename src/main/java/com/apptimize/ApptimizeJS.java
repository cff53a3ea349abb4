package com.apptimize;

// What a ResultCallback is handed: the SDK's side of an attachment (see ExperimentManager2.attach).
public interface ApptimizeJS {
}
