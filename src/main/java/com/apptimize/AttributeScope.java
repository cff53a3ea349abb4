package com.apptimize;

// A view of the attributes that ConfigStore.lookup gives (Settings2 is the one the SDK uses).
interface AttributeScope {
}
