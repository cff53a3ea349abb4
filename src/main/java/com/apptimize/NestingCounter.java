package com.apptimize;

public class NestingCounter
{
    public void increment()
    {
        Counter c = depthHolder.get();
        c.count = c.count + 1;
    }

    public void decrement()
    {
        Counter c = depthHolder.get();
        c.count = c.count - 1;
    }

    public int getDepth()
    {
        return depthHolder.get().count;
    }

    private ThreadLocal<Counter> depthHolder = new ThreadLocalCounter(this);
}
