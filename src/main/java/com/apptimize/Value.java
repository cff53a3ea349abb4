package com.apptimize;

// What a KeyedCache keeps for a key.
interface Value {
}
