package com.apptimize;

// A view of the attributes that ConfigStore.lookup gives (AllAttributes is the one the SDK uses).
interface AttributeScope {
}
