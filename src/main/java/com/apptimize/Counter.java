package com.apptimize;

class Counter {
    private int count = 0;

    private Counter() {}
}
