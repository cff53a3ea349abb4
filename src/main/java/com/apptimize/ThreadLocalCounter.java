/*
 * Each thread gets its own Counter, made with a null argument on that thread's first get.
 */
package com.apptimize;

class ThreadLocalCounter extends ThreadLocal<Counter> {

    final NestingCounter counter;

    ThreadLocalCounter(NestingCounter counter) {
        this.counter = counter;
    }

    @Override
    public Counter initialValue() {
        return new Counter(null);
    }
}
