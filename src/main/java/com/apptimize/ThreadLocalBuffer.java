package com.apptimize;

class ThreadLocalBuffer extends ThreadLocal<Counter> {

    final NestingCounter counter;

    ThreadLocalBuffer(NestingCounter counter) {
        this.counter = counter;
    }

    @Override
    public Counter initialValue() {
        return new Counter(null);
    }
}
