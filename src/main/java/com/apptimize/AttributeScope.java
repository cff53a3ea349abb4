package com.apptimize;

// A view of the attributes that AttributeStore.lookup gives (AllAttributes is the one the SDK uses).
interface AttributeScope {
}
