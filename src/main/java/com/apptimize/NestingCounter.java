/*
 * Keeps a nesting depth per thread: increment and decrement change the calling thread's own
 * Counter, and getDepth reads it, so threads never see each other's depth.
 */
package com.apptimize;

public class NestingCounter
{
    public void increment()
    {
        Counter counter = depthHolder.get();
        counter.count = counter.count + 1;
    }

    public void decrement()
    {
        Counter counter = depthHolder.get();
        counter.count = counter.count - 1;
    }

    public int getDepth()
    {
        return depthHolder.get().count;
    }

    private ThreadLocal<Counter> depthHolder = new ThreadLocalCounter(this);
}
